package com.syvitia.sdk;

/**
 * A named event posted through IGGNotificationCenter, with the object that posted it.
 */
public class IGGNotification {
	private String name;
	private Object sender;

	public IGGNotification(String name, Object sender) {
		this.name = name;
		this.sender = sender;
	}

	public String getName() {
		return name;
	}

	public Object getSender() {
		return sender;
	}
}
