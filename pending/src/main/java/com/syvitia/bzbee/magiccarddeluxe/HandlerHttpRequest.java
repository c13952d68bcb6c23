package com.syvitia.bzbee.magiccarddeluxe;

import android.os.AsyncTask;
import android.util.Log;

import com.syvitia.bzbee.magiccarddeluxe.msgs.IMsgHandler;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgIds;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocHttpLoadingRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocHttpLoadingResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a URL for the game (message 10087) off the main thread; the JSON the request carries, if
 * any, is posted to it. The answer, MsgLocHttpLoadingResponse (10088), carries the URL back with
 * the body that was loaded (RESULT_OK), or RESULT_FAILED when the load fails, or
 * RESUTL_FAILED_EMPTYURL when the game gave no URL.
 */
public class HandlerHttpRequest extends IMsgHandler {
	public static final String TAG = "HandlerHttpRequest";
	private static final int TIMEOUT_MS = 15000;

	private static HandlerHttpRequest s_Instance = new HandlerHttpRequest();

	public static HandlerHttpRequest getInstance() {
		return s_Instance;
	}

	public boolean initialize(MagicCardDeluxe activity) {
		// Bound by name: renaming onHttpLoadingRequest breaks the registration.
		MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_HTTP_LOADING_REQUEST, this, "onHttpLoadingRequest");
		return true;
	}

	public void onHttpLoadingRequest(int msg_id, RawDataInputStream in) {
		final MsgLocHttpLoadingRequest msg = new MsgLocHttpLoadingRequest(in);
		Log.d(TAG, "onHttpLoadingRequest: url (" + msg.m_strURL + ")");
		if (msg.m_strURL == null || msg.m_strURL.length() == 0) {
			MsgMgr.getInstance().sendMessage(new MsgLocHttpLoadingResponse(
					MsgLocHttpLoadingResponse.RESUTL_FAILED_EMPTYURL, msg.m_strURL, ""));
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return load(msg.m_strURL, msg.m_strJson);
			}

			@Override
			protected void onPostExecute(String body) {
				if (body == null) {
					MsgMgr.getInstance().sendMessage(new MsgLocHttpLoadingResponse(
							MsgLocHttpLoadingResponse.RESULT_FAILED, msg.m_strURL, ""));
				} else {
					MsgMgr.getInstance().sendMessage(new MsgLocHttpLoadingResponse(
							MsgLocHttpLoadingResponse.RESULT_OK, msg.m_strURL, body));
				}
			}
		}.execute();
	}

	/**
	 * Returns the body of a 200 answer, or null when the URL cannot be loaded.
	 */
	private static String load(String strUrl, String strJson) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (strJson != null && strJson.length() > 0) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(strJson.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "load: http " + conn.getResponseCode() + " for " + strUrl);
				return null;
			}
			InputStream body = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = body.read(buf)) > 0; ) {
				bytes.write(buf, 0, n);
			}
			body.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			Log.d(TAG, "load: " + e + " for " + strUrl);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
