/*
 * Carries a notice's content and title; the constructor passes its reader to fromBytes. Both are
 * plain strings on the wire, so only their order tells them apart.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: content string (the notice URL), then title string.
 */
public class MsgLocNoticeView extends IMsgBase
{
	public String strContent = null;
	public String strTitle = null;
	
	public MsgLocNoticeView(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_NOTICE_VIEW);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		// Content must come first and title second, as in pack; swapping one method alone
		// exchanges the two values.
		strContent = p_In.readString();
		strTitle = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(strContent);
		output.writeString(strTitle);
		return true;
	}
}
