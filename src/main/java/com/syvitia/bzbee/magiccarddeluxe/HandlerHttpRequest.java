package com.syvitia.bzbee.magiccarddeluxe;

import android.os.AsyncTask;
import android.util.Log;

import com.syvitia.bzbee.magiccarddeluxe.msgs.IMsgHandler;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgIds;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocHttpLoadingRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocHttpLoadingResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.NetTool;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Loads a URL for the game (message 10087) off the main thread. The answer,
 * MsgLocHttpLoadingResponse (10088), carries the URL back with the body that was loaded
 * (RESULT_OK), or RESULT_FAILED when the load fails, or RESUTL_FAILED_EMPTYURL when the game gave
 * no URL.
 */
public class HandlerHttpRequest extends IMsgHandler {
	public static final String TAG = "HandlerHttpRequest";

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
		// Final so the background task can read the URL from the request.
		final MsgLocHttpLoadingRequest msg = new MsgLocHttpLoadingRequest(in);
		Log.d(TAG, "onHttpLoadingRequest: url (" + msg.m_strURL + ")");
		// An empty or null URL is answered at once, with no task, and the URL is echoed back as it
		// came.
		if (msg.m_strURL == null || msg.m_strURL.length() == 0) {
			MsgMgr.getInstance().sendMessage(new MsgLocHttpLoadingResponse(
					MsgLocHttpLoadingResponse.RESUTL_FAILED_EMPTYURL, msg.m_strURL, ""));
			return;
		}
		// doInBackground runs on a worker thread. onPostExecute runs on the main thread, and that
		// is where the answer is sent.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return NetTool.getHtml(msg.m_strURL, "UTF-8");
			}

			@Override
			protected void onPostExecute(String body) {
				// A null body counts as a failed load. Failed answers carry an empty body, never
				// null.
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
}
