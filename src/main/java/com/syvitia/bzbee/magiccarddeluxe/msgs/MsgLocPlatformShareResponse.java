/*
 * Platform share outcome: a result code and error text, serialized as an int followed by a string.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocPlatformShareResponse extends IMsgBase 
{
	/**
	 * The codes start at 0, with 0 meaning OK. This differs from MsgLocPlatformLoginResponse,
	 * where OK is 1.
	 */
	public static final int RESULT_OK         		 = 0;
	public static final int RESULT_FAILED            = 1;
	public static final int RESULT_CANCELLED         = 2;
	public static final int RESULT_UNKNOWN           = 3;
	
	private int    m_result     = RESULT_FAILED;
	private String m_errorString = null;
	
	/**
	 * The error text is stored as passed, so it may be null when the share succeeds.
	 */
	public MsgLocPlatformShareResponse(int p_result, String p_errorString)
	{
		super(MsgIds.MSG_LOC_PLATFORM_SHARE_RESPONSE);
		
		m_result  = p_result;
		m_errorString = p_errorString;		
	}
	
	/**
	 * The result is read first, then the error string.
	 */
	public boolean unpack(RawDataInputStream p_In)
	{
		m_result  = p_In.readInt();	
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
