package com.freemycard;

import android.content.Context;

/**
 * Stand-in for FreeMyCard's install-tracking SDK (on no registry), as it is when its server
 * can't be reached: a mission report fails. The app id of the last report is kept.
 */
public class FreeMyCard {
	public static boolean initialized = false;

	public static void Initialize(Context context, boolean first, boolean second) {
		initialized = true;
	}

	public static class Connect {
		public static String lastAppId;

		public static void SubmitMissionComplete(Context context, String appId, String secret, FreeMyCardNotifier notifier) {
			lastAppId = appId;
			if (notifier != null) {
				notifier.connectFailure();
			}
		}
	}
}
