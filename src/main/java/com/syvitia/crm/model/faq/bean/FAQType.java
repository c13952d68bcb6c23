package com.syvitia.crm.model.faq.bean;

import com.syvitia.crm.common.component.adapter.GeneralListAdapter;

import java.io.Serializable;

/**
 * One FAQ category; the type list shows its name.
 */
public class FAQType extends GeneralListAdapter.TextItem implements Serializable {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getTextContent() {
		// The row text is the name.
		return name;
	}
}
