package com.syvitia.crm.common.http;

/**
 * Outcome of one HttpRequester call, reported on its worker thread: the body, or the failure.
 */
public interface RequestCallback {
	/**
	 * The whole body as bytes; decoding is up to the callee.
	 */
	void onSuccess(byte[] response);
	void onFailure(Exception exception);
}
