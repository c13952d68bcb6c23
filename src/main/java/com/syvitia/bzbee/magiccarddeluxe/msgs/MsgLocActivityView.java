/*
 * Carries one page address from the game; the constructor passes its reader straight to fromBytes,
 * and pack writes back the same single string that unpack reads.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: the activity page URL string.
 */
public class MsgLocActivityView extends IMsgBase
{
	/**
	 * Stays null until a read sets it.
	 */
	public String strUrl = null;
	
	public MsgLocActivityView(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_ACTIVITY_VIEW);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		strUrl = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(strUrl);
		return true;
	}
}
