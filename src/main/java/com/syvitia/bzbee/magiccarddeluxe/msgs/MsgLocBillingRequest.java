package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: item id string, item name string, float price in USD, third-party product id
 * string. Each billing handler reads only the fields its store needs.
 */
public class MsgLocBillingRequest extends IMsgBase
{
	public String itemId = null;
	public String itemName = null;
	public float priceEn = 0;
	public String thirdpartyId = null;
	
	public MsgLocBillingRequest(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_BILLING_REQUEST);
		
		fromBytes(p_In);
	}
	
	/**
	 * When a field is added, unpack and pack must change at the same place, or every later field
	 * reads wrong.
	 */
	public boolean unpack(RawDataInputStream p_In)
	{
		itemId = p_In.readString();
		itemName = p_In.readString();
		// The float sits between two strings and must be read exactly here.
		priceEn = p_In.readFloat();
		thirdpartyId = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(itemId);
		output.writeString(itemName);
		output.writeFloat(priceEn);
		output.writeString(thirdpartyId);
		return true;
	}
}
