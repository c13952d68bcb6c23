/*
 * Posts a system notification for each incoming push message, as the hook the push intent service
 * superclass calls, using the app name as title and a fixed drawable as icon. generateNotification
 * builds an intent to the given activity carrying the message id and state, hands it to the push
 * SDK, then builds the notification in one of two ways depending on the API level. The
 * notification id comes from the message id, so a repeated message id replaces its earlier
 * notification.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.syvitia.bzbee.deckheroes_tw.R;
import com.syvitia.sdk.push.IGGGCMIntentService;
import com.syvitia.sdk.push.IGGGCMPushNotification;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IGGGCMService extends IGGGCMIntentService{
	public IGGGCMService(){
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected String notificationTitle(Context context) {
		return context.getString(R.string.app_name);
	}

	@Override
	protected void generateNotification(Context context, String message,String messageId, String messageState, Class<?> activityClass) {

		int icon = notificationIcon(context);
		String title = notificationTitle(context);
		
		// The extras let the opened activity find out which message was tapped; CLEAR_TOP with
		// SINGLE_TOP reuses a running instance of the activity instead of stacking a new one.
		Intent notificationIntent = new Intent(context, activityClass);
		Bundle bundle = new Bundle();
		bundle.putString("messageId", messageId);
		bundle.putString("messageState", messageState);
		notificationIntent.putExtras(bundle);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The message id as request code gives each message its own PendingIntent, so
		// FLAG_UPDATE_CURRENT only refreshes the extras of the same message.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, messageId.hashCode(),
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		IGGGCMPushNotification.onMessage(notificationIntent);
		
		int androidSDK = 0;
		Notification notification = null;
		try{
			androidSDK = Build.VERSION.SDK_INT;
		} catch (NumberFormatException  e) {
			e.printStackTrace();
		}
		// API 20 and up use Notification.Builder; API 19 and below fill a bare Notification
		// through reflection, because setLatestEventInfo is not part of newer SDKs.
		if (androidSDK > Build.VERSION_CODES.KITKAT) {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), notificationIcon(context));
			notification = new Notification.Builder(context)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(title)
			.setContentText(message)
			.setSmallIcon(notificationIcon(context))
			.setLargeIcon(bm)
			.setContentIntent(pendingIntent)
			.build();
		}else{
			notification = new Notification();  
			notification.icon = icon; 
			try {
				// 若SDK小于等于19，使用反射方式填充通知属性 
				Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				// If the reflective call fails, the error is only logged and the notification is
				// still posted with just its icon set.
				deprecatedMethod.invoke(notification, context, title, message, pendingIntent); 
			} catch (NoSuchMethodException e1) {   
				Log.w("GCMIntentService", "Method not found", e1); 
			} catch (IllegalAccessException e1) {
				Log.w("GCMIntentService", "Method not found", e1); 
			} catch (IllegalArgumentException e1) {
				Log.w("GCMIntentService", "Method not found", e1);  
			} catch (InvocationTargetException e1) {  
				Log.w("GCMIntentService", "Method not found", e1);  
			}
		}
		

		// Auto-cancel removes the notification once it is tapped, and the defaults add lights
		// only, with no sound or vibration.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_LIGHTS;

		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.e("onHandleIntent", "messageId=>"+messageId);
		// The notification id is the integer after the first colon, so "abc:42" gives 42. A
		// message id with no colon, or with no integer after it, throws here and nothing is
		// posted.
		notificationManager.notify(Integer.parseInt(messageId.split(":")[1]), notification); 
	}

	@Override
	protected int notificationIcon(Context context){
		return com.syvitia.sdk.R.drawable.ic_stat_gcm;
	}
}
