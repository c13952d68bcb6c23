/*
 * Turns incoming push broadcasts into a status-bar notification. onReceive starts PushService on
 * every broadcast, then stops if HandlerGcm reports notifications disabled. Otherwise, for any
 * message type other than send-error or deleted, it posts a notification whose title is the app
 * name and whose text is the "msg" extra. onReceive stores the context in ctx, and
 * sendNotification reads it from there.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvitia.bzbee.deckheroes_tw.R;

public class GcmBroadcastReceiver extends android.content.BroadcastReceiver {
	static final String TAG = "GcmBroadcastReceiver";
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	Context ctx;
	
	@Override
	public void onReceive(Context context,Intent intent) {
		// The service is started before the notify-enabled check, so it runs even when
		// notifications are switched off.
		Intent intentService = new Intent(context, PushService.class);
		context.startService(intentService);
		if (!HandlerGcm.getInstance().isNotifyEnable()) 
			return;
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// Must be assigned before sendNotification runs, because that method takes its context
		// only from this field.
		ctx=context;
		String messageType = gcm.getMessageType(intent);
		if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
				&& !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) { 
			sendNotification(context.getString(R.string.app_name), intent.getExtras().getString("msg"));
		}
		// Reached for every message type once notifications are enabled, whether or not a
		// notification was shown.
		setResultCode(Activity.RESULT_OK);
	}

	private void sendNotification(String title,String msg) {
        mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
        		new Intent(ctx, MagicCardDeluxe.class), PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
        		new NotificationCompat.Builder(ctx)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(msg))
            .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.FLAG_AUTO_CANCEL);
        Notification notification = mBuilder.build();
		// The flag is OR-ed onto the built notification so that tapping it removes it from the
		// status bar.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed ID 1 means a new message replaces an earlier notification that is still
        // showing, rather than stacking.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
