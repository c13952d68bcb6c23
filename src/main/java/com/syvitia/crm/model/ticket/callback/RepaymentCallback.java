/*
 * Delivers repayment info together with an int code, or the exception on failure.
 */
package com.syvitia.crm.model.ticket.callback;

import com.syvitia.crm.model.ticket.bean.RepaymentInfo;

public interface RepaymentCallback {
    void onRepayment(RepaymentInfo repaymentInfo,int code);
    void onError(Exception e);
}
