package com.syvitia.sdk.push;

/**
 * The push service of the SDK: Google Cloud Messaging (Amazon ADM and GeTui are reached through
 * their own classes).
 */
public class IGGPushNotification {

	/**
	 * This returns the GCM singleton, so all callers share its initialize state.
	 */
	public static IIGGPushNotification sharedInstance() {
		return IGGGCMPushNotification.sharedInstance();
	}
}
