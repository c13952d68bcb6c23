/*
 * Stand-in for Amazon IAP's answer to getPurchaseUpdates (com.amazon.device.iap.model, not
 * served): the receipts not yet fulfilled, and whether more follow.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
	public enum RequestStatus { SUCCESSFUL, NOT_SUPPORTED }

	private final RequestStatus m_status;
	private final UserData m_userData;
	private final List<Receipt> m_receipts;
	private final boolean m_hasMore;

	public PurchaseUpdatesResponse(RequestStatus status, UserData userData,
			List<Receipt> receipts, boolean hasMore) {
		m_status = status;
		m_userData = userData;
		m_receipts = receipts;
		m_hasMore = hasMore;
	}

	public RequestStatus getRequestStatus() {
		return m_status;
	}

	public UserData getUserData() {
		return m_userData;
	}

	public List<Receipt> getReceipts() {
		return m_receipts;
	}

	public boolean hasMore() {
		return m_hasMore;
	}
}
