/*
 * Writes info-level lines under the tag IGGCRM or a given one. String.valueOf turns a null message
 * into "null", so Log.i always gets text.
 */
package com.syvitia.crm.common.utils;

import android.util.Log;

/**
 * The CRM's log lines.
 */
public class IGGLogUtils {

	private static final String TAG = "IGGCRM";

	public static void printInfo(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void printInfo(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}
}
