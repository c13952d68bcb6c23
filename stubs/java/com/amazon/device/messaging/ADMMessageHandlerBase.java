// Stand-in for Amazon Device Messaging's handler service (not on any registry). Without ADM no
// registration callback ever comes; an intent delivered to the service is handed to onMessage.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	public ADMMessageHandlerBase(String className) {
		super(className);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			onMessage(intent);
		}
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);
}
