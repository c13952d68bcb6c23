package com.syvitia.crm.model.message.bean;

/**
 * A CRM push payload: the message code (101 to 200 for support) and the id of the listener it is
 * for.
 */
public class Message {

	private int code;
	private int id;

	public int getCode() {
		return code;
	}

	/**
	 * Compared with a listener's id to pick who handles the push.
	 */
	public int getId() {
		return id;
	}
}
