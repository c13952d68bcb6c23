package com.syvitia.sdk.payment.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards billing results to the helper. Subclasses must set iggPayment before any activity
 * result comes in.
 */
public class IGGPaymentActivityBase extends Activity {

	protected IGGPayment iggPayment;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before setup succeeds, results go straight to the default handling.
		if (iggPayment.isAvailable()){
			// Pass on the activity result to the helper for handling
			if (!iggPayment.getIABHelper().handleActivityResult(requestCode, resultCode, data)) {
	            // not handled, so handle it ourselves (here's where you'd
	            // perform any handling of activity results not related to in-app
	            // billing...
	            super.onActivityResult(requestCode, resultCode, data);
	        }
		}else{
			Log.d("onActivityResult", "onActivityResult");
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
