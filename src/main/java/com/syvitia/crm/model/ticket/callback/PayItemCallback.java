/*
 * Delivers a list of pay items on success, or the exception on failure.
 */
package com.syvitia.crm.model.ticket.callback;

import com.syvitia.crm.model.ticket.bean.PayItem;

import java.util.ArrayList;

public interface PayItemCallback {
    void onPayItems(ArrayList<PayItem> payItems);
    void onError(Exception e);
}
