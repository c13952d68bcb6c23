package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Sent to the game when no app can send mail. Wire layout: empty body, the id says it all.
 */
public class MsgNotEmailTool extends IMsgBase
{
	/**
	 * Built without a reader, because there is no body to read. unpack and pack do nothing.
	 */
	public MsgNotEmailTool()
	{
		super(MsgIds.MSG_LOC_NOT_EMAIL_TOOL);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		return true;
	}
}
