/*
 * Stand-in for Amazon IAP's user data (com.amazon.device.iap.model, not served): the Amazon
 * account that is signed in.
 */
package com.amazon.device.iap.model;

public final class UserData {
	private final String m_userId;

	public UserData(String userId) {
		m_userId = userId;
	}

	public String getUserId() {
		return m_userId;
	}
}
