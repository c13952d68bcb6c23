/*
 * Drives Google Play in-app billing through IabHelper and passes every purchase to
 * IGGPaymentGateway before consuming it. The constructor starts setup asynchronously. When setup
 * succeeds, the inventory query collects unconsumed purchases, tags each SKU as PREVIOUS_PURCHASE
 * and submits the first one. Each gateway answer triggers a consume, and a successful consume
 * submits the next owned purchase, so the purchases drain one at a time. pay either resubmits an
 * owned purchase with the same SKU or launches a new purchase flow. The shared isLocked flag keeps
 * operations from overlapping: pay refuses while it is set.
 */
package com.syvitia.sdk.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.payment.IabHelper;
import com.google.payment.IabResult;
import com.google.payment.Inventory;
import com.google.payment.Purchase;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGPaymentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGGPayment implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener,
		IGGPaymentGateway.SubmittalFinishedListener
{
	/**
	 * onIGGPurchasePreparingFinished reports the outcome of the setup and inventory stage; the
	 * other three methods report each purchase or resubmission.
	 */
	public interface IGGPurchaseListener
	{
		void onIGGPurchasePreparingFinished(boolean success, String errorMsg);
		void onIGGPurchaseCanceled(Purchase purchase, PurchaseState state);
		void onIGGPurchaseFailed(IGGPurchaseFailureType type, Purchase purchase, PurchaseState state, String errorMsg);
		void onIGGPurchaseFinished(Purchase purchase, PurchaseState state);
	}

	public enum IGGPurchaseFailureType
	{
		IAB_SETUP, // initiate IAB failed
		IAB_PURCHASE, // Google in app billing failed
		IGG_GATEWAY, // IGG gateway failed, response not accepted
		IGG_GATEWAY_RESUBMIT // IGG gateway resubmit failed, response not accepted
	}

	/**
	 * Kept per SKU in mapPurchaseState and passed to the listener, so the caller can tell a fresh
	 * buy from a recovered one.
	 */
	public enum PurchaseState
	{
		PREVIOUS_PURCHASE, // a purchase history record
		CURRENT_PURCHASE, // the current purchase
		PREVIOUS_PURCHASE_RESUBMIT // previous purchase is not submitted to IGG
									// gateway successfully after GP purchase
	}

	public interface PaymentItemsListener
	{
		void onPaymentItemsLoadFinished(IGGError error, List<IGGGameItem> items);
	}

	static final String TAG = "IGGPayment";

	/**
	 * Request code passed to launchPurchaseFlow along with the serialized payload.
	 */
	static final int PURCHASE_QUEST_CODE = 53714;

	static final int PURCHASE_START_CONSUME = 53715;

	static final int PURCHASE_DONE_UPDATE_UI = 53716;

	static final int SHOW_MSG_TOAST = 53717;

	static final int SHOW_WAITING_BOX = 53718;

	static final int START_POST_THREAD = 53719;

	public static final int SHOW_DILIVER_GOOGS_WAITING = 53710;

	private String gameId = null;

	private String iggId = null;

	private IabHelper helper = null;

	/**
	 * Set only when IAB setup succeeds; pay returns false until then.
	 */
	private boolean isAvailable = false;

	/**
	 * Unconsumed purchases. Index 0 is the next one to submit, and new purchases are inserted at
	 * the front.
	 */
	private List<Purchase> ownedPurchase = null;

	private IABHandler hander = null;

	private Activity activity = null;

	/**
	 * Set while a setup, purchase, submission or consume is in flight. Each terminal branch clears
	 * it, or hands it on to the next submission.
	 */
	private boolean isLocked = false;

	private IGGPurchaseListener purchaseListener;

	/**
	 * Keyed by SKU, so two owned purchases of the same SKU share one state entry.
	 */
	private Map<String, PurchaseState> mapPurchaseState = null;

	/**
	 * Receives the toast and waiting-box requests but only logs them. It uses the looper of the
	 * thread that built this object.
	 */
	private class IABHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			String tag = "IABHandler";
			super.handleMessage(msg);
			Log.d(tag, "in handleMessage");
			switch (msg.what)
			{
			case SHOW_MSG_TOAST:
			{
				Log.d(tag, "PURCHASE_DONE_UPDATE_UI");

				break;
			}
			case SHOW_WAITING_BOX:
			{
				Log.d(tag, "SHOW_WAITING_BOX");
				switch (msg.arg1)
				{
				case 0:
					Log.i(tag, "hide");
					break;
				case 1:
					Log.i(tag, "show");
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
			Log.d(tag, "out handleMessage");
		}
	}

	/**
	 * Setup completes later in onIabSetupFinished. Until then isAvailable is false, and pay
	 * returns false.
	 */
	public IGGPayment(Activity activity, String gameId, String iggId, IGGPurchaseListener listener)
	{
		this.gameId = gameId;
		this.iggId = iggId;
		Log.d(TAG, "in initPayHelper");
		this.activity = activity;
		hander = new IABHandler();
		ownedPurchase = new ArrayList<Purchase>();
		mapPurchaseState = new HashMap<String, IGGPayment.PurchaseState>();
		this.purchaseListener = listener;
		helper = new IabHelper(this.activity, IGGSDK.sharedInstance().getPaymentKey());
		helper.enableDebugLogging(true);
		Log.d(TAG, "Try to Starting IAP setup.");
		helper.startSetup(this);

		Log.d(TAG, "out initPayHelper");
	}

	/**
	 * Releases the billing helper when the object is garbage-collected.
	 */
	@Override
	public void finalize()
	{
		if (helper != null)
		{
			helper.dispose();
			helper = null;
		}
	}

	public boolean isAvailable()
	{
		return isAvailable;
	}

	public IabHelper getIABHelper()
	{
		return helper;
	}

	public void loadItems(PaymentItemsListener listener)
	{
		this.loadItems("android", listener);
	}

	/**
	 * Parses the service response as a JSON array of items. Any JSONException reports a
	 * businessError with null items instead of a partial list. On success the original,
	 * non-occurred error is passed on; for example, the response "[]" yields an empty list.
	 */
	public void loadItems(String channelName, final PaymentItemsListener listener)
	{
		IGGPaymentService paymentService = new IGGPaymentService();

		paymentService.loadItems(channelName, new IGGPaymentService.PaymentItemsListener()
		{

			@Override
			public void onPaymentItemsLoadFinished(IGGError error, String response)
			{
				if (error.isOccurred())
				{
					listener.onPaymentItemsLoadFinished(error, null);
				}
				else
				{
					ArrayList<IGGGameItem> items = new ArrayList<IGGGameItem>();
					try
					{
						JSONArray jsonArray = new JSONArray(response);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							items.add(IGGGameItem.createFromJSON(jsonArray.getJSONObject(i)));
						}
					}
					catch (JSONException exc)
					{
						exc.printStackTrace();
						listener.onPaymentItemsLoadFinished(IGGError.businessError(exc), null);
						return;
					}
					listener.onPaymentItemsLoadFinished(error, items);
				}

			}
		});
	}

	/**
	 * Returns false only when locked or not yet available; otherwise it returns true even when the
	 * launch throws, since that failure goes to the listener. For example, if an unconsumed
	 * purchase of SKU "a" is owned, pay("a") marks it PREVIOUS_PURCHASE_RESUBMIT and submits it
	 * again instead of buying.
	 */
	public boolean pay(String prudctID, IGGPaymentPayload payload)
	{
		boolean result = true;
		if (isLocked)
		{
			result = false;
		}
		else
		{
			Log.d(TAG, "in pay prudctID = " + prudctID);
			if (isAvailable)
			{
				// Locked before the search, so a second pay call is rejected until this flow ends.
				isLocked = true;
				boolean bFound = false;
				Purchase temp = null;
				PurchaseState state = PurchaseState.CURRENT_PURCHASE;
				Iterator<Purchase> iter = ownedPurchase.iterator();
				while (iter.hasNext())
				{
					temp = iter.next();
					Log.e(TAG, "The last  unconsumed product ID:"
							+ temp.getSku());
					if (temp.getSku().equals(prudctID))
					{
						bFound = true;
						mapPurchaseState.put(temp.getSku(), PurchaseState.PREVIOUS_PURCHASE_RESUBMIT);
						state = PurchaseState.PREVIOUS_PURCHASE_RESUBMIT;
						break;
					}

				}
				if (bFound)
				{
					Log.d(TAG, "you have by the item just post to igg"
							+ prudctID);
					showWatingBox(true);
					// Resubmits the existing purchase; no new Google Play transaction is started.
					this.verifyConsumeFinished(temp);

				}
				else
				{
					Log.d(TAG, "try to buy flow " + prudctID);
					if (helper != null)
					{
						try
						{
							helper.launchPurchaseFlow(activity, prudctID,
									PURCHASE_QUEST_CODE, this, payload.serialize());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							this.purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE, null, state, null);
							isLocked = false;
						}
					}
				}
				Log.d(TAG, "out pay");
			}
			else
			{
				Log.e(TAG, "Please google play Payment initialized successfully, then initiate purchase");
				result = false;
			}
		}

		return result;
	}

	/**
	 * Rebuilds the helper and clears the purchase list and state map before setting up again, so
	 * the next inventory query fills them from scratch.
	 */
	@Override
	public void onIabServiceUnavailable()
	{
		Log.e(TAG, "Again Try to Starting IAP setup.");
		ownedPurchase = new ArrayList<Purchase>();
		mapPurchaseState = new HashMap<String, IGGPayment.PurchaseState>();
		helper = new IabHelper(this.activity, IGGSDK.sharedInstance().getPaymentKey());
		helper.enableDebugLogging(true);

		Log.d(TAG, "Again Try to Starting IAP setup.");
		helper.startSetup(this);

		Log.d(TAG, "out initPayHelper");
	}

	@Override
	public void onIabSetupFinished(IabResult result)
	{
		Log.d(TAG, "in onIabSetupFinished");
		// Locked during the inventory query; it is cleared on setup failure, on a query exception
		// or failure, or when nothing is owned.
		isLocked = true;
		if (!result.isSuccess())
		{
			// Oh noes, there was a problem.
			Log.e(TAG,
					"Problem setting up in-app billing: " + result);
			showMsg("Problem setting up in-app billing: " + result);
			isLocked = false;
			Log.e(TAG,
					"Payment initialization failed,Please check install a new version of Google Play and make sure your system version largers than 2.2 please and  whether the network is limited and whether this configuration google play account");
            this.purchaseListener.onIGGPurchasePreparingFinished(false, "Run function onIabSetupFinished() fails." + "Problem setting up in-app billing: " + result);
		}
		else
		{
			Log.d(TAG, "Setup successful. Querying inventory.");
			// Set before the inventory query, so during the query pay is held back only by the
			// lock.
			isAvailable = true;
			try
			{
				helper.queryInventoryAsync(this);
			}
			catch (Exception e)
			{
				isLocked = false;
				Log.e(TAG, e.getMessage());
				this.purchaseListener.onIGGPurchasePreparingFinished(false, "Run function onIabSetupFinished() fails." + e.getMessage());
			}

			Log.d(TAG, "out onIabSetupFinished");
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	{
		Log.d(TAG, "in QueryInventoryFinishedListener");

		if (result.isFailure())
		{
			// handle error here
			Log.e(TAG, "Failed to query inventory: " + result);
			showMsg("Failed to query inventory: " + result);
			Log.e(TAG, "Last items consumed failure,Please Check whether the network is limited");
			isLocked = false;
            this.purchaseListener.onIGGPurchasePreparingFinished(false, "Run function onQueryInventoryFinished() fails." + "Problem setting up in-app billing: " + result.toString());
		}
		else
		{
			// Replaces the list with the inventory's purchases, and every owned SKU starts as
			// PREVIOUS_PURCHASE.
			this.ownedPurchase = inventory.getAllPurchases();
			for (Purchase purchase : this.ownedPurchase)
			{
				mapPurchaseState.put(purchase.getSku(), PurchaseState.PREVIOUS_PURCHASE);
			}
			// Only the first purchase is submitted here; onConsumeFinished chains the rest.
			if (this.ownedPurchase.size() > 0)
			{
				Purchase purchase = this.ownedPurchase.get(0);
				this.verifyConsumeFinished(purchase);
			}
			else
			{
				isLocked = false;
			}

			// Reports success even while the first submission is running; the lock stays set until
			// that chain ends.
			this.purchaseListener.onIGGPurchasePreparingFinished(true, null);

			Log.d(TAG, "out QueryInventoryFinishedListener");
		}
	}

	/**
	 * Locks and submits the purchase; the answer arrives in onIGGPurchaseSubmittalFinished. A null
	 * purchase does nothing and leaves the lock unchanged. A throw unlocks, hides the waiting box
	 * and reports IGG_GATEWAY with the SKU's recorded state.
	 */
	public void verifyConsumeFinished(Purchase purchase)
	{
		if (null != purchase)
		{
			try
			{
				isLocked = true;
				new IGGPaymentGateway().submit(purchase, this.gameId, this.iggId, this);
			}
			catch (Exception e)
			{
				isLocked = false;
				Log.e(TAG, e.getMessage());
				showWatingBox(false);
				this.purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IGG_GATEWAY, purchase, mapPurchaseState.get(purchase.getSku()), e.getMessage());
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	{
		// On a failed purchase the lock is cleared. A user cancel is reported as canceled, and any
		// other response as an IAB_PURCHASE failure.
		if (result.isFailure())
		{
			Log.e(TAG, "Error purchasing: " + result);
			isLocked = false;
			if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
			{
				this.purchaseListener.onIGGPurchaseCanceled(purchase, PurchaseState.CURRENT_PURCHASE);
			}
			else
			{
				this.purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE, purchase, PurchaseState.CURRENT_PURCHASE, result.getMessage());
			}
			
			return;
		}
		else
		{
			Log.d(TAG, "Purchase successful try to post to igg");
			// Put at the front so that consume removes it and the drain order stays head-first.
			ownedPurchase.add(0, purchase);
			mapPurchaseState.put(purchase.getSku(), PurchaseState.CURRENT_PURCHASE);
			showWatingBox(true);
			this.verifyConsumeFinished(purchase);
		}

		Log.d(TAG, "out OnIabPurchaseFinishedListener");
	}

	/**
	 * When success is true, the purchase is consumed whether or not the gateway accepted it, and
	 * the lock stays set until onConsumeFinished. When success is false, the purchase stays in
	 * ownedPurchase and its SKU returns to PREVIOUS_PURCHASE, so a later pay of that SKU resubmits
	 * it.
	 */
	@Override
	public void onIGGPurchaseSubmittalFinished(boolean success, boolean accepted, Purchase purchase, String strRawResp)
	{
		PurchaseState state = mapPurchaseState.get(purchase.getSku());
		showWatingBox(false);
		if (success)
		{
			Log.d(TAG, "IABHandler.sendMessage PURCHASE_START_CONSUME");

			if (accepted)
			{
				this.purchaseListener.onIGGPurchaseFinished(purchase, state);
			}
			else
			{
				this.purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IGG_GATEWAY, purchase, state, strRawResp);
			}

			try
			{
				Log.d(TAG, "isLocked===onIGGPurchaseSubmittalFinished= accepted==" + isLocked);
				helper.consumeAsync(purchase, this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				isLocked = false;
			}
		}
		else
		{
			isLocked = false;
			Log.d(TAG, "isLocked===onIGGPurchaseSubmittalFinished===" + isLocked);
			this.purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IGG_GATEWAY,
					purchase, state, strRawResp);
			mapPurchaseState.put(purchase.getSku(), PurchaseState.PREVIOUS_PURCHASE);
		}
	}

	/**
	 * On success the purchase leaves the list and the map, the lock is cleared, and the new head
	 * is submitted, which locks again. For example, owned A and B: submit A, consume A, submit B,
	 * consume B, then the list is empty and unlocked. On failure only the lock is cleared, and the
	 * purchase stays owned for a later pay of its SKU.
	 */
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result)
	{
		if (result.isSuccess())
		{
			this.ownedPurchase.remove(purchase);
			this.mapPurchaseState.remove(purchase.getSku());
			isLocked = false;
			int endUnconsumeCount = this.ownedPurchase.size();
			if (endUnconsumeCount > 0)
			{
				this.verifyConsumeFinished(this.ownedPurchase.get(0));
			}
			Log.d(TAG, "Purchase successful.");
		}
		else
		{
			isLocked = false;
			Log.d(TAG, "onConsumeFinished consume failed");
		}
		Log.d(TAG, "out OnConsumeFinishedListener");
	}

	/**
	 * Posts a toast request to the handler, which only logs it.
	 */
	public void showMsg(String message)
	{
		Message msg = new Message();
		msg.what = SHOW_MSG_TOAST;
		msg.obj = message;
		hander.sendMessage(msg);
	}

	public void showMsgById(int messageId)
	{
		Message msg = new Message();
		msg.what = SHOW_MSG_TOAST;
		// Stays empty when there is no activity to resolve the string resource.
		msg.obj = "";
		if (null != activity)
		{
			msg.obj = activity.getString(messageId);
		}
		hander.sendMessage(msg);
	}

	/**
	 * Encodes the flag as arg1: 1 shows the box and 0 hides it, matching the handler's switch.
	 */
	public void showWatingBox(boolean bShow)
	{
		Message msg = new Message();
		msg.what = SHOW_WAITING_BOX;
		if (true == bShow)
		{
			msg.arg1 = 1;
		}
		else
		{
			msg.arg1 = 0;
		}
		hander.sendMessage(msg);
	}

	public String getGameId()
	{
		return gameId;
	}

	public void setGameId(String gameId)
	{
		this.gameId = gameId;
	}

	public String getIggId()
	{
		return iggId;
	}

	public void setIggId(String iggId)
	{
		this.iggId = iggId;
	}
}
