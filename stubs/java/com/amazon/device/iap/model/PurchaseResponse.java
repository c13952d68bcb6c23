/*
 * Stand-in for Amazon IAP's answer to purchase (com.amazon.device.iap.model, not served).
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
	/**
	 * Amazon's RequestStatus also has INVALID_SKU and ALREADY_PURCHASED; this stub lacks them.
	 */
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestStatus m_status;
	private final UserData m_userData;
	private final Receipt m_receipt;

	public PurchaseResponse(RequestStatus status, UserData userData, Receipt receipt) {
		m_status = status;
		m_userData = userData;
		m_receipt = receipt;
	}

	public RequestStatus getRequestStatus() {
		return m_status;
	}

	public UserData getUserData() {
		return m_userData;
	}

	public Receipt getReceipt() {
		return m_receipt;
	}
}
