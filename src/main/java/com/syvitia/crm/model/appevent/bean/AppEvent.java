package com.syvitia.crm.model.appevent.bean;

/**
 * One in-app event of the CRM pages: its name and when it happened, in seconds.
 */
public class AppEvent {

	private String event;
	private long time;

	public AppEvent(String event) {
		this.event = event;
		// Whole seconds, truncated: 1234567 ms gives 1234.
		this.time = System.currentTimeMillis() / 1000;
	}
}
