package com.syvitia.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsChecker {

	/**
	 * @return true when any of the permissions is not granted to the app.
	 */
	public static boolean lacksPermissions(Context context, String... permissions) {
		// With no permissions given, nothing is lacking, so the result is false. The first
		// permission not granted ends the loop.
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}
}
