/*
 * Delivers the responses to a ticket commit together with an int code, or the exception on
 * failure.
 */
package com.syvitia.crm.model.ticket.callback;

import com.syvitia.crm.model.ticket.bean.CommitTicketRepose;

import java.util.ArrayList;

public interface CommitReposeCallback {
    void onCommitReposes(ArrayList<CommitTicketRepose> commitTicketReposes,
                         int code);

    void onError(Exception e);
}
