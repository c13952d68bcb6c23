/*
 * Stand-in for Amazon IAP's purchase receipt (com.amazon.device.iap.model, not served).
 */
package com.amazon.device.iap.model;

public final class Receipt {
	private final String m_receiptId;
	private final String m_sku;

	public Receipt(String receiptId, String sku) {
		m_receiptId = receiptId;
		m_sku = sku;
	}

	public String getReceiptId() {
		return m_receiptId;
	}

	public String getSku() {
		return m_sku;
	}
}
