/*
 * Stand-in for the T store in-app payment plugin (com.skplanet.dodo, on no registry). The store is
 * not on the device, so a payment request answers onError, unless a test's own call
 * (allowPurchase) paid for the product: then it answers a paid receipt ("0000" with receipt,
 * txid and the product). The command "change_product_properties" consumes products paid this way
 * and answers an error for any other. Answers reach the callback on the main thread.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {
	public interface RequestCallback {
		void onResponse(IapResponse data);

		void onError(String reqId, String errorCode, String errorMessage);
	}

	private static final Set<String> s_paid = new HashSet<String>();
	private static final Set<String> s_unconsumed = new HashSet<String>();

	/** Test hook: the next payment request for this product is paid. */
	public static synchronized void allowPurchase(String productId) {
		s_paid.add(productId);
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		return new IapPlugin();
	}

	public Bundle sendPaymentRequest(String appId, String productId, String productName, String tid,
			String bpInfo, final RequestCallback callback) {
		final String reqId = UUID.randomUUID().toString();
		boolean paid;
		synchronized (IapPlugin.class) {
			paid = s_paid.remove(productId);
			if (paid) s_unconsumed.add(productId);
		}
		if (!paid) {
			post(new Runnable() { public void run() { callback.onError(reqId, "NOT_AVAILABLE", "store not available"); } });
		} else {
			try {
				JSONObject result = new JSONObject().put("code", "0000").put("message", "")
						.put("txid", "TX" + reqId).put("receipt", UUID.randomUUID().toString())
						.put("product", new JSONArray().put(new JSONObject().put("id", productId)));
				answer(new JSONObject().put("method", "purchase").put("result", result), callback);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return requestBundle(reqId);
	}

	public Bundle sendCommandRequest(String request, final RequestCallback callback) {
		final String reqId = UUID.randomUUID().toString();
		try {
			JSONObject command = new JSONObject(request);
			String method = command.getString("method");
			JSONArray products = command.getJSONObject("param").getJSONArray("product_id");
			boolean consumed = "change_product_properties".equals(method);
			synchronized (IapPlugin.class) {
				for (int i = 0; consumed && i < products.length(); i++) {
					consumed = s_unconsumed.contains(products.getString(i));
				}
				for (int i = 0; consumed && i < products.length(); i++) {
					s_unconsumed.remove(products.getString(i));
				}
			}
			JSONObject result = consumed ? new JSONObject().put("code", "0000").put("message", "")
					: new JSONObject().put("code", "NOT_PURCHASED").put("message", "no such purchase to change");
			answer(new JSONObject().put("method", method).put("result", result), callback);
		} catch (JSONException e) {
			post(new Runnable() { public void run() { callback.onError(reqId, "BAD_REQUEST", "malformed command"); } });
		}
		return requestBundle(reqId);
	}

	public void exit() {
	}

	private static Bundle requestBundle(String reqId) {
		Bundle req = new Bundle();
		req.putString("req.id", reqId);
		return req;
	}

	private static void answer(JSONObject content, final RequestCallback callback) {
		final IapResponse response = new IapResponse(content.toString());
		post(new Runnable() { public void run() { callback.onResponse(response); } });
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
