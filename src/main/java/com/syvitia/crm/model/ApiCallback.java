package com.syvitia.crm.model;

/**
 * Answer of one ApiClient or HttpManager request, on a worker thread. The client calls onResponse
 * with the body or onFailure with the transport error; a model overrides either those or
 * onSuccess and onError, which they fall through to.
 */
public abstract class ApiCallback {

	/**
	 * Overriding onResponse without calling super means onSuccess is never called.
	 */
	public void onResponse(String result) {
		onSuccess(result);
	}

	public void onSuccess(String response) {
	}

	/**
	 * The same holds here: overriding without super skips onError.
	 */
	public void onFailure(Exception exception) {
		onError(exception);
	}

	public void onError(Exception e) {
	}
}
