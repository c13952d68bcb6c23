/*
 * Holds an event name and fields; each with-setter returns this.
 */
package com.mobileapptracker;

import java.util.List;

/** Stand-in for a MobileAppTracker event (on no registry). */
public class MATEvent {
	public final String name;
	public int level;
	public double revenue;
	public String currencyCode;
	public List<MATEventItem> items;

	public MATEvent(String name) {
		this.name = name;
	}

	public MATEvent withLevel(int level) {
		this.level = level;
		return this;
	}

	public MATEvent withEventItems(List<MATEventItem> items) {
		this.items = items;
		return this;
	}

	public MATEvent withRevenue(double revenue) {
		this.revenue = revenue;
		return this;
	}

	public MATEvent withCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
		return this;
	}
}
