package com.syvitia.sdk.payment.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game item on sale, read from one card of the product API; its prices are its purchase part.
 */
public class IGGGameItem implements Serializable {

    private IGGGameItemPurchase purchase;

    /**
     * Only the purchase part is read. A JSONException from IGGGameItemPurchase is passed on to the
     * caller.
     */
    public static IGGGameItem createFromJSON(JSONObject card) throws JSONException {
        IGGGameItem item = new IGGGameItem();
        item.purchase = IGGGameItemPurchase.createFromJSON(card);
        return item;
    }

    public IGGGameItemPurchase getPurchase() {
        return purchase;
    }
}
