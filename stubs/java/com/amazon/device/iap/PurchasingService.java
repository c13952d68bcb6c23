/*
 * Stand-in for the Amazon Appstore In-App Purchasing service (com.amazon.device.iap, not served).
 * No Amazon account is signed in and nothing is paid: user data and purchase updates answer
 * NOT_SUPPORTED, a purchase NOT_SUPPORTED or FAILED. Only a test's own calls sign an account in
 * (signIn) and pay for a SKU's next purchase (allowPurchase). A paid receipt stays in the
 * purchase updates until notifyFulfillment. Answers reach the registered listener on the main thread.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
	private static PurchasingListener s_listener;
	private static UserData s_user;
	private static final Set<String> s_paid = new HashSet<String>();
	private static final Map<String, Receipt> s_unfulfilled = new LinkedHashMap<String, Receipt>();

	private PurchasingService() {}

	/** Test hook: signs this Amazon account in (null signs out and forgets every payment). */
	public static synchronized void signIn(String userId) {
		s_user = userId == null ? null : new UserData(userId);
		if (userId == null) {
			s_paid.clear();
			s_unfulfilled.clear();
		}
	}

	/** Test hook: the signed-in account pays for the next purchase of this SKU. */
	public static synchronized void allowPurchase(String sku) {
		s_paid.add(sku);
	}

	public static synchronized void registerListener(Context context, PurchasingListener listener) {
		s_listener = listener;
	}

	public static synchronized RequestId getUserData() {
		RequestId id = new RequestId();
		final UserDataResponse response = new UserDataResponse(s_user == null
				? UserDataResponse.RequestStatus.NOT_SUPPORTED : UserDataResponse.RequestStatus.SUCCESSFUL, s_user);
		final PurchasingListener listener = s_listener;
		post(listener, new Runnable() { public void run() { listener.onUserDataResponse(response); } });
		return id;
	}

	public static synchronized RequestId purchase(String sku) {
		RequestId id = new RequestId();
		PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.NOT_SUPPORTED;
		Receipt receipt = null;
		if (s_user != null) {
			status = PurchaseResponse.RequestStatus.FAILED;
			if (s_paid.remove(sku)) {
				receipt = new Receipt(UUID.randomUUID().toString(), sku);
				s_unfulfilled.put(receipt.getReceiptId(), receipt);
				status = PurchaseResponse.RequestStatus.SUCCESSFUL;
			}
		}
		final PurchaseResponse response = new PurchaseResponse(status, s_user, receipt);
		final PurchasingListener listener = s_listener;
		post(listener, new Runnable() { public void run() { listener.onPurchaseResponse(response); } });
		return id;
	}

	/** Answers every receipt not yet fulfilled, all in one answer. */
	public static synchronized RequestId getPurchaseUpdates(boolean reset) {
		RequestId id = new RequestId();
		// reset is ignored and hasMore is always false here; Amazon may split receipts over
		// several answers, with hasMore asking for another call.
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(s_user == null
				? PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED : PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				s_user, new ArrayList<Receipt>(s_unfulfilled.values()), false);
		final PurchasingListener listener = s_listener;
		post(listener, new Runnable() { public void run() { listener.onPurchaseUpdatesResponse(response); } });
		return id;
	}

	public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
		s_unfulfilled.remove(receiptId);
	}

	/** With no listener registered, an answer has nobody to reach. */
	private static void post(PurchasingListener listener, Runnable answer) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(answer);
		}
	}
}
