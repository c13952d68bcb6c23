/*
 * Receives Amazon Device Messaging callbacks in a service subclass that supplies the notification
 * title and icon. onMessage rebroadcasts each incoming message with the app state added. Unless
 * the message carries an m_crm value or a custom handler is configured, it then posts a status-bar
 * notification that opens the app's launcher activity. onRegistered and onUnregistered keep the
 * server's device record and the registration id in the ADMInfo_file storage in step, using the
 * keys and IGG id that IGGADMPushNotification writes there. A saved id is treated as absent once
 * the app version code changes.
 */
package com.syvitia.sdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGMobileDeviceService;
import com.syvitia.sdk.service.IGGMobileDeviceService.DeviceRegistrationListener;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.LocalStorage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class IGGADMIntentService extends ADMMessageHandlerBase {

	private static final String TAG = IGGADMIntentService.class.getName();

	/**
	 * Receiver the ADM library uses to deliver intents; it passes IGGADMIntentService as the class
	 * that handles them.
	 */
	public static class MessageAlertReceiver extends ADMMessageReceiver {
		public MessageAlertReceiver() {
			super(IGGADMIntentService.class);
		}
	}

	/**
	 * Constructor for initial ADMMessageHandlerBase.
	 */
	public IGGADMIntentService() {
		// Uses this class's own name as the service name.
		super(IGGADMIntentService.class.getName());
	}

	/**
	 * Constructor for initial ADMMessageHandlerBase.
	 * 
	 * @param className Subclass class name.
	 */
	public IGGADMIntentService(String className) {
		super(className);
	}

	/**
	 * On receive a message from Amazon server.
	 * 
	 * @param intent Data intent.
	 */
	@Override
	protected void onMessage(Intent intent) {
		Log.e(TAG, "IGGADMIntentService:onMessage");
		final Context context = getApplicationContext();

		// Extras are read here for the message fields; the broadcast below fetches them again and
		// adds m_state to that bundle.
		Bundle extras = intent.getExtras();
		// Forward the message to listeners by broadcast.
		Intent msgIntent = new Intent();
		// Every message is rebroadcast under MESSAGE_ACTION before any notification decision, so
		// listeners see it even when it is a CRM message or is custom-handled.
		if (msgIntent != null) {
			msgIntent.setAction(IGGNotificationMessageCenter.MESSAGE_ACTION);
			//取得当前应用状态
			String m_state = IGGGCMPushNotification.getAPPState(context);
			//取得bundle
			Bundle bd = intent.getExtras();
			//将当前 APP 状态加入 bundle
			bd.putString("m_state", m_state);
			//将通知内容加入 intent 中，通过 broadcast 进行传送
			msgIntent.putExtras(bd);
			sendBroadcast(msgIntent);
		}

		String message = extras.getString("msg");
		Log.e(TAG,"IGGADMIntentService:Message:" +message);
		String crm = intent.getExtras().getString("m_crm");
		// A message with an m_crm value is only logged and is never shown in the notification bar.
		if (crm != null) {
			Log.e(TAG,"IGGADMIntentService:crm Message:" +crm);
		} else {
			if (message != null) {
				try {
					// When the config reports custom handling, nothing is shown here, and the app
					// is left to act on the broadcast above.
					if (IGGNotificationMessageCenter.sharedInstance().getConfig().isCustomHandle(context) == false) {
						Log.e(TAG,"Push Message no Custom Handle");
						String messageId = extras.getString("m_qid");
						String messageState = IGGGCMPushNotification.getAPPState(context);
						Class<?> launchActivity = getLaunchActivity(context);
						// Show the message in the notification bar.
						generateNotification(context, message, messageId, messageState, launchActivity);
					}
				} catch (ClassNotFoundException e) {
					// Thrown by getLaunchActivity; the message is then dropped without a
					// notification.
					e.printStackTrace();
				}
			} else {
				Log.w(TAG, "IGGADMIntentService:onMessage Unable to extract message data.Make sure that msgKey values match data elements of your JSON message");
			}
		}
	}

	/**
	 * 生成通知栏
	 * @param context
	 * @param message
	 * @param messageId
	 * @param messageState
	 * @param launchActivity
	 */
	protected void generateNotification(Context context, String message, String messageId, String messageState, Class<?> launchActivity) {
		// Get icon image.
		int icon = notificationIcon(context);

		// Message title.
		String title = notificationTitle(context);
		// Tapping the notification opens the launcher activity with messageId and messageState
		// extras.
		Intent notificationIntent = new Intent(context, launchActivity);
		Bundle bd = new Bundle();

		// Set Message ID.
		bd.putString("messageId", messageId);

		// Set App Status.
		bd.putString("messageState", messageState);

		notificationIntent.putExtras(bd);
		// CLEAR_TOP with SINGLE_TOP hands the tap to a running instance of the launch activity at
		// the top of its task instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new message
		// overwrites the extras of the previous one.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Broadcast Receiver.
		IGGGCMPushNotification.onMessage(notificationIntent);

		Notification notification = null;
		int currentapiVersion = 0;
		try {
			currentapiVersion = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
		}

		// Above KITKAT, meaning API 20 and up, the Builder is used, and the icon resource is also
		// decoded as the large icon; older releases fall back to setLatestEventInfo through
		// reflection.
		if (currentapiVersion > Build.VERSION_CODES.KITKAT) {
			Resources res = this.getResources();
			Bitmap largeBm = BitmapFactory.decodeResource(res, notificationIcon(context));
			notification = new Notification.Builder(context)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(notificationIcon(context))
				.setLargeIcon(largeBm)
				.setContentIntent(intent)
				.build();
		} else {
			// If the reflective call fails, the error is only logged and the notification is
			// posted with its icon alone.
			notification = new Notification();
			notification.icon = icon;
			try {
				Method deprecatedMethod =
						notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				deprecatedMethod.invoke(notification, context, title, message, intent);
			} catch (NoSuchMethodException e) {
				Log.w(TAG, "Method not found", e);
			} catch (IllegalAccessException e) {
				Log.w(TAG, "Method not found", e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Method not found", e);
			} catch (InvocationTargetException e) {
				Log.w(TAG, "Method not found", e);
			}
		}

		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 设置Notification.flags属性（比如：FLAG_SHOW_LIGHTS（使用默认闪光灯方式）、FLAG_AUTO_CANCEL或FLAG_ONGOING_EVENT）时，
		// 就需要设置Notification.defaults或Notification.ledARGB、Notification.ledOffMS、Notification.ledOnMS三个字段
		// Set default notification settings.
		notification.defaults = Notification.DEFAULT_LIGHTS;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 0 makes each new notification replace the one shown before rather than
		// adding another.
		notificationManager.notify(0, notification);
	}

	/**
	 * 当ADM服务器注册成功后，回调方法，在此进行通知服务器
	 * @param registrationId 获取注册成功后的regId
	 */
	@Override
	protected void onRegistered(final String registrationId) {
		Log.i(TAG,"IGGADMIntentService:onRegistered");
		Log.i(TAG,registrationId);
		// getRegistrationId returns "" when nothing is stored or the app version changed, so only
		// a repeat of an id already saved under the current version returns early.
		if (getRegistrationId(getApplicationContext()).equals(registrationId)) {
			// duplicate registered message
			return;
		}
		// Stored only after the server accepts it, so a failed server registration is tried again
		// on a repeat callback.
		new IGGMobileDeviceService().registerDevice(IGGADMPushNotification.ADM_PUSH_TYPE, registrationId, getIGGId(), "", new DeviceRegistrationListener() {
			@Override
			public void onDeviceRegistrationFinished(final IGGError error) {
				// On success, the id and the current version code are saved, which turns later
				// identical callbacks into no-ops; push type "6" and the IGG id saved by
				// IGGADMPushNotification identify the device to the server.
				if (error.isNone()) {
					storeRegistrationInfo(registrationId);
					Log.i(TAG,"onRegistered notify successfully");
				} else {
					Log.e(TAG,"onRegistered notify failed");
				}
			}
		});
	}

	/**
	 * 当ADM服务器注销成功后，回调方法。
	 * @param registrationId 获取注销成功后的regId
	 */
	@Override
	protected void onUnregistered(final String registrationId) {
		Log.i(TAG,"IGGADMIntentService:onUnregistered");
		// The stored id is cleared before the server is told, so it stays cleared even if the
		// server call fails; storeRegistrationInfo("") also records the current version code.
		if (!registrationId.equals("")) {
			storeRegistrationInfo("");
			new IGGMobileDeviceService().unregisterDevice(registrationId, new DeviceRegistrationListener() {
				@Override
				public void onDeviceRegistrationFinished(final IGGError error) {
					if (error.isNone()) {
						Log.i(TAG,"Amazon ADM uninitialize notification server successfully");
					} else {
						Log.e(TAG,"Amazon ADM uninitialize notification server  failed");
					}
				}
			});
		}

	}

	/**
	 * 当ADM服务器注册失败后，回调方法，
	 * @param errorId 错误码
	 */
	@Override
	protected void onRegistrationError(String errorId) {
		// The error is only logged; no retry is started here.
		Log.e(TAG,"IGGADMIntentService:onRegistrationError " +errorId);
	}

	/**
	 * Get notification title.  The method needs to be overriding in subclass.
	 * 
	 * @param context Context instance.
	 * @return Notification title.
	 */
	protected abstract String notificationTitle(Context context);

	/**
	 * Get the notification icon source. The method needs to be overriding in subclass.
	 * 
	 * @param context Context instance.
	 * @return Notification icon.
	 */
	protected abstract int notificationIcon(Context context);

	/**
	 * Writes the id and the current app version code under the same keys IGGADMPushNotification
	 * reads, so each class sees the other's saves.
	 */
	private void storeRegistrationInfo(String registrationId) {
		LocalStorage storage = new LocalStorage(getApplicationContext(), IGGADMPushNotification.STORAGE_FILE);
		int appVersion = DeviceUtil.getAppVersionCode(getApplicationContext());
		Log.i(TAG,"Saving registrationId: " +registrationId);
		storage.writeString(IGGADMPushNotification.PROPERTY_REG_ID, registrationId);
		Log.i(TAG,"Saving registrationId on app version: " +appVersion);
		storage.writeInt(IGGADMPushNotification.PROPERTY_APP_VERSION, appVersion);
	}

	/**
	 * Reads the IGG id that IGGADMPushNotification.initialize saves before it starts ADM
	 * registration.
	 */
	private String getIGGId() {
		LocalStorage storage = new LocalStorage(getApplicationContext(), IGGADMPushNotification.STORAGE_FILE);
		return storage.readString(IGGADMPushNotification.PROPERTY_IGGID);
	}

	/**
	 * <strong>Obtain the current push notification registration id.</strong>
	 * 
	 * @param context Context instance.
	 * @return The push notification registration id.
	 */
	private String getRegistrationId(Context context) {
		LocalStorage storage = new LocalStorage(context, IGGADMPushNotification.STORAGE_FILE);
		String registrationId = storage.readString(IGGADMPushNotification.PROPERTY_REG_ID);
		if (registrationId.equals("")) {
			Log.i(TAG,"Registration not found.");
			return "";
		}

		int registeredVersion = storage.readInt(IGGADMPushNotification.PROPERTY_APP_VERSION).intValue();
		int currentVersion = DeviceUtil.getAppVersionCode(context);
		// For example, an id saved under version code 12 and read while the app is at 13 counts as
		// missing, so onRegistered registers it with the server again.
		if (registeredVersion != currentVersion) {
			Log.i(TAG,"App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * 取得当前 APP 名称的 Class
	 * 
	 * @param context
	 * @return Class
	 */
	protected Class<?> getLaunchActivity(Context context) throws ClassNotFoundException {
		// Resolves the package's launcher activity through the package manager; a
		// ClassNotFoundException propagates to onMessage, which catches it.
		String packageName = context.getApplicationContext().getPackageName();
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		return Class.forName(launchIntent.getComponent().getClassName());
	}

}
