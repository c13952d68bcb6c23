// Stand-in for Amazon Device Messaging (not on any registry). It answers as a device without ADM
// does: not supported, no registration id; register and unregister do nothing. A test may give the
// device ADM with a registration id (setRegistrationId).
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {

	public ADM(Context context) {
	}

	private static String s_registrationId = null;

	/** For tests: a device with ADM, registered under this id; null (the default) has no ADM. */
	public static void setRegistrationId(String registrationId) {
		s_registrationId = registrationId;
	}

	public boolean isSupported() {
		return s_registrationId != null;
	}

	public String getRegistrationId() {
		return s_registrationId;
	}

	public void startRegister() {
	}

	public void startUnregister() {
	}
}
