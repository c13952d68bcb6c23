package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: int notification id, then boolean enabled. HandlerMisc passes it to PushService as
 * Gson JSON, so the field names are part of that format.
 */
public class MsgLocPushSetting extends IMsgBase
{
	public int nNotificationId = 0;
	public boolean bEnable = false;
	
	public MsgLocPushSetting(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_PUSH_SETTING);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		// The int comes before the boolean. pack must keep the same order.
		nNotificationId = p_In.readInt();
		bEnable = p_In.readBoolean();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeInt(nNotificationId);
		output.writeBoolean(bEnable);
		return true;
	}
}
