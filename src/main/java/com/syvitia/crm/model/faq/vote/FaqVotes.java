/*
 * Shared string constants for the two vote values a FAQ answer can receive.
 */
package com.syvitia.crm.model.faq.vote;

public interface FaqVotes {

	/**
	 * 有帮助
	 */
	String USEFUL = "useful";

	/**
	 * 没有帮助
	 */
	String USELESS = "useless";
}
