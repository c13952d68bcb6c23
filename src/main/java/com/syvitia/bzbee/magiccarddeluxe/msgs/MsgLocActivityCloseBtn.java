/*
 * Carries one true/false setting from the game; the constructor passes its reader straight to
 * fromBytes, and pack writes back just the single boolean that unpack reads.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: one boolean, whether the notice page's return button shows.
 */
public class MsgLocActivityCloseBtn extends IMsgBase
{
	/**
	 * Stays false until a read sets it.
	 */
	public boolean bClose = false;
	
	public MsgLocActivityCloseBtn(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_ACTIVITY_CLOST_BTN);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		bClose = p_In.readBoolean();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeBoolean(bClose);
		return true;
	}
}
