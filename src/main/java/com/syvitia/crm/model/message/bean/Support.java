package com.syvitia.crm.model.message.bean;

import java.util.ArrayList;

/**
 * The player's tickets that have news from support.
 */
public class Support {

	private ArrayList<Ticket> tickets;

	/**
	 * No default value; null when absent, so check before iterating.
	 */
	public ArrayList<Ticket> getTickets() {
		return tickets;
	}
}
