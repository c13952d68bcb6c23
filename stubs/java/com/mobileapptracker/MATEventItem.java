/*
 * Holds an item name and fields; each with-setter returns this.
 */
package com.mobileapptracker;

/** Stand-in for an item of a MobileAppTracker event (on no registry). */
public class MATEventItem {
	public final String name;
	public String attribute1;
	public String attribute2;
	public int quantity;
	public double unitPrice;
	public double revenue;

	public MATEventItem(String name) {
		this.name = name;
	}

	public MATEventItem withAttribute1(String value) {
		attribute1 = value;
		return this;
	}

	public MATEventItem withAttribute2(String value) {
		attribute2 = value;
		return this;
	}

	public MATEventItem withQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}

	public MATEventItem withUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
		return this;
	}

	public MATEventItem withRevenue(double revenue) {
		this.revenue = revenue;
		return this;
	}
}
