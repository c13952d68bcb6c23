package com.syvitia.bzbee.magiccarddeluxe;

import android.util.Log;

import com.amazon.device.iap.model.Receipt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the Amazon user and the state of each Amazon receipt for HandlerAmazonBilling. A receipt
 * the store reports is PAID (not yet fulfilled) until the handler sends it to the payment server;
 * the server's answer then makes it FULFILLED, UNAVAILABLE or UNKNOWN.
 */
public class AmazonIapManager {
	/**
	 * Log tag for this class's debug lines.
	 */
	public static final String TAG = "AmazonIapManager";

	public enum PurchaseStatus {
		PAID, FULFILLED, UNAVAILABLE, UNKNOWN
	}

	/**
	 * Null until the store answers a user-data request or a purchase; a failed user-data answer
	 * puts it back to null.
	 */
	private String m_amazonUserId = null;
	/**
	 * Insertion-ordered, so getUnfulfillReceipt returns the receipt recorded first. A HashMap
	 * would return any one of them.
	 */
	private Map<String, Receipt> m_receipts = new LinkedHashMap<String, Receipt>();
	/**
	 * Has an entry for every id in m_receipts, so the state lookup on a recorded receipt never
	 * yields null.
	 */
	private Map<String, PurchaseStatus> m_states = new HashMap<String, PurchaseStatus>();

	public String getAmazonUserId() {
		return m_amazonUserId;
	}

	public void setAmazonUserId(String userId) {
		m_amazonUserId = userId;
	}

	/**
	 * Records a receipt the store reported as PAID; a receipt already known keeps its state, so
	 * one reported again after being sent is not sent twice.
	 */
	public void addReceipt(Receipt receipt) {
		if (!m_receipts.containsKey(receipt.getReceiptId())) {
			m_receipts.put(receipt.getReceiptId(), receipt);
			m_states.put(receipt.getReceiptId(), PurchaseStatus.PAID);
		}
	}

	/**
	 * The oldest PAID receipt for this SKU, or null when every receipt for it has been sent.
	 */
	public Receipt getUnfulfillReceipt(String sku) {
		for (Receipt receipt : m_receipts.values()) {
			// A receipt is a match only when it has this SKU and its state is still PAID.
			if (receipt.getSku().equals(sku) && m_states.get(receipt.getReceiptId()) == PurchaseStatus.PAID) {
				return receipt;
			}
		}
		return null;
	}

	/**
	 * Ids this manager never recorded (the server may answer an empty one) are ignored.
	 */
	public void setReceipState(String receiptId, PurchaseStatus status) {
		if (m_receipts.containsKey(receiptId)) {
			m_states.put(receiptId, status);
		} else {
			Log.d(TAG, "setReceipState: unknown receipt (" + receiptId + ")");
		}
	}
}
