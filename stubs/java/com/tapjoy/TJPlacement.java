package com.tapjoy;

/**
 * Stand-in for a Tapjoy placement such as the offer wall (Tapjoy's SDK is not served): with no
 * Tapjoy server to ask, a content request fails and there is never content to show.
 */
public class TJPlacement {
	private final String m_name;
	private final TJPlacementListener m_listener;
	public int requests = 0;

	TJPlacement(String name, TJPlacementListener listener) {
		m_name = name;
		m_listener = listener;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Fails at once, unlike Tapjoy, which asks its servers.
	 */
	public void requestContent() {
		requests++;
		if (m_listener != null) {
			m_listener.onRequestFailure(this, new TJError(-1, "Tapjoy not connected"));
		}
	}

	public boolean isContentAvailable() {
		return false;
	}

	public void showContent() {
	}
}
