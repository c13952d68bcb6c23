/*
 * Stand-in for Amazon IAP's request id (com.amazon.device.iap.model, not served): a new unique id
 * for each request, as text.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
	private final String m_id = UUID.randomUUID().toString();

	@Override
	public String toString() {
		return m_id;
	}
}
