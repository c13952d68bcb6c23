// Stand-in for the Play billing helper's inventory (sample code, on no registry): the purchases
// owned and not yet consumed.
package com.google.payment;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
