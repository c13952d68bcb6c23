/*
 * Delivers one ticket's detail, or the exception; the container routes on its confirm state.
 */
package com.syvitia.crm.model.ticket.callback;

import com.syvitia.crm.model.ticket.bean.TicketDetail;

public interface TicketDetailCallback {
    void onTicketDetail(TicketDetail ticketDetail);
    void onError(Exception e);
}
