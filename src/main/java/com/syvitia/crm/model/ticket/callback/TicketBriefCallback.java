/*
 * Delivers ticket briefs; the container uses the list's size to choose between the ticket list and
 * the question form.
 */
package com.syvitia.crm.model.ticket.callback;

import com.syvitia.crm.model.ticket.bean.TicketBrief;

import java.util.ArrayList;

public interface TicketBriefCallback {
    void onTicketBriefs(ArrayList<TicketBrief> tickets);
    void onError(Exception e);
}
