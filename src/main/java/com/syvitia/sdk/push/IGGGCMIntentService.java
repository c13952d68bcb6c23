/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread, with subclasses
 * supplying the notification title and icon. Send-error and deleted-message events are only
 * logged. Each data message is held for about 16 seconds, then rebroadcast under MESSAGE_ACTION
 * with the app state added. Unless it carries m_crm or a custom handler is configured, it is then
 * shown through messageHandler and generateNotification.
 * IGGGcmBroadcastReceiver.completeWakefulIntent is called at the end for every intent that has
 * extras.
 */
package com.syvitia.sdk.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvitia.util.DeviceUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class IGGGCMIntentService extends IntentService {
	protected static final String TAG = "GCMIntentService";

	public IGGGCMIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("IGGGCMIntentService", "--------onHandleIntent------");
		// A null intent or null extras return early, before completeWakefulIntent is reached.
		if (intent == null)
			return;
		if (intent.getExtras() == null)
			return;

		final Context context = getApplicationContext();
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		/**
		 *  取得当前收到的消息类型
		 */
		String messageType = gcm.getMessageType(intent);

		// has effect of unparcelling Bundle
		if (!extras.isEmpty()) {
			// Only a non-empty bundle is examined; an empty one goes straight to
			// completeWakefulIntent.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.e("onHandleIntent", "Send error: " +extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.e("onHandleIntent", "Deleted messages on server: " +extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Four sleeps of 4000 ms hold each data message for about 16 seconds before it is
				// broadcast; an interrupt only cuts the current sleep short and is logged.
				for (int i = 0; i < 4; i++) {
					Log.i(TAG, "Working... " + (i + 1) + "/4 @ " +SystemClock.elapsedRealtime());
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						Log.e("onHandleIntent", e.getMessage());
					}
				}

				// The rebroadcast comes before any notification decision, so listeners also
				// receive CRM and custom-handled messages.
				Intent msgIntent = new Intent();
				if (msgIntent != null) {
					msgIntent.setAction(IGGNotificationMessageCenter.MESSAGE_ACTION);
					// 取得当前应用状态
					// "app_in_front", "app_in_background", "app_in_killed"
					String m_state = IGGGCMPushNotification.getAPPState(context);
					// 取得bundle
					Bundle bd = intent.getExtras();
					// 将当前 APP 状态加入 bundle
					bd.putString("m_state", m_state);
					// 将通知内容加入 intent 中，通过 broadcast 进行传送
					msgIntent.putExtras(bd);
					sendBroadcast(msgIntent);
				}

				String crm = intent.getExtras().getString("m_crm");
				// Messages with an m_crm value are only logged and are never shown in the
				// notification bar.
				if (crm != null) {
					Log.e(TAG, "IGGGCMIntentService:crm Message:" +crm);
				} else {
					Log.e(TAG, "当前的 APP 运行状态:" +DeviceUtil.isAPPRun(context));
					// Show the message in the notification bar unless a custom handler takes it.
					if (IGGNotificationMessageCenter.sharedInstance().getConfig().isCustomHandle(context) == false) {
						Log.e(TAG, "Push Message no Custom Handle");
						messageHandler(context, intent);
					}
				}
			}
		}
		// Reached for every intent past the null checks, including send errors, deleted events and
		// empty bundles.
		IGGGcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * 推送通知栏的消息内容，可以在本方法内做相应的处理
	 * @param context
	 * @param intent
	 */
	protected void messageHandler(Context context, Intent intent) {
		try {
			// Get message content.
			String message = intent.getExtras().getString("msg");
			String messageId = intent.getExtras().getString("m_qid");
			String m_state = IGGGCMPushNotification.getAPPState(context);
			// A null or empty msg, or a launch activity that cannot be found, means no
			// notification is posted.
			if (message != null && !message.equals("")) {
				Class<?> launchActivity = getLaunchActivity(context);
				if (launchActivity != null) {
					generateNotification(context, message, messageId, m_state, launchActivity);
				}

			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送一个状态栏的通知
	 * @param context
	 * @param message
	 * @param messageId
	 * @param messageState
	 * @param launchActivity
	 */
	protected void generateNotification(Context context, String message, String messageId, String messageState, Class<?> launchActivity) {
		int icon = notificationIcon(context);
		String title = notificationTitle(context);
		// Tapping the notification opens the launcher activity with the messageId and messageState
		// extras.
		Intent notificationIntent = new Intent(context, launchActivity);
		Bundle bd = new Bundle();
		// Set Message ID.
		bd.putString("messageId", messageId);
		// Set App Status.
		bd.putString("messageState", messageState);

		notificationIntent.putExtras(bd);
		// CLEAR_TOP with SINGLE_TOP hands the tap to a running instance of the activity at the top
		// of its task rather than stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each message
		// overwrites the extras of the previous one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		IGGGCMPushNotification.onMessage(notificationIntent);

		Notification notification = null;

		int currentapiVersion = 0;
		try {
			currentapiVersion = android.os.Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// API 20 and up use the Builder with the icon decoded as the large icon; older releases
		// call setLatestEventInfo through reflection.
		if (currentapiVersion > android.os.Build.VERSION_CODES.KITKAT) {
			Resources res = this.getResources();
			Bitmap largeBm = BitmapFactory.decodeResource(res, notificationIcon(context));
			notification = new Notification.Builder(context)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(notificationIcon(context))
				.setLargeIcon(largeBm)
				.setContentIntent(contentIntent)
				.build();
		} else {
			// A failed reflective call is only logged, and the notification is then posted with
			// its icon alone.
			notification = new Notification();
			notification.icon = icon;
			try {
				Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				deprecatedMethod.invoke(notification, context, title, message, contentIntent);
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

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 设置Notification.flags属性（比如：FLAG_SHOW_LIGHTS（使用默认闪光灯方式）、FLAG_AUTO_CANCEL或FLAG_ONGOING_EVENT）时，
		// 就需要设置Notification.defaults或Notification.ledARGB、Notification.ledOffMS、Notification.ledOnMS三个字段
		// Set default notification settings.
		notification.defaults = Notification.DEFAULT_LIGHTS;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each notification replace the one shown before.
		notificationManager.notify(0, notification);
	}

	protected Class<?> getLaunchActivity(Context context) throws ClassNotFoundException {
		// Any failure, such as the package having no launch intent, is printed and turned into
		// null, which messageHandler treats as a reason to post no notification.
		try {
			String packageName = context.getApplicationContext().getPackageName();
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			return Class.forName(launchIntent.getComponent().getClassName());
		}catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Get notification title. The method needs to be overriding in subclass.
	 * 
	 * @return Notification title.
	 */
	protected abstract String notificationTitle(Context context);

	/**
	 * Get the notification icon source. The method needs to be overriding in subclass.
	 * 
	 * @return Notification icon.
	 */
	protected abstract int notificationIcon(Context context);
}
