package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for SponsorPay's publisher API (on no registry): the intent that opens its offer wall,
 * for the app id and user given to SponsorPay.start.
 */
public class SponsorPayPublisher {
	public static final String ACTION_OFFER_WALL = "com.sponsorpay.publisher.OFFER_WALL";

	public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
		Intent intent = new Intent(ACTION_OFFER_WALL);
		intent.putExtra("app_id", com.sponsorpay.SponsorPay.appId);
		intent.putExtra("user_id", com.sponsorpay.SponsorPay.userId);
		intent.putExtra("should_stay_open", shouldStayOpen.booleanValue());
		return intent;
	}
}
