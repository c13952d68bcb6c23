/*
 * Carries an email request as a message with id MSG_LOC_SEND_EMAIL. The constructor hands the
 * stream to the base class's fromBytes, and pack writes the three strings back in the same order.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: URL string (e.g. a mailto: link), then subject and body strings.
 */
public class MsgSendEmail extends IMsgBase
{
	public String strUrl = null;
	public String strTitle = null;
	public String strContent = null;
	
	public MsgSendEmail(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_SEND_EMAIL);
		
		fromBytes(p_In);
	}
	
	/**
	 * The read order (URL, subject, body) must match the write order in pack.
	 */
	public boolean unpack(RawDataInputStream p_In)
	{
		strUrl = p_In.readString();
		strTitle = p_In.readString();
		strContent = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		// A null field goes out as an empty string, so the reader gets "" back and not null.
		output.writeString(strUrl);
		output.writeString(strTitle);
		output.writeString(strContent);
		return true;
	}
}
