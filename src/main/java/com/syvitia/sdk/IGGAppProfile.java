package com.syvitia.sdk;

import android.util.Log;

import com.syvitia.util.LocalStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IGGAppProfile {
	private interface FieldEvents {
		public void onFieldCreated(String newValue);
		public void onFieldChanged(String oldValue, String newValue);
	}

	private static final String TAG = "IGGAppProfile";

	private static IGGAppProfile instance;
	public static IGGAppProfile sharedInstance() {
		if (instance == null) {
			instance = new IGGAppProfile();
		}
		return instance;
	}

	private LocalStorage storage;

	private boolean initializedJustNow;

	public IGGAppProfile() {
		storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), "app_profile");
	}

	public void initialize() {
		recordCreationTime();
		Log.i(TAG, "Finish initializing");
	}

	public Date getLastLoginTime() {
		String str = storage.readString("last_logined_time");
		try {
			SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			return dateFmt.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void updateLastLoginTime() {
		Log.i(TAG, "The last login time is updated");

		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String timeStr = dateFmt.format(new Date());
		setFieldWithEvents("last_logined_time", timeStr, new FieldEvents() {
			@Override
			public void onFieldCreated(String newValue) {
				IGGNotificationCenter.sharedInstance().postNotification(new IGGNotification(IGGSDK.LaunchEvents.FIRST_LOGIN, IGGAppProfile.this));
			}
			@Override
			public void onFieldChanged(String oldValue, String newValue) {
			}
		});
	}

	public boolean isInitializedJustNow() {
		return initializedJustNow;
	}

	private void recordCreationTime() {
		if (storage.keyExists("created_at")) {
			initializedJustNow = false;
		}
		else {
			SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String createdAt = dateFmt.format(new Date());
			storage.writeString("created_at", createdAt);

			initializedJustNow = true;

			IGGNotificationCenter.sharedInstance().postNotification(new IGGNotification(IGGSDK.LaunchEvents.FIRST_START_UP, this));
		}
	}

	public void setFieldWithEvents(String key, String value, FieldEvents events) {
		if (storage.keyExists(key)) {
			String oldValue = storage.readString(key);
			storage.writeString(key, value);
			events.onFieldChanged(oldValue, value);
		}
		else {
			storage.writeString(key, value);
			events.onFieldCreated(value);
		}
	}
}
