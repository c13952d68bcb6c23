/*
 * Defines the billing interface that each store handler implements and picks which handler the app
 * uses. m_item_id is shared state, written when a billing request arrives and read when the
 * purchase is committed.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Intent;

import com.syvitia.bzbee.magiccarddeluxe.msgs.IMsgHandler;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocRoleInfo;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

public abstract class HandlerBilling extends IMsgHandler {
	public static final String TAG = "HandlerBilling";
	protected String m_item_id = "";

	/**
	 * The checks run in order: platform "5" takes the Amazon handler even in the kr/channel 3
	 * case, and anything unmatched falls back to HandlerGGPBilling.
	 */
	public static HandlerBilling getInstance() {
		if (HandlerMisc.isPlatForm("5")) {
			return HandlerAmazonBilling.getInstance();
		} else if (HandlerMisc.isLang("kr")
				&& HandlerMisc.isChannel(3)) {
			return HandlerTStoreBilling.getInstance();
		} else {
			return HandlerGGPBilling.getInstance();
		}
	}

	public abstract boolean initialize(MagicCardDeluxe activity);

	public void onResume()
	{

	}

	public void onStart()
	{

	}

	public abstract void terminate();

	public abstract void commitBilling();


	public abstract void onMsgLocRoleInfo(MsgLocRoleInfo msg);

	public abstract void onRequestBilling(int msg_id, RawDataInputStream data);

	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

}
