/*
 * Decides whether the app runs on an emulator and hands the answer to a listener. A detector is
 * built with with, optionally given package names and a debug flag through the chainable setters,
 * then detect runs the build-property check and the package check and reports true if either one
 * matches. The package list is per-instance state filled before detect; with none added, only the
 * build properties decide.
 */
package com.syvitia.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the app runs on an emulator: from the build properties emulator images carry, or
 * from an installed package that only an emulator has (added with addPackageName).
 */
public class EmulatorDetector {

	private static final String TAG = "EmulatorDetector";

	public interface OnEmulatorDetectorListener {
		void onResult(boolean isEmulator);
	}

	private Context context;
	private boolean debug;
	private List<String> packageNames = new ArrayList<String>();

	private EmulatorDetector(Context context) {
		this.context = context;
	}

	public static EmulatorDetector with(Context context) {
		return new EmulatorDetector(context);
	}

	/**
	 * Names are kept in the order added, duplicates included, and are looked up in that order.
	 */
	public EmulatorDetector addPackageName(String packageName) {
		packageNames.add(packageName);
		return this;
	}

	public EmulatorDetector setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	/**
	 * Answers on the caller's thread.
	 */
	public void detect(OnEmulatorDetectorListener listener) {
		// Both checks always run, even when the build check has already matched; the listener gets
		// only their or.
		boolean byBuild = checkBuild();
		boolean byPackage = checkPackageName();
		if (debug) {
			Log.d(TAG, "build:" + byBuild + " package:" + byPackage + " (" + Build.FINGERPRINT + ", " + Build.MODEL + ", " + Build.HARDWARE + ")");
		}
		listener.onResult(byBuild || byPackage);
	}

	private boolean checkBuild() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT)
				|| Build.HARDWARE.equals("goldfish")
				|| Build.HARDWARE.equals("ranchu");
	}

	/**
	 * Returns true at the first listed package the package manager knows; NameNotFoundException
	 * means not installed, and the loop moves on to the next name.
	 */
	private boolean checkPackageName() {
		PackageManager packageManager = context.getPackageManager();
		for (String packageName : packageNames) {
			try {
				packageManager.getPackageInfo(packageName, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return false;
	}
}
