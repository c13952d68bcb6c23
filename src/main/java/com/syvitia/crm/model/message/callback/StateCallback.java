/*
 * Delivers the State parsed from a ping reply, or the request failure.
 */
package com.syvitia.crm.model.message.callback;

import com.syvitia.crm.model.message.bean.State;

public interface StateCallback {

	void onSuccess(State state);

	void onError(Exception exception);
}
