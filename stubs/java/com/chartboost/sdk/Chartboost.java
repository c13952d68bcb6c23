package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Libraries.CBLogging;

/**
 * Stand-in for Chartboost's ad SDK (not served), as it is when its servers can't be reached: it
 * starts (the app id is kept, appId) but has no ad to show, so back presses are never its own.
 */
public class Chartboost {
	public static String appId;
	public static CBLogging.Level loggingLevel = CBLogging.Level.NONE;

	public static void startWithAppId(Activity activity, String id, String signature) {
		appId = id;
	}

	public static void setLoggingLevel(CBLogging.Level level) {
		loggingLevel = level;
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static boolean onBackPressed() {
		return false;
	}
}
