/*
 * Drives purchases through the Amazon PurchasingService and confirms each receipt with a payment
 * server before reporting the outcome to the game. initialize registers for billing requests and
 * hooks up an observer backed by AmazonIapManager. onRequestBilling only records the item id;
 * commitBilling later either resends an unfulfilled receipt that iapManager still holds or starts
 * a new purchase. purchaseAsyncTask marks the receipt FULFILLED, then posts it from a worker
 * thread. The server's code and sn come back through IABHandler, which sets the receipt state,
 * sends a MsgLocBillingResponse and notifies Amazon of fulfillment.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgIds;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocBillingRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocBillingResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocRoleInfo;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.DeviceUtil;
import com.syvitia.bzbee.magiccarddeluxe.utils.NetTool;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HandlerAmazonBilling extends HandlerBilling {
	public static final String TAG = "HandlerAmazonBilling";
	/**
	 * Result codes read from the server response's code field and matched in IABHandler; any other
	 * value takes its default branch.
	 */
	public static final int FULIFFED_RECEIPT = -99;
	public static final int RECEIPT_BLOCK = -97;
	public static final int INVALID_SKU = -7;
	public static final int DATA_VALIDATION_FAILS = -4;
	public static final int IGG_ID_NULL = -3;
	public static final int PURCHASE_TOKEN_NULL = -2;
	public static final int AMAZON_USER_ID_NULL = -1;
	public static final int SUCCESS = 0;
	public static final int PURCHASE_TOKEN_ERR = 1;
	/**
	 * Built eagerly at class load, and the constructor creates IABHandler, whose no-argument
	 * Handler constructor binds to the Looper of the thread that runs it.
	 */
	private static HandlerAmazonBilling s_Instance = new HandlerAmazonBilling();

	
	private MagicCardDeluxe m_Activity = null;
	private IABHandler iabHandler = null;
	private AmazonIapManager iapManager = null;

	public static HandlerAmazonBilling getInstance() {
		return s_Instance;
	}

	public HandlerAmazonBilling() {
		iabHandler = new IABHandler();
	}

	@Override
	public boolean initialize(MagicCardDeluxe activity) {
		// The target method is given by name as a string, so this string has to keep matching
		// onRequestBilling.
		MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_BILLING_REQUEST, this, "onRequestBilling");
		m_Activity = activity;
		// Must follow the m_Activity assignment, since registering the listener reads the
		// activity's application context.
		setupIAPOnCreate();
		return true;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume: call initiateGetUserIdRequest");
	}

	private void setupIAPOnCreate() {
		/*
		 * Create the AmazonIapManager and register an observer backed by it
		 * as the listener of the purchasing service.
		 */
		iapManager = new AmazonIapManager();
		AmazonPurchasingObserver iapObserver = new AmazonPurchasingObserver(
				iapManager);
		Log.i(TAG, "onCreate: registering AppPurchasingObserver");
		PurchasingService.registerListener(m_Activity.getApplicationContext(),
				iapObserver);
	}

	@Override
	public void terminate() {

	}

	@Override
	public void onMsgLocRoleInfo(MsgLocRoleInfo msg) {
		Log.i(TAG, "getAmazonPurchaseUpdates: call initiatePurchaseUpdatesRequest");
		// Passing false asks only for purchase changes since the last request rather than a full
		// reset. getUserData is requested in every case, and both answers come back through the
		// registered observer.
		if (HandlerMisc.isEnvironment(4)) {
			PurchasingService.getPurchaseUpdates(false);
		}
		PurchasingService.getUserData();
	}

	@Override
	public void onRequestBilling(int msg_id, RawDataInputStream data) {
		MsgLocBillingRequest msg = new MsgLocBillingRequest(data);
		Log.d(TAG, "onRequestBilling: itemid (" + msg.itemId + ")");
		// No purchase starts here; m_item_id is kept in the base class for commitBilling to read.
		m_item_id = msg.itemId;
		m_Activity.checkIGGCRMPermission(MagicCardDeluxe.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BILLING);

	}

	@Override
	public void commitBilling() {
		// If iapManager still holds an unfulfilled receipt for this SKU, it is resent to the
		// server instead of buying again. Otherwise a new purchase is opened and its outcome
		// arrives at the observer.
		Receipt receipt = iapManager.getUnfulfillReceipt(m_item_id);
		if (receipt != null) {
			purchaseAsyncTask(receipt, iapManager.getAmazonUserId());
		} else {
			String requestId = PurchasingService.purchase(m_item_id).toString();
			Log.d(TAG, "onRequestBilling: requestId (" + requestId + ")");
		}
	}

	@SuppressLint("HandlerLeak")
	class IABHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			// The code arrives as a string, so a non-numeric value makes Integer.valueOf throw
			// NumberFormatException before the switch runs.
			int code = Integer.valueOf(bundle.getString("code"));
			String receipt_id = bundle.getString("receipt_id");
			HandlerMisc.getInstance().closeWeb();
			// SUCCESS and FULIFFED_RECEIPT both mark the receipt FULFILLED, but only SUCCESS
			// reports status 0. DATA_VALIDATION_FAILS leaves it UNKNOWN, and every other code
			// marks it UNAVAILABLE. For example, code "-97" selects RECEIPT_BLOCK and sends status
			// 1 with "receipt block".
			switch (code) {
			case SUCCESS:
				// finish
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.FULFILLED);
				MsgLocBillingResponse suc = new MsgLocBillingResponse(0, "");
				MsgMgr.getInstance().sendMessage(suc);
				break;
			case PURCHASE_TOKEN_ERR:
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.UNAVAILABLE);
				MsgLocBillingResponse tokenErr = new MsgLocBillingResponse(1, "Failed to parse token");
				MsgMgr.getInstance().sendMessage(tokenErr);
				break;
			case AMAZON_USER_ID_NULL:
				Log.d(TAG,"handleMessage: amazon user id is null");
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.UNAVAILABLE);
				MsgLocBillingResponse userIDNull = new MsgLocBillingResponse(1, "amazon user id is null");
				MsgMgr.getInstance().sendMessage(userIDNull);
				break;
			case PURCHASE_TOKEN_NULL:
				Log.d(TAG,"handleMessage: billing token is null");
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.UNAVAILABLE);
				MsgLocBillingResponse tokenNull = new MsgLocBillingResponse(1, "purchase token is null");
				MsgMgr.getInstance().sendMessage(tokenNull);
				break;
			case IGG_ID_NULL:
				Log.d(TAG,"handleMessage: igg id is null");
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.UNAVAILABLE);
				MsgLocBillingResponse iggIdNull = new MsgLocBillingResponse(1, "igg is null");
				MsgMgr.getInstance().sendMessage(iggIdNull);
				break;
			case DATA_VALIDATION_FAILS:
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.UNKNOWN);
				MsgLocBillingResponse dataIsvalid = new MsgLocBillingResponse(1, "data validation fails");
				MsgMgr.getInstance().sendMessage(dataIsvalid);
				break;
			case INVALID_SKU:
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.UNAVAILABLE);
				MsgLocBillingResponse skuErr = new MsgLocBillingResponse(1, "invalid sku");
				MsgMgr.getInstance().sendMessage(skuErr);
				break;
			case RECEIPT_BLOCK:
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.UNAVAILABLE);
				MsgLocBillingResponse recBlock = new MsgLocBillingResponse(1, "receipt block");
				MsgMgr.getInstance().sendMessage(recBlock);
				break;
				case FULIFFED_RECEIPT:
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.FULFILLED);
				MsgLocBillingResponse recFuliffed = new MsgLocBillingResponse(1, "receipt is fuliffed");
				MsgMgr.getInstance().sendMessage(recFuliffed);
				break;
			default:
				iapManager.setReceipState(receipt_id, AmazonIapManager.PurchaseStatus.UNAVAILABLE);
				MsgLocBillingResponse err = new MsgLocBillingResponse(1, "failed code=" + code);
				MsgMgr.getInstance().sendMessage(err);
				break;

			}
			// receipt_id is the server's sn value, not the local receipt's id, so an empty sn
			// skips the fulfillment notice.
			if (receipt_id.length() > 0) {
				// Every result above is treated as finished
				PurchasingService.notifyFulfillment(receipt_id,
						FulfillmentResult.FULFILLED);
			}
		}
	}

	/**
	 * Posts one receipt to the payment server on its own thread and forwards the parsed answer to
	 * iabHandler.
	 */
	private class PurchaseAsyncTask implements Runnable {
		Receipt receipt = null;
		String amazonUseId = null;
		String clientVer = null;
		String deviceId = null;

		public PurchaseAsyncTask(Receipt rec, String amazonUseId,
				String deviceId, String clientVer) {
			this.receipt = rec;
			this.amazonUseId = amazonUseId;
			this.deviceId = deviceId;
			this.clientVer = clientVer;
		}

		public void run() {
			
			HashMap<String, String> data = new HashMap<String, String>();
			// The SKU is sent twice, as sku and product_id, and the receipt id is sent twice, as
			// receipt_id and purchase_token.
			data.put("sku", receipt.getSku());
			data.put("product_id",receipt.getSku());
			data.put("amazon_user_id", amazonUseId);
			data.put("receipt_id", receipt.getReceiptId());
			data.put("purchase_token", receipt.getReceiptId());
			data.put("u_id", HandlerMisc.getInstance().getCurrentIggId());
			data.put("device_id", deviceId);
			data.put("client_ver", clientVer);
			data.put("v", "2");

			// httpPost blocks until the server answers, so this call must stay off the caller's
			// thread.
			String data_ses = NetTool.httpPost(
					String.format(
							"https://pay.example/amazon_mobile/callback.php?gameid=%s",
							HandlerMisc.getGameId()), data);
			try {
				if ("DefaultTestUser".equals(amazonUseId)) {
				}
				// The reply must be JSON with string fields code and sn. If parsing fails, the
				// exception is only printed, IABHandler never runs and no billing response is
				// sent.
				JSONObject jo = new JSONObject(data_ses);
				String code = jo.getString("code");
				String receipt_id = jo.getString("sn");
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("code", code);
				bundle.putString("receipt_id", receipt_id);
				msg.setData(bundle);
				// State changes and the response message happen on iabHandler's thread, not on
				// this worker.
				iabHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false tells the caller that this handler did not consume the activity result.
		HandlerMisc.getInstance().closeWeb();
		return false;
	}

	public void purchaseAsyncTask(Receipt receipt, String amazonUserId) {
		if (receipt == null) {
			return;
		}
		// The receipt is sent only if iapManager still lists an unfulfilled receipt for its SKU;
		// otherwise the call does nothing.
		if (iapManager.getUnfulfillReceipt(receipt.getSku()) == null) {
			return;
		}
		// The receipt is marked FULFILLED before the server answers, and IABHandler then
		// overwrites that state according to the returned code.
		iapManager.setReceipState(receipt.getReceiptId(),
				AmazonIapManager.PurchaseStatus.FULFILLED);
		// The MAC address is what the server receives as device_id.
		String localMac = DeviceUtil.getLocalMacAddress(m_Activity);
		String clientVer = DeviceUtil.getApkVersionName(m_Activity);

		Runnable task = new PurchaseAsyncTask(receipt, amazonUserId, localMac,
				clientVer);
		new Thread(task).start();

	}

}
