/*
 * Billing outcome: a result code plus an optional error string, serialized as an int followed by a
 * string.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocBillingResponse extends IMsgBase 
{
	/**
	 * The result codes run from 0 to 7. Zero means success, and every other value is a failure, an
	 * unsupported case, a previous-purchase outcome or a cancel.
	 */
	public static final int RESULT_SUCCESS                   = 0;
	public static final int RESULT_FAILED                    = 1;
	public static final int RESULT_UNSUPPORT                 = 2;
	public static final int RESULT_PREVIOUS_PURCHASE_SUCCESS = 3;
	public static final int RESULT_PREVIOUS_PURCHASE_FAIL    = 4;
	public static final int RESULT_RREVIOUS_RESUBMIT_SUCCESS = 5;	
	public static final int RESULT_RREVIOUS_RESUBMIT_FAIL    = 6;
	public static final int RESULT_CANCELED                  = 7;

	/**
	 * The only constructor always replaces this default, so RESULT_FAILED applies only if no
	 * result is given.
	 */
	private int    m_result     = RESULT_FAILED;
	private String m_errorString = null;

	public MsgLocBillingResponse(int p_result, String p_errorString)
	{
		super(MsgIds.MSG_LOC_BILLING_RESPONSE);
		
		m_result     = p_result;
		m_errorString = p_errorString;
	}

	/**
	 * Fields are read in the same order pack writes them: the int code, then the string.
	 */
	public boolean unpack(RawDataInputStream p_In)
	{
		m_result = p_In.readInt();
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
