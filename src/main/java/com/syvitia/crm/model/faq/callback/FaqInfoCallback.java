/*
 * Delivers one parsed FAQ question, or the exception that stopped the request.
 */
package com.syvitia.crm.model.faq.callback;

import com.syvitia.crm.model.faq.bean.FAQInfo;

public interface FaqInfoCallback {

	void onSuccess(FAQInfo faqInfo);

	void onError(Exception exception);
}
