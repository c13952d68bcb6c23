package com.syvitia.sdk.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives GCM intents and hands each to the app's IGGGCMIntentService subclass (the one declared
 * in its manifest), holding a wake lock until the service calls completeWakefulIntent.
 */
public class IGGGcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "IGGGcmBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The service is looked up in the manifest rather than named here, so each app
			// declares its own IGGGCMIntentService subclass.
			ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			// The first matching service is used. services is null when the app declares none.
			for (ServiceInfo service : services != null ? services : new ServiceInfo[0]) {
				if (IGGGCMIntentService.class.isAssignableFrom(Class.forName(service.name))) {
					startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), service.name)));
					// RESULT_OK is set only when a service was started; otherwise the intent is
					// only logged.
					setResultCode(Activity.RESULT_OK);
					return;
				}
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			Log.e(TAG, "no GCM intent service", e);
		}
		Log.e(TAG, "no IGGGCMIntentService declared");
	}
}
