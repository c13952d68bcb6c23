/*
 * Reports a result code plus a URL and a JSON parameter string, sent under
 * MSG_LOC_HTTP_LOADING_RESPONSE. It is built from values rather than from a stream. unpack and
 * pack use the same field order: int result, then URL, then JSON.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocPickAccountAuthResponse extends IMsgBase {
	/**
	 * Result codes 1 to 3, stored in m_result and written to the stream as an int.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_FAILED = 2;
	public static final int RESUTL_FAILED_EMPTYURL = 3;
	
	
	/**
	 * Starts as RESULT_FAILED, but the constructor always overwrites it with the caller's value.
	 */
	private int m_result = RESULT_FAILED;

	// the url will open
	private String m_strURL = null;
	
	// parameter for open url
	private String m_strJson = null;
	
	public MsgLocPickAccountAuthResponse(int result, String strUrl, String strjson) {
		super(MsgIds.MSG_LOC_HTTP_LOADING_RESPONSE);
		
		m_result = result;
		m_strURL = strUrl;
		m_strJson = strjson;
	}

	
	@Override
	public boolean unpack(RawDataInputStream ris) {
		m_result = ris.readInt();
		
		m_strURL = ris.readString();
		
		m_strJson = ris.readString();
		
		
		return true;
	}

	@Override
	public boolean pack(RawDataOutputStream ros) {
		ros.writeInt(m_result);
		ros.writeString(m_strURL);
		ros.writeString(m_strJson);
		
		return true;
	}

}
