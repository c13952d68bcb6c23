/*
 * Result callback with no data: onSuccess when the work completed, onError with the exception that
 * stopped it.
 */
package com.syvitia.crm.model.appevent.callback;

public interface AppEventCallback {

	void onSuccess();

	void onError(Exception exception);
}
