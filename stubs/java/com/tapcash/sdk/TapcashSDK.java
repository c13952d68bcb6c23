package com.tapcash.sdk;

import android.app.Activity;

/**
 * Stand-in for Tapcash's offer-wall SDK (on no registry), as it is when its server can't be
 * reached: it starts, and an offer wall asked for has nothing to show; the player it was asked
 * for is kept (offersUserId).
 */
public class TapcashSDK {
	public static String appId;
	public static boolean launched = false;
	public static String offersUserId;

	public static void appLaunch(Activity activity, String id, String securityKey) {
		appId = id;
		launched = true;
	}

	public static void showOffers(Activity activity, String userId, String extra) {
		offersUserId = userId;
	}

	public static void destroyed() {
		launched = false;
	}
}
