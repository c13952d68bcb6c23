// Stand-in for Amazon Device Messaging (not on any registry). It answers as a device without ADM
// does: not supported, no registration id; register and unregister do nothing.
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {

	public ADM(Context context) {
	}

	public boolean isSupported() {
		return false;
	}

	public String getRegistrationId() {
		return null;
	}

	public void startRegister() {
	}

	public void startUnregister() {
	}
}
