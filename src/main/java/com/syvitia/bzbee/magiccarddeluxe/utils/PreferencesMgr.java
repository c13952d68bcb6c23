/*
 * Wraps one app-private SharedPreferences file, named by FILE_NAME, behind a shared singleton.
 * initialize must run first with a Context, after which the typed getters read values and the
 * setters write them.
 */
package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesMgr {
	public static final String FILE_NAME = "magiccarddeluxeconfig";
	private static PreferencesMgr s_instance = new PreferencesMgr();
	private SharedPreferences m_sharePref = null;
	
	public static PreferencesMgr getInstance() {
		return s_instance;
	}
	
	public boolean initialize(Context context) {
		m_sharePref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);		
		return true;
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		// Before initialize, the getters return the given default instead of reading.
		return m_sharePref != null ? m_sharePref.getBoolean(key, defValue) : defValue;
	}
	
	public void setBoolean(String key, boolean value) {
		// The setters need initialize to have run, since they use the preferences object directly.
		SharedPreferences.Editor editor = m_sharePref.edit();
		editor.putBoolean(key, value);
		// commit writes the change to storage synchronously, so each setter call blocks until its
		// one key is saved.
		editor.commit();
	}
	
	public int getInt(String key, int defValue) {
		return m_sharePref != null ? m_sharePref.getInt(key, defValue) : defValue;
	}
	
	public void setInt(String key, int value) {
		SharedPreferences.Editor editor = m_sharePref.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public long getLong(String key, long defValue) {
		return m_sharePref != null ? m_sharePref.getLong(key, defValue) : defValue;
	}

	public void setLong(String key, long value) {
		SharedPreferences.Editor editor = m_sharePref.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public String getString(String key, String defValue) {
		return m_sharePref != null ? m_sharePref.getString(key, defValue) : defValue;
	}
	
	public void setString(String key, String value) {
		SharedPreferences.Editor editor = m_sharePref.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
