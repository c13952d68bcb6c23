/*
 * Checks for and creates the game's home-screen shortcut, choosing the path by platform level. On
 * Android 8 and above, ShortcutManager is asked for pinned shortcuts with the id "game" and is
 * asked to pin one. Below that, the launcher's install intent is broadcast and a preferences flag
 * is stored, which checkShortcut then reads back.
 */
package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

/**
 * The game's shortcut on the home screen. From Android 8 the launcher pins it (the player
 * confirms); before that the launcher is asked by broadcast and the request is remembered.
 */
public class ShortcutUtil {
	private static final String SHORTCUT_ID = "game";
	private static final String KEY_SHORTCUT_ADDED = "shortcut_added";

	public static boolean checkShortcut(Activity act) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager sm = act.getSystemService(ShortcutManager.class);
			// Only a shortcut pinned under SHORTCUT_ID counts; other shortcuts the launcher holds
			// for the app are passed over.
			for (ShortcutInfo info : sm.getPinnedShortcuts()) {
				if (SHORTCUT_ID.equals(info.getId())) {
					return true;
				}
			}
			return false;
		}
		// Below Android 8 the launcher gives no answer, so the stored flag is the only record. It
		// turns true once addShortcut has broadcast, whether or not the launcher made the
		// shortcut.
		return PreferencesMgr.getInstance().getBoolean(KEY_SHORTCUT_ADDED, false);
	}

	public static void addShortcut(Activity act) {
		Intent launch = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());
		// Without a launch intent the shortcut has nothing to open, so neither path runs and the
		// flag stays unset.
		if (launch == null) {
			return;
		}
		CharSequence label = act.getApplicationInfo().loadLabel(act.getPackageManager());
		int icon = act.getApplicationInfo().icon;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager sm = act.getSystemService(ShortcutManager.class);
			// When the launcher does not support pin requests, nothing is requested on this path.
			if (sm.isRequestPinShortcutSupported()) {
				ShortcutInfo.Builder builder = new ShortcutInfo.Builder(act, SHORTCUT_ID).setShortLabel(label).setIntent(launch);
				// An icon id of 0 means the app has no icon, and the shortcut is then built
				// without one.
				if (icon != 0) {
					builder.setIcon(Icon.createWithResource(act, icon));
				}
				sm.requestPinShortcut(builder.build(), null);
			}
			return;
		}
		Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		add.putExtra(Intent.EXTRA_SHORTCUT_NAME, label.toString());
		add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(act, icon));
		// Asks the launcher not to add a second shortcut with this name.
		add.putExtra("duplicate", false);
		act.sendBroadcast(add);
		PreferencesMgr.getInstance().setBoolean(KEY_SHORTCUT_ADDED, true);
	}
}
