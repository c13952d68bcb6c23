package com.syvitia.crm.model.faq.bean;

import com.syvitia.crm.common.component.adapter.GeneralListAdapter;

import java.io.Serializable;

/**
 * One FAQ entry; the lists show its title, the content page its HTML content.
 */
public class FAQInfo extends GeneralListAdapter.TextItem implements Serializable {

	private int id;
	private String title;
	private String content;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The row text is the title; content never shows in the lists.
	 */
	@Override
	public String getTextContent() {
		return title;
	}
}
