package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: URL string, then JSON parameter string for that URL; the answer is a
 * MsgLocHttpLoadingResponse carrying the URL back.
 */
public class MsgLocHttpLoadingRequest extends IMsgBase
{
	public String m_strURL = null;
	public String m_strJson = null;
	
	public MsgLocHttpLoadingRequest(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_HTTP_LOADING_REQUEST);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		m_strURL = p_In.readString();
		// The JSON is read even where only the URL is used, so the reader stays in step with the
		// game's layout.
		m_strJson = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(m_strURL);
		output.writeString(m_strJson);
		return true;
	}
}
