package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for AppsFlyer's tracking SDK (not served), as it is when its servers can't be
 * reached: attribution fails, and the events tracked are kept in order (trackedEvents). The
 * device's AppsFlyer id is made once per install.
 */
public class AppsFlyerLib {
	private static final AppsFlyerLib s_instance = new AppsFlyerLib();
	private AppsFlyerConversionListener m_listener;
	public String devKey;
	public String customerUserId;
	public final List<Map.Entry<String, Map<String, Object>>> trackedEvents = new ArrayList<Map.Entry<String, Map<String, Object>>>();

	public static AppsFlyerLib getInstance() {
		return s_instance;
	}

	public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
		devKey = key;
		m_listener = listener;
		return this;
	}

	/**
	 * Unlike AppsFlyer's SDK, which reports attribution once its servers answer, this stub calls
	 * onInstallConversionFailure at once, on the caller's thread.
	 */
	public void startTracking(Application application, String key) {
		if (m_listener != null) {
			m_listener.onInstallConversionFailure("AppsFlyer servers not reachable");
		}
	}

	public void setDebugLog(boolean enabled) {
	}

	public void setCollectAndroidID(boolean collect) {
	}

	public void setCollectIMEI(boolean collect) {
	}

	public void setCustomerUserId(String id) {
		customerUserId = id;
	}

	/**
	 * Only records the event; nothing is sent.
	 */
	public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		trackedEvents.add(new AbstractMap.SimpleEntry<String, Map<String, Object>>(eventName, eventValues));
	}

	public String getAppsFlyerUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
		String uid = prefs.getString("uid", null);
		if (uid == null) {
			uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
			prefs.edit().putString("uid", uid).apply();
		}
		return uid;
	}
}
