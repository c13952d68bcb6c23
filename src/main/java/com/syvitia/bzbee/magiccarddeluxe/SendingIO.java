/*
 * Posts a user's name, gender, email, local IP address and Google advertising id as JSON to a
 * users endpoint, and reports the outcome as a MsgLocSendingIoResponse through MsgMgr. sendEmail
 * builds the JSON on the caller's thread and returns at once. An AsyncTask then fetches the
 * advertising id, adds it as "gaid" and starts an AsyncHttpClient POST, whose callbacks post the
 * result message. The activity, JSON object and test flag are kept in fields between these steps,
 * so calling sendEmail again on the same instance before the post is built replaces them.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocSendingIoRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocSendingIoResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.DeviceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SendingIO
{
	public static final String TAG = "SendingIO";
	
	/**
	 * Context for both the advertising id lookup and the HTTP client call.
	 */
	private MagicCardDeluxe  m_Activity = null;
	private JSONObject   m_Json  = null;
	private boolean      m_TestMode = false; 
	
	/**
	 * A true result only means the request was started; the real outcome arrives later as a
	 * message. A null argument or a JSON error returns false, and no response message is sent.
	 */
	public boolean sendEmail(MagicCardDeluxe p_Activity, MsgLocSendingIoRequest p_Request)
	{
		if (p_Activity == null) 
			return false;
		
		if (p_Request == null) 
			return false;
		
		m_Activity = p_Activity;
		// Kept for sendEmailBackground, where it picks the test endpoint over the live one.
		m_TestMode = p_Request.testMode; 
		
		m_Json = new JSONObject();
		try 
		{
			m_Json.put("offer_id",        Config.getSendingAppId());
			m_Json.put("publisher_id",    "YOUR_PUBLISHER_ID");
			// The numeric user id is converted so the JSON field holds text.
			m_Json.put("publisher_user_id", String.valueOf(p_Request.userId));
			m_Json.put("name", p_Request.name);
			m_Json.put("gender", p_Request.gender);
			m_Json.put("email", p_Request.email);
			m_Json.put("ip",  DeviceUtil.getLocalIpAddress());
		} 
		catch (JSONException e) 
		{
			Log.d(TAG, "HttpPost JSONException=" + e.getMessage());
			e.printStackTrace();
			return false;
		}
		
		// The Google Advertising id is fetched in the background before posting
		requestAdInfoBackground();
		
		return true;
	}
	
	private void sendResultMessage(int p_Result, String p_Error)
	{
		MsgLocSendingIoResponse msgResponse = new MsgLocSendingIoResponse(p_Result, p_Error);
		MsgMgr.getInstance().sendMessage(msgResponse);
	}
	
	/**
	 * The advertising id lookup blocks, so it runs in doInBackground. Any exception leaves adInfo
	 * null. responseAdInfoBackground is called from that worker thread, so the HTTP request is
	 * also started there.
	 */
	private void requestAdInfoBackground() 
	{
		new AsyncTask<Object, Object, Object>()
		{
			protected Object doInBackground(Object... args) 
			{
				AdvertisingIdClient.Info adInfo = null;
				String error = "";
				try 
				{
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_Activity); 
				} 
				catch(Exception e)
				{
					error = "Error :" + e.getMessage();
					e.printStackTrace();				
					Log.d(TAG, "getAdvertisingIdInfo Exception=" + error);
				}
				
				responseAdInfoBackground(adInfo);
				
				return error;
			}
		}.execute(null, null, null);
	}
	
	/**
	 * A missing advertising id does not stop the post; "gaid" is sent as an empty string instead.
	 */
	private void responseAdInfoBackground(AdvertisingIdClient.Info p_Info)
	{
		if (p_Info == null) 
		{
			Log.d(TAG, "AdvertisingIdClient.getAdvertisingIdInfo == NULL");
			sendEmailBackground("");
		}
		else
		{
			sendEmailBackground(p_Info.getId());
		}
	}
	
	/**
	 * Every early return reports RESULT_FAILED with a short reason, so listeners always get a
	 * response once this method runs.
	 */
	private void sendEmailBackground(String p_Gaid)
	{
		if (m_Json == null)
		{
			Log.d(TAG, "sendEmailBackground failed, json == null");
			sendResultMessage(MsgLocSendingIoResponse.RESULT_FAILED, "json == null");
			return ;
		}
		
		StringEntity entity = null;
		
		try 
		{
			m_Json.put("gaid", p_Gaid);
		} 
		catch (JSONException e) 
		{
			sendResultMessage(MsgLocSendingIoResponse.RESULT_FAILED, e.getMessage());
			Log.d(TAG, "HttpPost JSONException=" + e.getMessage());
			e.printStackTrace();
			return ;
		}
		
		try 
		{
			Log.d(TAG, "HttpPost json=" + m_Json.toString());
			entity = new StringEntity(m_Json.toString());
		} 
		catch (UnsupportedEncodingException e) 
		{			
			sendResultMessage(MsgLocSendingIoResponse.RESULT_FAILED, e.getMessage());
			Log.d(TAG, "HttpPost EncodingException=" + e.getMessage());
			e.printStackTrace();
			return ;
		} 
		
		
		String post_url = "";
		
		// Test mode posts to the test host over plain http; otherwise the https API host is used.
		if (m_TestMode == true)
			post_url = "http://test.sending.io/users";
		else
			post_url = "https://api.sending.io/users";

			
		Log.d(TAG, "HttpPost post URL=" + post_url);
		
		AsyncHttpClient client = new AsyncHttpClient();
		// The body is sent with an explicit JSON content type, and the activity is passed as the
		// request context.
		client.post(m_Activity, post_url, entity, "application/json", new AsyncHttpResponseHandler() 
		{				
		    @Override
		    public void onSuccess(int p_nStatusCode, Header[] p_Headers, byte[] p_ResponseBody) 
		    {
		    	String response;
				try 
		    	{
					// The body is decoded as UTF-8; if decoding throws, the exception message is
					// reported in place of the body.
					response = new String(p_ResponseBody, "UTF-8");								    	
		    	} 
				catch (Exception e) 
		    	{
		    		response = e.getMessage();
					e.printStackTrace();
		    	}
		    	
		    	Log.d(TAG, "HttpPost Succeed: statusCode=" + p_nStatusCode);
		    	Log.d(TAG, "HttpPost Succeed: response=" + response);
		    				    	
		    	// Only an exact 200 counts as success. For example, a 201 reaches onSuccess but is
		    	// reported as RESULT_FAILED, with the body as its text.
		    	if (p_nStatusCode == 200)
		    	{
		    		sendResultMessage(MsgLocSendingIoResponse.RESULT_SUCCESS, response);
		    	}
		    	else
		    	{
		    		sendResultMessage(MsgLocSendingIoResponse.RESULT_FAILED, response);
		    	}
		    		
		    }
		    
		    @Override
		    public void onFailure(int p_nStatusCode, Header[] p_Headers, byte[] p_ErrorResponse, Throwable p_Error) 
		    {
		    	String errorResponse;
		    	try {
		    		// A null error body makes the String constructor throw, so the exception
		    		// message is used instead.
		    		errorResponse = new String(p_ErrorResponse, "UTF-8");
		    	} catch (Exception e) {
		    		errorResponse = e.getMessage();
		    		e.printStackTrace();
		    	}

		    	Log.d(TAG, "HttpPost Failure: statusCode=" + p_nStatusCode);
		    	Log.d(TAG, "HttpPost Failure: errorResponse=" + errorResponse);	
		    	Log.d(TAG, "HttpPost Failure: Throwable=" + p_Error.getMessage());
		    		    	
		    	// The body and the throwable message are joined with no separator, e.g. "bad
		    	// request" and "timeout" give "bad requesttimeout".
		    	sendResultMessage(MsgLocSendingIoResponse.RESULT_FAILED, errorResponse + p_Error.getMessage());
		    }
		});
    }

	/**
	 * Always returns true and touches no state.
	 */
	public boolean test()
	{
		return true;
	}
}
