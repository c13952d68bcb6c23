package com.syvitia.android.im.sdk;

import android.app.Activity;

import com.syvitia.android.im.sdk.callback.LinkSDKErrorCallBack;

import org.json.JSONObject;

/**
 * Stand-in for the maker's live-chat SDK (not in this repository), as it is when the chat service
 * can't be reached: an opening with parameters that are not a JSON object fails with 1, any other
 * with 2 (service unreachable). The last parameters are kept.
 */
public class LinkSDK {
	public static final int ERROR_BAD_PARAMS = 1;
	public static final int ERROR_UNREACHABLE = 2;
	private static final LinkSDK s_instance = new LinkSDK();
	public String lastParams;

	public static LinkSDK getInstance() {
		return s_instance;
	}

	public void openLiveChatService(Activity activity, LinkSDKErrorCallBack callback, String paramJson) {
		lastParams = paramJson;
		try {
			new JSONObject(paramJson);
		} catch (Exception e) {
			callback.onGetError(ERROR_BAD_PARAMS, "bad parameters: " + e.getMessage());
			return;
		}
		callback.onGetError(ERROR_UNREACHABLE, "live chat service unreachable");
	}
}
