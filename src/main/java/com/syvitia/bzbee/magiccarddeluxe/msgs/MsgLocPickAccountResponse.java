/*
 * Answers MSG_LOC_PLATFORM_LOGIN_RESPONSE with a result code, an account name and a token. The
 * object is built from values. pack writes the fields as an int followed by two strings, and
 * unpack reads them back in that same order, so the two methods must change together.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocPickAccountResponse extends IMsgBase {
	/**
	 * Written as an int by pack; any other int read by unpack is kept as it is.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_FAILED = 2;
	
	/**
	 * Default value only; the constructor replaces it.
	 */
	private int m_result = RESULT_FAILED;

	// 出来的account
	private String m_strAccountName = null;
	
	// 出来的account token
	private String m_strToken = null;
	
	public MsgLocPickAccountResponse(int result, String strAccountName, String strToken) {
		super(MsgIds.MSG_LOC_PLATFORM_LOGIN_RESPONSE);
		
		m_result = result;
		m_strAccountName = strAccountName;
		m_strToken = strToken;
	}

	
	@Override
	public boolean unpack(RawDataInputStream ris) {
		m_result = ris.readInt();
		
		m_strAccountName = ris.readString();
		
		m_strToken= ris.readString();
		
		return true;
	}

	@Override
	public boolean pack(RawDataOutputStream ros) {
		ros.writeInt(m_result);
		ros.writeString(m_strAccountName);
		ros.writeString(m_strToken);
		
		return true;
	}

}
