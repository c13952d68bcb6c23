/*
 * Platform login outcome: a result code, account name, token and error text, serialized as an int
 * followed by three strings.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocPlatformLoginResponse extends IMsgBase 
{
	/**
	 * The codes start at 1. Here 3 means failure, while in MsgLocPlatformShareResponse failure is
	 * 1, so these values do not carry over between message types.
	 */
	public static final int RESULT_OK        	   = 1;
	public static final int RESULT_USER_CANCEL     = 2;
	public static final int RESULT_FAILED          = 3;
	
	private int    m_result     = RESULT_FAILED;
	private String m_strAccountName = null;
	private String m_strToken = null;
	private String m_errorString = null;
	
	/**
	 * All three strings are stored as given, so fields that do not apply to a result can be passed
	 * as null.
	 */
	public MsgLocPlatformLoginResponse(int p_result, String p_strAccountName, String p_strToken, String p_errorString)
	{
		super(MsgIds.MSG_LOC_PLATFORM_LOGIN_RESPONSE);
		
		m_result  = p_result;
		m_strAccountName = p_strAccountName;
		m_strToken = p_strToken;
		m_errorString = p_errorString;		
	}
	
	/**
	 * The three strings are read as account name, token, then error, matching pack's order.
	 */
	public boolean unpack(RawDataInputStream p_In)
	{
		
		m_result  = p_In.readInt();	
		m_strAccountName  = p_In.readString();
		m_strToken = p_In.readString();
		m_errorString = p_In.readString();
				
		return true;
	}

	public boolean pack(RawDataOutputStream output)
	{
		output.writeInt(m_result);
		output.writeString(m_strAccountName);	
		output.writeString(m_strToken);	
		output.writeString(m_errorString);			
						
		return true;
	}
}
