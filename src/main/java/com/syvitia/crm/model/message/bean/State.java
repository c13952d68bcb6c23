package com.syvitia.crm.model.message.bean;

/**
 * Answer of the ping: what is new for the player on the support side.
 */
public class State {

	private Support support;

	/**
	 * Null when the answer has no support part; check before reading tickets.
	 */
	public Support getSupport() {
		return support;
	}
}
