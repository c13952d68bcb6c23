// Stand-in for the Play billing helper's purchase (sample code, on no registry): the bought SKU,
// the order as JSON (with the developer payload the app gave) and its signature.
package com.google.payment;

public class Purchase {
	private String sku;
	private String originalJson;
	private String signature;

	/**
	 * The SKU is taken as given, unlike the sample's Purchase, which parses it from the JSON.
	 */
	public Purchase(String sku, String originalJson, String signature) {
		this.sku = sku;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
