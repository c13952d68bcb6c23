package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: int result (0 success, 1 failed, 2 unsupported), then error or response text.
 */
public class MsgLocSendingIoResponse extends IMsgBase 
{
	public static final int RESULT_SUCCESS    = 0;
	public static final int RESULT_FAILED     = 1;
	public static final int RESULT_UNSUPPORT  = 2;
	
	private int    m_result      = RESULT_FAILED;
	private String m_errorString = null;
	
	/**
	 * SendingIO passes 0 or 1 here, with the response body or error text as the string.
	 */
	public MsgLocSendingIoResponse(int p_result, String p_errorString)
	{
		super(MsgIds.MSG_LOC_SENDING_IO_RESPONSE);
		
		m_result      = p_result;
		m_errorString = p_errorString;
	}

	public boolean unpack(RawDataInputStream p_In)
	{
		m_result      = p_In.readInt();	
		m_errorString = p_In.readString();
		
		return true;
	}

	public boolean pack(RawDataOutputStream output)
	{
		output.writeInt(m_result);
		output.writeString(m_errorString);
		return true;
	}
	
}
