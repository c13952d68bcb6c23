/*
 * Carries a result code and a type as two ints, serialized in that order.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocActionRes extends IMsgBase
{
	public int m_nRes = 0;
	public int m_nType = 0;
	
	public MsgLocActionRes(int p_nRet, int p_nType)
	{
		super(MsgIds.MSG_LOC_ACTION_RES);
		
		m_nRes = p_nRet;
		m_nType = p_nType;
	}
	
	/**
	 * Builds the message by reading it straight from a stream, so the two fields come from the
	 * bytes, not from arguments.
	 */
	public MsgLocActionRes(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_ACTION_RES);

		fromBytes(p_In);
	}
	
	/**
	 * The read order must match pack exactly: result first, then type.
	 */
	public boolean unpack(RawDataInputStream p_In)
	{
		m_nRes = p_In.readInt();
		m_nType = p_In.readInt();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeInt(m_nRes);
		output.writeInt(m_nType);
		return true;
	}
}
