/*
 * Carries the id of a completed Tapjoy action as its only field. The constructor passes its reader
 * to fromBytes, and pack writes back the single string that unpack reads.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: the Tapjoy action id string.
 */
public class MsgLocTapjoyActionComplete extends IMsgBase
{
	/**
	 * Stays null until a read sets it.
	 */
	public String m_actionId = null;
	
	public MsgLocTapjoyActionComplete(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_TAPJOY_ACTION_COMPLETE);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		m_actionId = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(m_actionId);
		return true;
	}
}
