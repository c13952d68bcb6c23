package com.syvitia.crm.model.faq.bean;

import java.util.ArrayList;

/**
 * The FAQ entries that match a keyword search.
 */
public class FAQKeywordSearchResult {

	private ArrayList<FAQInfo> questions;

	/**
	 * The field has no default, so this can return null.
	 */
	public ArrayList<FAQInfo> getQuestions() {
		return questions;
	}
}
