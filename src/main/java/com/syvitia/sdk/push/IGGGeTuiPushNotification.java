package com.syvitia.sdk.push;

import android.util.Log;

/**
 * Push through GeTui, for devices without Google services. The GeTui library is not part of this
 * program, so the service is never supported here and registers nothing.
 */
public class IGGGeTuiPushNotification implements IIGGPushNotification {

	private static final String TAG = "IGGGeTuiPushNotification";

	private static IGGGeTuiPushNotification instance;

	public static IGGGeTuiPushNotification sharedInstance() {
		if (instance == null) {
			instance = new IGGGeTuiPushNotification();
		}
		return instance;
	}

	/**
	 * This only logs and registers nothing, so callers check isSupported before relying on push.
	 */
	@Override
	public IIGGPushNotification initialize(String iggid) {
		Log.w(TAG, "GeTui push is not available; " + iggid + " is not registered");
		return this;
	}

	@Override
	public void uninitialize() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean isSupported() {
		return false;
	}
}
