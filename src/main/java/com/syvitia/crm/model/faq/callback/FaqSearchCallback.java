/*
 * Delivers a keyword search result, which may be null, or the exception when the request fails.
 */
package com.syvitia.crm.model.faq.callback;

import com.syvitia.crm.model.faq.bean.FAQKeywordSearchResult;

public interface FaqSearchCallback {

	void onSuccess(FAQKeywordSearchResult faqKeywordSearchResult);

	void onError(Exception exception);
}
