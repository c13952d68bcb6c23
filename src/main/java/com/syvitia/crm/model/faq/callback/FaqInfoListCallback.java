/*
 * Delivers a list of FAQ questions, which may be null, or the request failure.
 */
package com.syvitia.crm.model.faq.callback;

import com.syvitia.crm.model.faq.bean.FAQInfo;

import java.util.ArrayList;

public interface FaqInfoListCallback {

	void onSuccess(ArrayList<FAQInfo> faqInfoList);

	void onError(Exception exception);
}
