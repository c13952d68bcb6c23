/*
 * Collects the identifiers of one purchase order and turns them into a JSON string, which
 * IGGPayment passes as the last argument of launchPurchaseFlow. Each value is set through its
 * setter and written under a short key by serialize.
 */
package com.syvitia.sdk.payment.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IGGPaymentPayload {
    private static final String TAG = "IGGPaymentPayload";
    private String iggId;
    private String serverId;
    private String characterId;
    private String itemId;
    private String orderType;
    private String rmId;

    /**
     * Keys written are u_id, server_id, cha_id, game_item_id, pm_type and rmid. JSONObject.put
     * removes a key whose value is null, so fields never set are left out of the output.
     */
    public String serialize() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("u_id", this.iggId);
            obj.put("server_id", this.serverId);
            obj.put("cha_id", this.characterId);
            obj.put("game_item_id", this.itemId);
            obj.put("pm_type", this.orderType);
            obj.put("rmid", this.rmId);
        } catch(JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "failed to serialize:");
            Log.e(TAG, "IGGId: " + iggId);
            Log.e(TAG, "serverId: " + serverId);
            Log.e(TAG, "characterId: " + characterId);
            Log.e(TAG, "itemId: " + itemId);
            Log.e(TAG, "orderType: " + orderType);
            Log.e(TAG, "rmid: " + rmId);
            return null;
        }
        return obj.toString();
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCharacterId() {
        return characterId;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public String getIggId() {
        return iggId;
    }

    public void setIggId(String iggId) {
        this.iggId = iggId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getRmId() {
        return rmId;
    }

    public void setRmId(String rmId) {
        this.rmId = rmId;
    }
}
