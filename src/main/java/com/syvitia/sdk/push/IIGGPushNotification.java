package com.syvitia.sdk.push;

/**
 * A push service (GCM, Amazon ADM, GeTui) that registers the device for a player's messages.
 */
public interface IIGGPushNotification {

	/**
	 * Registers the device for the player's push messages.
	 * @param iggid the player's IGG id
	 * @return this
	 */
	IIGGPushNotification initialize(String iggid);

	/** Removes the device's registration. */
	void uninitialize();

	/**
	 * IGGGCMPushNotification and IGGGeTuiPushNotification do nothing here, so any registration is
	 * kept.
	 */
	void onDestroy();

	/** @return whether this push service can be used on the device. */
	boolean isSupported();
}
