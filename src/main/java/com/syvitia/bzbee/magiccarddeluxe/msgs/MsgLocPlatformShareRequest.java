package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: the link URL string to share; the answer is a MsgLocPlatformShareResponse.
 */
public class MsgLocPlatformShareRequest extends IMsgBase
{
	public String m_strURL = null;
	
	public MsgLocPlatformShareRequest(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_PLATFORM_SHARE_REQUEST);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		// HandlerPlatformShare parses this string as the link to share.
		m_strURL = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(m_strURL);
		return true;
	}
}
