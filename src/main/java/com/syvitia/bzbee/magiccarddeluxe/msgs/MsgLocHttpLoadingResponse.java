/*
 * HTTP loading result: a status code, the requested URL and the returned JSON text, serialized in
 * that order.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocHttpLoadingResponse extends IMsgBase 
{
	/**
	 * The codes start at 1, not 0. Value 3 is its own failure code, separate from the general
	 * RESULT_FAILED.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_FAILED = 2;
	public static final int RESUTL_FAILED_EMPTYURL = 3;

	private int    m_result     = RESULT_FAILED;
	private String m_strURL     = null;
	private String m_strJson    = null;
	
	/**
	 * The URL is returned alongside the JSON, so each reply carries the URL it belongs to.
	 */
	public MsgLocHttpLoadingResponse(int p_result, String p_strURL, String p_strJson)
	{
		super(MsgIds.MSG_LOC_HTTP_LOADING_RESPONSE);
		
		m_result  = p_result;
		m_strURL  = p_strURL;
		m_strJson = p_strJson;
	}
	
	/**
	 * The layout is an int followed by two strings, in exactly the order pack writes them.
	 */
	public boolean unpack(RawDataInputStream p_In)
	{
		
		m_result  = p_In.readInt();	
		m_strURL  = p_In.readString();
		m_strJson = p_In.readString();
				
		return true;
	}

	public boolean pack(RawDataOutputStream output)
	{
		output.writeInt(m_result);
		output.writeString(m_strURL);	
		output.writeString(m_strJson);	
						
		return true;
	}
}
