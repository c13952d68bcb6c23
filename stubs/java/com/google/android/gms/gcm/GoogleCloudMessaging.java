// Stand-in for Google Cloud Messaging (play-services-gcm, not served). It answers as a device
// without Google Play services does: register fails with SERVICE_NOT_AVAILABLE, unless a test gave
// the device a registration id (setRegistrationId), as Google's servers would.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** The intent's "message_type" extra; a message when it has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	private static String s_registrationId = null;

	/** For tests: the id register gives from now on; null (the default) makes it fail. */
	public static void setRegistrationId(String registrationId) {
		s_registrationId = registrationId;
	}

	public String register(String... senderIds) throws IOException {
		if (s_registrationId == null) {
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
		}
		return s_registrationId;
	}
}
