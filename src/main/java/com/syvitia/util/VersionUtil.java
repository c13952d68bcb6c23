package com.syvitia.util;

import android.content.Context;

import com.syvitia.sdk.R;

public class VersionUtil {

	/**
	 * The SDK's version, as its string resource igg_sdk_services_version gives it.
	 */
	public static String getIGGSDKVersion(Context context) {
		// Read from the app's resources on each call, with nothing cached.
		return context.getString(R.string.igg_sdk_services_version);
	}
}
