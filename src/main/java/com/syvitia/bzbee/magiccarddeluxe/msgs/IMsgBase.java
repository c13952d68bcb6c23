/*
 * Base for local messages. Each message carries a fixed id and converts to and from a raw byte
 * stream through its subclass's pack and unpack. toBytes returns null when pack fails, and
 * fromBytes passes on unpack's result.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public abstract class IMsgBase 
{
	private int m_msgId = 0;
	
	public IMsgBase(int p_nMsgId)
	{
		m_msgId = p_nMsgId;
	}
	
	public int getMsgId()
	{
		return m_msgId;
	}
	
	public boolean fromBytes(RawDataInputStream p_In)
	{
		if (!unpack(p_In)) return false;
		
		return true;
	}
	
	public byte[] toBytes()
	{
		RawDataOutputStream output = new RawDataOutputStream();
		if (!pack(output)) return null;
		
		return output.getBytes();
	}
	
	public abstract boolean unpack(RawDataInputStream p_In);
	public abstract boolean pack(RawDataOutputStream output);

}
