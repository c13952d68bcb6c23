/*
 * Delivers a list of FAQ categories, which may be null, or the request failure.
 */
package com.syvitia.crm.model.faq.callback;

import com.syvitia.crm.model.faq.bean.FAQType;

import java.util.ArrayList;

public interface FaqTypeListCallback {

	void onSuccess(ArrayList<FAQType> faqTypeList);

	void onError(Exception exception);
}
