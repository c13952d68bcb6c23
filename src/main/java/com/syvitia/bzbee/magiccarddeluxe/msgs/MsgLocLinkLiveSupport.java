/*
 * Passes the live-chat parameters on as one JSON string that nothing here parses, so its keys are
 * whatever the sender and the final reader agree on.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: the live-chat parameter JSON string.
 */
public class MsgLocLinkLiveSupport extends IMsgBase
{
	/**
	 * Kept as raw text; null until a read sets it.
	 */
	public String m_strParamJson = null;
	
	public MsgLocLinkLiveSupport(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_LINK_LIVE_SUPPORT);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		m_strParamJson = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(m_strParamJson);
		return true;
	}
}
