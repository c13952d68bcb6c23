/*
 * Delivers the list of strings parsed from a reply, or the request failure.
 */
package com.syvitia.crm.model.faq.callback;

import java.util.ArrayList;

public interface StringListCallback {

	void onSuccess(ArrayList<String> statusList);

	void onError(Exception exception);
}
