package com.syvitia.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

/**
 * Device and app facts the SDK sends to its servers.
 */
public class DeviceUtil {

	private static final String TAG = "DeviceUtil";

	/** The MAC address Android answers to apps since 6.0, the same on every device. */
	private static final String FIXED_MAC = "02:00:00:00:00:00";

	/**
	 * Blocks while Google Play services is asked, so it must not run on the main thread.
	 *
	 * @return the advertising id info, or null when Google Play services cannot give it.
	 */
	public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
		// Any exception from Google Play services reads as null, never reaching the caller.
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Exception e) {
			Log.w(TAG, "advertising id not available: " + e);
			return null;
		}
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * @return the IMEI, or "" when the app may not read it or the device has none (all zeros).
	 */
	public static String getFilterIMEI(Context context) {
		// Any exception, not only a refused permission or a missing telephony service, reads as
		// "".
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return filter(tm.getDeviceId(), null);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return the Wi-Fi MAC address, or "" when the device hides it (the fixed 02:00:00:00:00:00) or
	 *         has none.
	 */
	public static String getFilterLocalMacAddress(Context context) {
		try {
			// The Wi-Fi service is taken from the application context, which outlives any activity
			// passed in as the context.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return filter(wm.getConnectionInfo().getMacAddress(), FIXED_MAC);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return the SIM's country code, else the locale's, as ISO 3166 letters.
	 */
	public static String getCountryCode(Context context) {
		// A null or empty SIM code falls back to the default locale's, which may itself be "".
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm != null ? tm.getSimCountryIso() : null;
		return TextUtils.isEmpty(country) ? Locale.getDefault().getCountry() : country;
	}

	/**
	 * @return true while the app has a task (an activity started and not finished).
	 */
	public static boolean isAPPRun(Context context) {
		// getAppTasks lists only this app's own tasks.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return !am.getAppTasks().isEmpty();
	}

	/**
	 * Returns "" for a null or empty id, for an id equal to fixed, and for an id made only of '0'
	 * and ':' characters, e.g. "000000000000000" or "00:00:00:00:00:00". Any other id comes back
	 * unchanged. A null fixed matches no id.
	 */
	private static String filter(String id, String fixed) {
		if (TextUtils.isEmpty(id) || id.equals(fixed) || id.replaceAll("[0:]", "").isEmpty()) {
			return "";
		}
		return id;
	}
}
