package com.syvitia.bzbee.magiccarddeluxe;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocBillingResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;

/**
 * Listens to the Amazon purchasing service for HandlerAmazonBilling. The Amazon user and the
 * receipts go to the AmazonIapManager; a new purchase goes on to the handler, which has the
 * payment server check it; a purchase that did not happen is answered to the game as a failure.
 * Receipts from the purchase updates are only recorded: commitBilling resends one when its SKU is
 * bought again.
 */
public class AmazonPurchasingObserver implements PurchasingListener {
	public static final String TAG = "AmazonPurchasingObserver";
	private AmazonIapManager m_iapManager = null;

	public AmazonPurchasingObserver(AmazonIapManager iapManager) {
		m_iapManager = iapManager;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		Log.d(TAG, "onUserDataResponse: " + response.getRequestStatus());
		if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
			m_iapManager.setAmazonUserId(response.getUserData().getUserId());
		} else {
			// A purchase answer sets the user again, so a failed lookup here does not block later
			// purchases.
			m_iapManager.setAmazonUserId(null);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		Log.d(TAG, "onPurchaseResponse: " + response.getRequestStatus());
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			Receipt receipt = response.getReceipt();
			// The user is set before the handler runs, so the handler gets the user of this
			// purchase.
			m_iapManager.setAmazonUserId(response.getUserData().getUserId());
			// The receipt is recorded first, so setReceipState accepts the server's answer for it
			// instead of ignoring an unknown id.
			m_iapManager.addReceipt(receipt);
			HandlerAmazonBilling.getInstance().purchaseAsyncTask(receipt, m_iapManager.getAmazonUserId());
			break;
		// The game gets an answer for every purchase that did not succeed, not only for the ones
		// that did.
		case NOT_SUPPORTED:
			MsgMgr.getInstance().sendMessage(new MsgLocBillingResponse(MsgLocBillingResponse.RESULT_UNSUPPORT, "purchase not supported"));
			break;
		// Any other status is reported as a failure, with the status name in the text.
		default:
			MsgMgr.getInstance().sendMessage(new MsgLocBillingResponse(MsgLocBillingResponse.RESULT_FAILED, "purchase " + response.getRequestStatus()));
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.d(TAG, "onPurchaseUpdatesResponse: " + response.getRequestStatus());
		// A failed update changes nothing, not even the user.
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			return;
		}
		m_iapManager.setAmazonUserId(response.getUserData().getUserId());
		// addReceipt keeps known states, so a receipt that was already sent does not become PAID
		// again.
		for (Receipt receipt : response.getReceipts()) {
			m_iapManager.addReceipt(receipt);
		}
		// Updates come in pages. Passing false asks for the next page instead of starting over
		// from the first.
		if (response.hasMore()) {
			PurchasingService.getPurchaseUpdates(false);
		}
	}
}
