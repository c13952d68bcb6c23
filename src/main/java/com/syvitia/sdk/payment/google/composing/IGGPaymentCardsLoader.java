/*
 * Fetches the payment card list for one user id and app key through IGGPaymentService and turns
 * the JSON reply into a Result. A transport error from the service is passed on as it is.
 * Otherwise the reply's "error.code" field is checked, and on code 0 the "data" object is parsed
 * into purchase-limit bit flags and a list of IGGGameItem. Every failure, parse exceptions
 * included, reaches the listener with a null Result.
 */
package com.syvitia.sdk.payment.google.composing;

import android.support.annotation.NonNull;
import android.util.Log;

import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.service.IGGPaymentService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付卡片的加载器。
 */
public class IGGPaymentCardsLoader {

	private static final String TAG = "PaymentCardsLoader";

	/**
	 * 回调当支付卡片加载之后。
	 */
	public static interface IGGPaymentCardsLoadedListener {

		/**
		 * 当支付卡片加载之后的回调。
		 * 
		 * @param error error
		 * @param result an instance of {@link Result}.
		 */
		void onPaymentCardsLoaded(IGGError error, Result result);

	}

	/**
	 * Dividing line for server error codes: codes below it count as business errors, codes from it
	 * upward as remote errors.
	 */
	private static final int BUSINESS_ERROR_LIMIT = 100;

	private String IGGId, appKey;

	/**
	 * 创建一个帮助器实例。
	 * 
	 * @param IGGId 用户ID
	 * @param appKey appKey
	 */
	public IGGPaymentCardsLoader(String IGGId, String appKey) {
		this.IGGId = IGGId;
		this.appKey = appKey;
	}

	/**
	 * 加载卡片。
	 * 
	 * @param listener 回调当支付卡片加载之后。
	 */
	public void loadItems(final IGGPaymentCardsLoadedListener listener) {
		IGGPaymentService service = new IGGPaymentService();
		service.loadItems(IGGId, appKey, new IGGPaymentService.PaymentItemsListener() {
			@Override
			public void onPaymentItemsLoadFinished(IGGError error, String response) {
				if (error.isOccurred()) {
					listener.onPaymentCardsLoaded(error, null);
				} else {
					try {
						JSONObject jRoot = new JSONObject(response);
						JSONObject jErr = jRoot.getJSONObject("error");
						int errorCode = jErr.getInt("code");
						if (errorCode != 0) {
							// Example: code 42 becomes businessError(null, 42), while code 500
							// becomes remoteError(null, 500); either way the listener gets no
							// Result.
							IGGError serverError = (errorCode < BUSINESS_ERROR_LIMIT ? IGGError.businessError(null, errorCode) : IGGError.remoteError(null, errorCode));
							listener.onPaymentCardsLoaded(serverError, null);
						} else {
							JSONObject jData = jRoot.getJSONObject("data");
							// Both parsers throw JSONException on a missing or mistyped key, so
							// one bad field fails the whole load through the catch below.
							int purchaseLimit = parsePurchaseLimit(jData);
				 			ArrayList<IGGGameItem> items = parseItems(jData);
				 			listener.onPaymentCardsLoaded(error, new Result(items, purchaseLimit));
						}
					} catch (Exception e) {
						// Any exception from parsing, including from IGGGameItem.createFromJSON,
						// is reported as a remote error that wraps it.
						e.printStackTrace();
						listener.onPaymentCardsLoaded(IGGError.remoteError(e), null);
					}
				}
			}
		});
	}

	@NonNull
	private ArrayList<IGGGameItem> parseItems(JSONObject jData) throws JSONException {
		// "card_data" holds the card array encoded as a string rather than a nested array, so it
		// is read with getString and parsed a second time.
		String cardDataStr = jData.getString("card_data");
		JSONArray cardsArray = new JSONArray(cardDataStr);

		ArrayList<IGGGameItem> items = new ArrayList<>();
		for (int i=0;i<cardsArray.length();i++){
			JSONObject card = cardsArray.getJSONObject(i);
			IGGGameItem item = IGGGameItem.createFromJSON(card);
			items.add(item);
		}
		return items;
	}

	private int parsePurchaseLimit(JSONObject jData) throws JSONException {
		
		// Bit 0 marks the user limit and bit 1 the device limit, so both flags true gives 1 | 2 =
		// 3, and both false leaves 0.
		int purchaseLimit = 0;
		boolean ifUserLimit = jData.getBoolean("user_limit");
		if(ifUserLimit)
			purchaseLimit |= 1;
		Log.i(TAG, "user_limit=>"+ifUserLimit);
		boolean ifDeviceLimit = jData.getBoolean("device_limit");
		if(ifDeviceLimit)
			purchaseLimit |= (1<<1);
		
		Log.i(TAG, "ifDeviceLimit=>"+ifDeviceLimit);
		
		return purchaseLimit;
	}

	/**
	 * 一个容器类用来存储加载的支付卡片和当前购买限制的值 <br>。
	 */
	public class Result {
		
		public Result(ArrayList<IGGGameItem> items, int purchaseLimit) {
			super();
			this.items = items;
			this.purchaseLimit = purchaseLimit;
		}
		private ArrayList<IGGGameItem> items;

		/**
		 * Gets the loaded {@link IGGGameItem}.
		 */
		public ArrayList<IGGGameItem> getIGGGameItems() {
			return items;
		}

		/**
		 * Sets {@link IGGGameItem} to the {@link Result}.
		 */
		public void setIGGGameItems(ArrayList<IGGGameItem> items) {
			this.items = items;
		}

		private int purchaseLimit;

		/**
		 * Gets the current purchase limit.
		 */
		public int getPurchaseLimit() {
			return purchaseLimit;
		}

		/**
		 * Sets purchase limit to the {@link Result}.
		 * 
		 *  purchase limit value:<br>
			0-> 没限制<br>
			1-> 帐号限制购买<br>
			2-> 设备限制购买<br>
			3-> 帐号和设备都限制购买<br>
		 */
		public void setPurchaseLimit(int purchaseLimit) {
			this.purchaseLimit = purchaseLimit;
		}
	}

}
