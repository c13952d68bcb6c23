/*
 * Stand-in for Amazon IAP's fulfillment result (com.amazon.device.iap.model, not served).
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED
}
