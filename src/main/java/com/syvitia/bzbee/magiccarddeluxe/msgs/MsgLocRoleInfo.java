package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: IGG id string, then Android payment key string.
 */
public class MsgLocRoleInfo extends IMsgBase
{
	/**
	 * Both values are plain strings on the wire, so only their order tells them apart.
	 */
	public String strIggId = null;
	public String strAndroidPaymentKey = null;
	
	public MsgLocRoleInfo(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_ROLE_INFO);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		// The IGG id comes first and the payment key second, as in pack. Changing the order in
		// only one of the two methods swaps the values without any error.
		strIggId = p_In.readString();
		strAndroidPaymentKey = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(strIggId);
		output.writeString(strAndroidPaymentKey);
		return true;
	}
}
