package com.syvitia.crm.model.message.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A ticket with news: its id, its state name ("Resolved", ...) and its confirm state (0 open, 1
 * solved and not yet evaluated, 2 evaluated).
 */
public class Ticket {

	private String id;
	private String state;
	/**
	 * Gson reads this from the JSON key confirm_state, not confirmState.
	 */
	@SerializedName("confirm_state")
	private int confirmState;

	public String getId() {
		return id;
	}

	public String getState() {
		return state;
	}

	public int getConfirmState() {
		return confirmState;
	}
}
