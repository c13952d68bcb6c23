package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about the device and the installed game, as the handlers report them to servers.
 */
public class DeviceUtil {
	/**
	 * The OpenGL ES version the device supports, e.g. "3.0".
	 */
	public static String getGlEsVersion(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getDeviceConfigurationInfo().getGlEsVersion();
	}

	/**
	 * The installed game's version name; "" when the package cannot be read.
	 */
	public static String getApkVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName can be null, so callers always get a string.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The Wi-Fi MAC address; "" when there is no Wi-Fi.
	 */
	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		// No Wi-Fi service, no connection info and no address all give "".
		return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
	}

	/**
	 * The first IPv4 address of this device that is not the loopback one; "" when offline.
	 */
	public static String getLocalIpAddress() {
		// Any exception while listing interfaces ends the search with "".
		try {
			// Interfaces and addresses are taken in the order the system lists them, so with
			// several networks that order decides which address wins.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					// IPv6 addresses are skipped even when they are the only ones.
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}
