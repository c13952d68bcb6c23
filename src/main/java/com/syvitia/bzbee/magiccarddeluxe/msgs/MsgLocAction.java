package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: int action, long data1, string data2, long data3. What the data fields mean depends
 * on the action, e.g. action 0 carries the level in data1, action 4 the signed key in data2.
 */
public class MsgLocAction extends IMsgBase
{
	/**
	 * Read and written as an int even though the name suggests otherwise.
	 */
	public int m_usAction = 0;
	public long m_data1 = 0;
	public String m_data2 = null;
	public long m_data3 = 0;
	
	public MsgLocAction(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_ACTION);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		// The read order must match pack and the game's layout. A change to one order shifts every
		// field after it.
		m_usAction = p_In.readInt();
		m_data1 = p_In.readLong();
		m_data2 = p_In.readString();
		m_data3 = p_In.readLong();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeInt(m_usAction);
		output.writeLong(m_data1);
		output.writeString(m_data2);
		output.writeLong(m_data3);
		return true;
	}
}
