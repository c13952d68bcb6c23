/*
 * Delivers the chat contents of a ticket as a list, or the exception on failure.
 */
package com.syvitia.crm.model.ticket.callback;

import com.syvitia.crm.model.ticket.bean.TicketChatContent;

import java.util.ArrayList;

public interface TicketChatCallback {
    void onChatContents(ArrayList<TicketChatContent> contents);
    void onError(Exception e);
}
