package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for Tapjoy's offer-wall SDK (not served), as it is when its servers can't be reached:
 * connecting fails. The user id, completed actions and placements asked for are kept.
 */
public class Tapjoy {
	public static String sdkKey;
	public static String userId;
	public static final List<String> completedActions = new ArrayList<String>();
	public static final List<TJPlacement> placements = new ArrayList<TJPlacement>();

	/**
	 * Always reports failure to the listener before returning, unlike Tapjoy, which contacts its
	 * servers.
	 */
	public static boolean connect(Context context, String key, Hashtable<String, ?> flags, TJConnectListener listener) {
		sdkKey = key;
		if (listener != null) {
			listener.onConnectFailure();
		}
		return false;
	}

	public static void setUserID(String id) {
		userId = id;
	}

	public static void actionComplete(String actionId) {
		completedActions.add(actionId);
	}

	public static void setDebugEnabled(boolean enabled) {
	}

	public static void onActivityStart(Activity activity) {
	}

	public static void onActivityStop(Activity activity) {
	}

	public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
		TJPlacement placement = new TJPlacement(name, listener);
		placements.add(placement);
		return placement;
	}
}
