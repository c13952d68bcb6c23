/*
 * Carries a single int error code, serialized as one int.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocLinkLiveSupportRet extends IMsgBase
{
	public int m_nErrorCode = 0;
	
	/**
	 * The error code is stored as given; this class gives no meaning to any particular value.
	 */
	public MsgLocLinkLiveSupportRet(int p_nErrorCode)
	{
		super(MsgIds.MSG_LOC_LINK_LIVE_SUPPORT_RET);
		m_nErrorCode = p_nErrorCode;
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		m_nErrorCode = p_In.readInt();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeInt(m_nErrorCode);
		return true;
	}
}
