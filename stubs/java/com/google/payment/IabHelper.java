// Stand-in for the Play billing helper IabHelper (sample code, on no registry). Setup succeeds and
// nothing is owned; a purchase flow answers "not paid" (response 6), unless a test has called
// allowPurchase for that SKU, in which case the purchase succeeds and is owned until consumed.
// The inventory query succeeds, unless a test has called failNextInventoryQuery.
// Store prices for composing are not available. Answers come on the main looper, as the store's do.
package com.google.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.payment.bean.IGGGameItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Answer of the store-price query for composing game items. */
	public interface QueryInventoryListener {
		void onQueryInventoryFinished(IGGError error, List<IGGGameItem> items);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private static IabHelper instance;
	private static final Set<String> allowedSkus = new HashSet<String>();
	private static boolean failInventoryQuery;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Purchase> owned = new ArrayList<Purchase>();
	private boolean asyncInProgress;
	private boolean debugLog;
	private int requestCode = -1;
	private int orderCount;

	public static synchronized IabHelper sharedInstance() {
		if (instance == null) {
			instance = new IabHelper();
		}
		return instance;
	}

	/** For tests only: the next purchase flow for this SKU is paid. */
	public static void allowPurchase(String sku) {
		allowedSkus.add(sku);
	}

	/** For tests only: the next inventory query fails, as when the store can't be reached. */
	public static void failNextInventoryQuery() {
		failInventoryQuery = true;
	}

	public void setContext(Context context) {
	}

	public void setSignatureBase64(String base64PublicKey) {
	}

	public void setPaymentType(IGGSDKConstant.PaymentType type) {
		logDebug("payment type " + type);
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/**
	 * Setup always succeeds on the main looper, while the sample IabHelper binds to the Play
	 * billing service and reports failure when that service is missing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	/**
	 * No store activity is started; the answer is posted straight to the listener, unlike the
	 * sample, which waits for the activity result.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		begin("launchPurchaseFlow");
		this.requestCode = requestCode;
		final Purchase purchase = allowedSkus.remove(sku) ? newPurchase(sku, extraData) : null;
		post(new Runnable() {
			@Override
			public void run() {
				if (purchase == null) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid: " + sku), null);
				} else {
					owned.add(purchase);
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				}
			}
		});
	}

	/** @return whether the result belongs to the last purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The sample reads the purchase from data here and calls the purchase listener; this stub
		// ignores resultCode and data and only compares request codes.
		return requestCode == this.requestCode;
	}

	/**
	 * The sample queries the store on a background thread; this stub answers from the purchases
	 * made through this instance that are not yet consumed.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		begin("queryInventory");
		final boolean fail = failInventoryQuery;
		failInventoryQuery = false;
		post(new Runnable() {
			@Override
			public void run() {
				if (fail) {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory."), null);
					return;
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory(owned));
			}
		});
	}

	public void queryInventoryAsync(final ArrayList<IGGGameItem> items, final QueryInventoryListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(IGGError.remoteError(new Exception("store prices not available")), null);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		begin("consume");
		post(new Runnable() {
			@Override
			public void run() {
				boolean wasOwned = owned.remove(purchase);
				listener.onConsumeFinished(purchase, wasOwned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
			}
		});
	}

	/**
	 * Only logs, while the sample unbinds the billing service once the running operation ends.
	 */
	public void disposeWhenFinished() {
		logDebug("disposed");
	}

	private void begin(String operation) throws IabAsyncInProgressException {
		if (asyncInProgress) {
			throw new IabAsyncInProgressException("Can't start " + operation + " because another async operation is in progress.");
		}
		asyncInProgress = true;
	}

	private void post(final Runnable answer) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				asyncInProgress = false;
				answer.run();
			}
		});
	}

	private Purchase newPurchase(String sku, String developerPayload) {
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", "TEST." + (++orderCount));
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("developerPayload", developerPayload);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return new Purchase(sku, json.toString(), "");
	}

	private void logDebug(String message) {
		if (debugLog) {
			Log.d(TAG, message);
		}
	}
}
