package com.syvitia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named key-value store kept in the app's private preferences. Missing keys read as "", 0 and
 * false; writes are committed at once.
 */
public class LocalStorage {

	private SharedPreferences preferences;

	/**
	 * Instances opened with the same name share one store.
	 */
	public LocalStorage(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean keyExists(String key) {
		return preferences.contains(key);
	}

	/**
	 * A key stored with another type throws ClassCastException instead of giving the default.
	 * keyExists tells a stored "", 0 or false from a missing key.
	 */
	public String readString(String key) {
		return preferences.getString(key, "");
	}

	public void writeString(String key, String value) {
		// commit writes to disk before it returns, blocking the calling thread. Its success flag
		// is dropped.
		preferences.edit().putString(key, value).commit();
	}

	public Integer readInt(String key) {
		return preferences.getInt(key, 0);
	}

	public void writeInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public boolean readBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public void writeBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
