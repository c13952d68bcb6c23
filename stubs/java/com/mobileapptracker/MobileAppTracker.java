package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MobileAppTracker (MAT) attribution SDK (on no registry), as it is when its
 * servers can't be reached: measurements are queued, kept here in order (measured, event names).
 * Like the SDK, getInstance answers null until init.
 */
public class MobileAppTracker {
	private static MobileAppTracker s_instance;
	public final String advertiserId;
	public String userId;
	public int sessions = 0;
	public final List<String> measured = new ArrayList<String>();

	private MobileAppTracker(String advertiserId) {
		this.advertiserId = advertiserId;
	}

	/**
	 * The context and conversionKey are ignored here, unlike the SDK, which uses the key for its
	 * requests.
	 */
	public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
		s_instance = new MobileAppTracker(advertiserId);
		return s_instance;
	}

	public static synchronized MobileAppTracker getInstance() {
		return s_instance;
	}

	public void setUserId(String id) {
		userId = id;
	}

	public void setReferralSources(Activity activity) {
	}

	public void measureSession() {
		sessions++;
	}

	public void measureEvent(String eventName) {
		measured.add(eventName);
	}

	public void measureEvent(MATEvent event) {
		measured.add(event.name);
	}
}
