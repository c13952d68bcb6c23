package com.syvitia.sdk.push;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGMobileDeviceService;
import com.syvitia.sdk.service.IGGMobileDeviceService.DeviceRegistrationListener;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.LocalStorage;

import java.io.IOException;

/**
 * Registers the device with Google Cloud Messaging (sender id from IGGSDK.getGCMSenderId) and the
 * GCM id with the push server for the player's IGG id; the outcome is broadcast to the receivers
 * added with registerReceiver. Also reports each shown message and each message the app was opened
 * from.
 */
public class IGGGCMPushNotification implements IIGGPushNotification {

	private static final String TAG = IGGGCMPushNotification.class.getName();

	/**
	 * These keys in STORAGE_FILE are written only after the push server accepts the id;
	 * uninitialize reads PROPERTY_REG_ID back to unregister it.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_IGGID = "IGGID";

	/** LocalStorage file name. */
	public static final String STORAGE_FILE = "GCMInfo_file";

	/** The push type of GCM at the push server. */
	public static final String GCM_PUSH_TYPE = "3";

	/** Action of the registration broadcasts; the message text is the extra of the same name. */
	public static final String NOTIFICATION_ACTION = "com.syvitia.sdk.push.NOTIFICATION_ACTION";

	/**
	 * These are the values getAPPState returns.
	 */
	public static final String APP_STATE_FRONT = "app_in_front";
	public static final String APP_STATE_BACKGROUND = "app_in_background";
	public static final String APP_STATE_KILLED = "app_in_killed";

	private static IGGGCMPushNotification instance;

	private Context context;
	private String IGGId;
	private boolean isSupported;
	private boolean isInitialized = false;

	public static IGGGCMPushNotification sharedInstance() {
		if (instance == null) {
			instance = new IGGGCMPushNotification();
		}
		return instance;
	}

	/**
	 * The context comes from IGGSDK, so IGGSDK must have its application before the first
	 * sharedInstance call.
	 */
	private IGGGCMPushNotification() {
		context = IGGSDK.sharedInstance().getApplication();
		try {
			// As for ADM: a build without the GCM library reports unsupported.
			Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
			isSupported = true;
		} catch (ClassNotFoundException e) {
			isSupported = false;
		}
	}

	@Override
	public IIGGPushNotification initialize(String iggid) {
		// The id is stored on every call, but registration runs only on the first call while
		// supported. A later id is not sent until uninitialize clears the flag.
		this.IGGId = iggid;
		if (!isInitialized && isSupported) {
			isInitialized = true;
			// GoogleCloudMessaging.register blocks on the network, so it runs off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					register();
				}
			}).start();
		}
		return this;
	}

	private void register() {
		final String registrationId;
		try {
			// The sender id must already be set in IGGSDK when this worker thread runs.
			registrationId = GoogleCloudMessaging.getInstance(context).register(IGGSDK.sharedInstance().getGCMSenderId());
		} catch (IOException e) {
			Log.e(TAG, "GCM register failed: " + e.getMessage());
			// Receivers get the outcome only as this text, in the extra named NOTIFICATION_ACTION.
			sendBroadcast("From GCM Server: failed added device!");
			return;
		}
		new IGGMobileDeviceService().registerDevice(GCM_PUSH_TYPE, registrationId, IGGId, "", new DeviceRegistrationListener() {
			@Override
			public void onDeviceRegistrationFinished(IGGError error) {
				// The id is stored only after the push server accepts it, so uninitialize sends
				// only ids the server took.
				if (error.isNone()) {
					LocalStorage storage = new LocalStorage(context, STORAGE_FILE);
					storage.writeString(PROPERTY_REG_ID, registrationId);
					storage.writeInt(PROPERTY_APP_VERSION, DeviceUtil.getAppVersionCode(context));
					storage.writeString(PROPERTY_IGGID, IGGId);
					sendBroadcast("From GCM Server: successfully added device!");
				} else {
					sendBroadcast("From GCM Server: failed added device!");
				}
			}
		});
	}

	/**
	 * Removes the stored GCM id from the push server.
	 */
	@Override
	public void uninitialize() {
		if (isInitialized) {
			isInitialized = false;
			LocalStorage storage = new LocalStorage(context, STORAGE_FILE);
			String registrationId = storage.readString(PROPERTY_REG_ID);
			// The stored id is cleared before the server answers, whether or not unregistering
			// then succeeds.
			if (!registrationId.equals("")) {
				storage.writeString(PROPERTY_REG_ID, "");
				new IGGMobileDeviceService().unregisterDevice(registrationId, new DeviceRegistrationListener() {
					@Override
					public void onDeviceRegistrationFinished(IGGError error) {
						Log.i(TAG, "GCM unregister: " + error);
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean isSupported() {
		return isSupported;
	}

	public void registerReceiver(BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(NOTIFICATION_ACTION);
		// RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) and keeps other apps' broadcasts of
		// this action out; older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Sent from the main thread, so receivers registered right after initialize get it.
	 */
	private void sendBroadcast(final String message) {
		Log.i(TAG, "sendBroadcast:" + message);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(NOTIFICATION_ACTION);
				i.putExtra(NOTIFICATION_ACTION, message);
				context.sendBroadcast(i);
			}
		});
	}

	/**
	 * Called with the notification's intent when a message is shown: reports it as received.
	 */
	public static void onMessage(Intent notificationIntent) {
		reportMessage(notificationIntent, "received");
	}

	/**
	 * Called with the activity's intent when it starts or gets a new intent: when the app was opened
	 * from a message's notification, reports that message as opened.
	 */
	public static void onMessageUpdateState(Intent intent) {
		reportMessage(intent, "opened");
	}

	private static void reportMessage(Intent intent, final String action) {
		// A null intent, no extras, or a missing or empty messageId reports nothing.
		Bundle extras = intent != null ? intent.getExtras() : null;
		final String messageId = extras != null ? extras.getString("messageId") : null;
		if (messageId == null || messageId.equals("")) {
			return;
		}
		// A missing messageState is sent as an empty value, since IGGService encodes null values
		// as "".
		new IGGMobileDeviceService().updateMessageState(messageId, extras.getString("messageState"), action, new DeviceRegistrationListener() {
			@Override
			public void onDeviceRegistrationFinished(IGGError error) {
				Log.i(TAG, "message " + messageId + " " + action + ": " + error);
			}
		});
	}

	/**
	 * @return "app_in_front" when the app is in the foreground, "app_in_background" when it runs
	 *         behind another app, "app_in_killed" when it has no activity left.
	 */
	public static String getAPPState(Context context) {
		// This is checked first, so a process with no activity left is reported as killed whatever
		// its importance.
		if (!DeviceUtil.isAPPRun(context)) {
			return APP_STATE_KILLED;
		}
		// getMyMemoryState fills the object with this process's own state, so no list of running
		// processes is needed.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		// Only IMPORTANCE_FOREGROUND counts as front; a visible but covered app or a foreground
		// service reports background.
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? APP_STATE_FRONT : APP_STATE_BACKGROUND;
	}
}
