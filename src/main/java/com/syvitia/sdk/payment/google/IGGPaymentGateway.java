/*
 * Posts a store purchase's original JSON and signature to the payment gateway, along with the pay
 * type, game id and IGG id. It then reads the gateway's answer and tells the listener whether the
 * purchase was accepted and whether the game server was told.
 */
package com.syvitia.sdk.payment.google;

import android.util.Log;

import com.google.payment.Purchase;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGService;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Submits a store purchase to the IGG payment gateway, which checks it and delivers the item to the
 * game. The gateway answers {"error":{"code":0},"data":{"notified":true|false}}; notified tells
 * whether the game server was told of the purchase.
 */
public class IGGPaymentGateway {

    private static final String TAG = "IGGPaymentGateway";

    public interface SubmittalListener {
        void onIGGPurchaseSubmittalFinished(boolean success, boolean notified, Purchase purchase);
    }

    /**
     * The listener is called once per submit, on the main thread as IGGService delivers it, and
     * gets back the same purchase so the caller can match the answer to it.
     */
    public void submit(IGGSDKConstant.PaymentType type, final Purchase purchase, String gameId, String iggId, final SubmittalListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pay_type", type.name());
        params.put("game_id", gameId);
        params.put("iggid", iggId);
        params.put("data", purchase.getOriginalJson());
        params.put("sign", purchase.getSignature());
        String url = IGGURLHelper.getPayGatewayAPI(IGGSDKConstant.PayDNS.PAY_APP_IGG, "api/purchase_notify.php");
        new IGGService().postRequest(url, params, new IGGService.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(IGGError error, Integer respCode, String data) {
                // Both flags start false and stay false on a transport failure, a non-200 status
                // or an answer that does not parse; for example {"error":{"code":0}} with no data
                // part gives success true and notified false.
                boolean success = false;
                boolean notified = false;
                if (error.isNone()) {
                    try {
                        JSONObject root = new JSONObject(data);
                        success = root.getJSONObject("error").getInt("code") == 0;
                        JSONObject jData = root.optJSONObject("data");
                        notified = success && jData != null && jData.optBoolean("notified");
                    } catch (Exception e) {
                        Log.e(TAG, "bad gateway answer: " + data);
                    }
                } else {
                    Log.e(TAG, "submit failed: " + error);
                }
                listener.onIGGPurchaseSubmittalFinished(success, notified, purchase);
            }
        });
    }
}
