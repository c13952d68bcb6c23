/*
 * Carries a player's details for the Sending request: a test flag, a numeric user id and three
 * text fields. The constructor passes its reader to fromBytes, and pack writes the same fields
 * back.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: boolean test mode, long user id, then name, gender and email strings.
 */
public class MsgLocSendingIoRequest extends IMsgBase
{
	public boolean testMode = false;
	public long userId = 0;
	public String name = null;
	public String gender = null;
	public String email = null;
	
	public MsgLocSendingIoRequest(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_SENDING_IO_REQUEST);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		// The order is fixed: boolean, then long, then name, gender and email. pack writes them in
		// exactly this order, so a field added to one method must go at the same place in the
		// other.
		testMode = p_In.readBoolean();
		userId = p_In.readLong();
		name = p_In.readString();
		gender = p_In.readString();
		email = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeBoolean(testMode);
		output.writeLong(userId);
		output.writeString(name);
		output.writeString(gender);
		output.writeString(email);
		return true;
	}
}
