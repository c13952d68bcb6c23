package com.tapjoy;

/** Stand-in for Tapjoy's connect callback (Tapjoy's SDK is not served). */
public interface TJConnectListener {
	void onConnectSuccess();
	void onConnectFailure();
}
