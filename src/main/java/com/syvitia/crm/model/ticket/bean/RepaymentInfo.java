package com.syvitia.crm.model.ticket.bean;

import java.util.ArrayList;

/**
 * A repayment: the amount still unpaid and the items to pay it with, per platform.
 */
public class RepaymentInfo {
    private float unpay;
    private PayList paylist;

    public float getUnpay() {
        return unpay;
    }

    public PayList getPaylist() {
        return paylist;
    }

    public static class PayList {
        /**
         * Only the Android list is read; it is null when the answer has none.
         */
        private ArrayList<PayItem> android;

        public ArrayList<PayItem> getAndroid() {
            return android;
        }
    }
}
