/*
 * Requests the payment cards with a GET to the product API, passing the game id, the IGG id and
 * the app key, and hands the error and the raw body to the listener on the main thread.
 */
package com.syvitia.sdk.service;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGError;

import java.util.HashMap;

/**
 * Loads the game's payment cards for a player from the product API; the response is handed on
 * unparsed.
 */
public class IGGPaymentService extends IGGService {

    public interface PaymentItemsListener {
        void onPaymentItemsLoadFinished(IGGError error, String response);
    }

    public void loadItems(String IGGId, String appKey, final PaymentItemsListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("g_id", IGGSDK.sharedInstance().getGameId());
        params.put("iggid", IGGId);
        params.put("app_key", appKey);
        getRequest(IGGURLHelper.getProductAPI(), params, new GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(IGGError error, Integer respCode, String data) {
                // The body is passed on even with an error: it is null after a thrown exception
                // and the server's text after a non-200 status.
                listener.onPaymentItemsLoadFinished(error, data);
            }
        });
    }
}
