/*
 * Handles billing through an IGGPayment object, which is created once role info supplies the game
 * id, igg id and payment key. On initialize it is rebuilt from a cache of those values.
 * onRequestBilling stores the item id, price and name and asks the activity for permissions, and
 * commitBilling then calls pay. The purchase listener turns each outcome into a
 * MsgLocBillingResponse status, and on success it also logs the purchase for analytics.
 * onActivityResult forwards results to the payment's IAB helper.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.payment.Purchase;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgIds;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocBillingRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocBillingResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocRoleInfo;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.payment.google.IGGPayment;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class HandlerGGPBilling extends HandlerBilling {
	public static final String TAG = "HandlerGGPBilling";
	private static HandlerGGPBilling s_Instance = new HandlerGGPBilling();

	public static HandlerGGPBilling getInstance() {
		return s_Instance;
	}

	/**
	 * These strings travel as message text, and NO_ERROR is sent even with non-zero statuses.
	 */
	public static final String NO_ERROR = "0";
	public static final String ERR_NOT_AVAILABLE = "1";
	public static final String ERR_FAILED = "2";

	private MagicCardDeluxe m_Activity = null;
	private IGGPayment m_IggPayment = null;
	private float m_priceEn = 0;
	private String m_itemName = "";
	public IggPaymentCache m_IggPaymentCache = null; // just cache (gameId,
														// iggId,
														// androidPaymentKey)

	@Override
	public boolean initialize(MagicCardDeluxe activity) {
		m_Activity = activity;
		// Disposing first means updateIggPayment finds m_IggPayment null and builds a new one
		// bound to the activity just passed in.
		disposeIggPayment();

		if (m_IggPaymentCache != null) {
			updateIggPayment(m_IggPaymentCache.gameId, m_IggPaymentCache.iggId, m_IggPaymentCache.androidPaymentKey);
		}
		MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_BILLING_REQUEST, this, "onRequestBilling");
		return true;
	}

	class IggPaymentCache {
		public String gameId;
		public String iggId;
		public String androidPaymentKey;
	}

	private void updateIggPayment(String gameId, String iggId, String androidPaymentKey) {
		m_IggPaymentCache = new IggPaymentCache();

		m_IggPaymentCache.gameId = gameId;
		m_IggPaymentCache.iggId = iggId;
		m_IggPaymentCache.androidPaymentKey = androidPaymentKey;

		// The first call constructs the payment and attaches the listener. Later calls only update
		// the payment key, game id and igg id on the existing object.
		if (m_IggPayment == null) {

			m_IggPayment = new IGGPayment(m_Activity, gameId, iggId);
			m_IggPayment.initialize(new IGGPayment.IGGPurchaseListener() {
				@Override
				public void onIGGPurchasePreparingFinished(boolean success, String message) {
					if (success) {
						Log.d("billing", "iggpayment setup succeeded");
					} else {
						Log.d("billing", "iggpayment setup failed");
					}
				}

				@Override
				public void onIGGPurchaseStartingFinished(boolean bSuccess) {
					if (!bSuccess) {
						Log.d("billing", "Last order in progress, please try again later");
					}
				}

				@Override
				public void onIGGPurchaseFinished(Purchase info, Boolean bException) {
					// The code treats bException true as a completed purchase, which reports
					// status 0 and logs revenue; false reports status 3.
					if (bException) {
						MsgLocBillingResponse rsp = new MsgLocBillingResponse(0, NO_ERROR);
						MsgMgr.getInstance().sendMessage(rsp);
						Bundle params = new Bundle();
						params.putString("fb_content_id", m_item_id);
						// The price comes from m_priceEn, which is set in onRequestBilling, and it
						// is always logged as USD.
						m_Activity.m_fbAppEventslogger.logPurchase(BigDecimal.valueOf(m_priceEn),
								Currency.getInstance("USD"), params);
						String lang = DataLayer.GetData(7);
						// The tracker event is sent only when DataLayer.GetData(7) returns "jp".
						if (lang.equals("jp")) {
							MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
							mobileAppTracker.setUserId("userId");
							String itemN = m_itemName;
							MATEventItem item1 = new MATEventItem(itemN).withQuantity(1).withUnitPrice(m_priceEn)
									.withRevenue(m_priceEn);
							List<MATEventItem> items = new ArrayList<MATEventItem>();
							items.add(item1);
							MATEvent purchase = new MATEvent("purchase")
									.withEventItems(items)
									.withRevenue(m_priceEn)
									.withCurrencyCode("USD");
									mobileAppTracker.measureEvent(purchase);
						}
					} else {
						MsgLocBillingResponse rsp = new MsgLocBillingResponse(3, NO_ERROR);
						MsgMgr.getInstance().sendMessage(rsp);
					}
				}

				@Override
				public void onIGGPurchaseFailed(IGGPayment.IGGPurchaseFailureType type, Purchase info) {
					// A user cancel reports status 7. Any other failure reports status 6 with the
					// failure type appended, as in "2 " followed by the type name.
					if (type == IGGPayment.IGGPurchaseFailureType.IAB_CANCELED) {
						MsgLocBillingResponse rsp = new MsgLocBillingResponse(7, NO_ERROR);
						MsgMgr.getInstance().sendMessage(rsp);
					} else {
						MsgLocBillingResponse rsp = new MsgLocBillingResponse(6, ERR_FAILED + " " + type.toString());
						MsgMgr.getInstance().sendMessage(rsp);
						
					}
				}

			});
		} else {
			IGGSDK.sharedInstance().setPaymentKey(androidPaymentKey);
			m_IggPayment.setGameId(gameId);
			m_IggPayment.setIggId(iggId);
		}
	}

	@Override
	public void onMsgLocRoleInfo(MsgLocRoleInfo msg)
	{
		updateIggPayment(HandlerMisc.getGameId(),
				HandlerMisc.getInstance().getCurrentIggId(),
				msg.strAndroidPaymentKey);
	}

	public void terminate() {
		disposeIggPayment();

	}

	private void disposeIggPayment() {
		try {
			if (m_IggPayment != null) {
				// If finalize throws, the exception is only printed, the null assignment is
				// skipped and the old object stays in m_IggPayment.
				m_IggPayment.finalize();
				m_IggPayment = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void commitBilling() {
		// Without a payment object the call does nothing and no response is sent.
		if (m_IggPayment != null) {
			m_IggPayment.pay(m_item_id);
		}
	}

	@Override
	public void onRequestBilling(int msg_id, RawDataInputStream data) {
		MsgLocBillingRequest msg = new MsgLocBillingRequest(data);
		// When no payment exists, the request is answered at once with status 1 and the stored
		// item fields stay unchanged.
		if (m_IggPayment != null) {
			m_priceEn = msg.priceEn;
			m_itemName = msg.itemName;
			m_item_id = msg.itemId;
			m_Activity.checkIGGCRMPermission(MagicCardDeluxe.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BILLING);
		} else {
			MsgLocBillingResponse rsp = new MsgLocBillingResponse(1, "1(iggpayment is null)");
			MsgMgr.getInstance().sendMessage(rsp);
		}
		
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The checks short-circuit in order, so getIABHelper is known to be non-null before
		// handleActivityResult runs. A true result means the helper consumed the activity result.
		if (m_IggPayment != null
				&& m_IggPayment.getIABHelper() != null
				&& m_IggPayment.isAvailable()
				&& m_IggPayment.getIABHelper().handleActivityResult(requestCode, resultCode, data)) {
			HandlerMisc.getInstance().closeWeb();
			return true;
		}
		return false;
	}

}
