/*
 * Capitalised status names for tickets, from pending through replied to resolved, plus unreplied.
 */
package com.syvitia.crm.model.ticket.protocol;

/**
 * 工单状态
 */
public interface TicketStatusNames {
    String PENDING = "Pending";
    String PROCESSING = "Processing";
    String REPLIED = "Replied";
    String RESOLVED = "Resolved";
    String UNREPLIED = "Unreplied";
}
