/*
 * Static getters that read each fact from the platform on every call: Build fields, the default
 * Locale, ConnectivityManager, TelephonyManager, StatFs on the data directory, the sticky battery
 * broadcast, display metrics and PackageManager. Nothing is cached or shared between calls.
 * Package lookups go through getPackageInfo, which turns an unknown package into null. Each caller
 * then picks its own fallback: 0 for the version code, "" for names.
 */
package com.syvitia.crm.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Facts about the device and the game that a new ticket carries.
 */
public class IGGDeviceUtils {

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getNetWorkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// With no active network this reports "NONE"; otherwise it gives the platform's type name,
		// such as WIFI or MOBILE.
		return info == null ? "NONE" : info.getTypeName();
	}

	public static String getSimOperatorName(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Gives "" only when the service is missing; otherwise it passes on whatever the platform
		// returns.
		return manager == null ? "" : manager.getSimOperatorName();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getLocalName() {
		// Gives language and country joined, such as "en_US", where getLanguage gives "en" alone.
		return Locale.getDefault().toString();
	}

	/** Size of the internal storage, in bytes. */
	public static long getStorageSize() {
		// StatFs.getTotalBytes needs API 18 or later.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getTotalBytes();
	}

	/** Free internal storage, in bytes. */
	public static long getAvailableStorageSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBytes();
	}

	/** Battery level in percent, -1 when the battery does not report. */
	public static int getBatteryPercent(Context context) {
		// Registering a null receiver returns the last sticky battery broadcast without
		// subscribing, so nothing needs unregistering.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return -1;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Integer division scales the level to percent: level 45 of scale 50 gives 90. A missing
		// extra (-1) or a zero scale gives -1.
		return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
	}

	/** The screen as "width*height densityDpi". */
	public static String getDeviceDisplayInfo(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "*" + metrics.heightPixels + " " + metrics.densityDpi;
	}

	public static String getMacAddress(Context context) {
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager == null ? null : manager.getConnectionInfo();
		// Gives "" only when there is no connection info; a null address from the platform is
		// passed on as is.
		return info == null ? "" : info.getMacAddress();
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		return info == null ? 0 : info.versionCode;
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		return info == null ? "" : info.versionName;
	}

	public static int getTargetSdkVersion(Context context) {
		return context.getApplicationInfo().targetSdkVersion;
	}

	/** Version of Google Play services, empty when they are not installed. */
	public static String getGMSVersion(Context context) {
		// Looked up by the Play services package name.
		PackageInfo info = getPackageInfo(context, "com.google.android.gms");
		return info == null ? "" : info.versionName;
	}

	/**
	 * Flags 0 loads only the basic package fields.
	 */
	private static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
