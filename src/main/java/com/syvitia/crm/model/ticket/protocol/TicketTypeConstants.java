/*
 * Int codes for ticket types, where 0 stands for no type.
 */
package com.syvitia.crm.model.ticket.protocol;

public interface TicketTypeConstants {
    int TYPE_NONE = 0;
    int TYPE_FIRST = 1;
    int TYPE_SECOND = 2;
}
