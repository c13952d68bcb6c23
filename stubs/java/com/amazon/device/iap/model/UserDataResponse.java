/*
 * Stand-in for Amazon IAP's answer to getUserData (com.amazon.device.iap.model, not served).
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {
	public enum RequestStatus { SUCCESSFUL, NOT_SUPPORTED }

	private final RequestStatus m_status;
	private final UserData m_userData;

	public UserDataResponse(RequestStatus status, UserData userData) {
		m_status = status;
		m_userData = userData;
	}

	public RequestStatus getRequestStatus() {
		return m_status;
	}

	public UserData getUserData() {
		return m_userData;
	}
}
