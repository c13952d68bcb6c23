package com.sponsorpay;

import android.app.Activity;

/**
 * Stand-in for SponsorPay (Fyber), the offer-wall SDK (on no registry): start keeps the app and
 * user ids and answers the credentials token, which pairs them, as the SDK does.
 */
public class SponsorPay {
	public static String appId;
	public static String userId;

	public static String start(String id, String user, String securityToken, Activity activity) {
		appId = id;
		userId = user;
		return id + "-" + user;
	}
}
