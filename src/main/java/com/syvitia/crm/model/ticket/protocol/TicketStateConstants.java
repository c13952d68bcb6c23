/*
 * String values naming ticket states; the container passes UNFINISH when it asks whether the user
 * has unfinished tickets before choosing the first page.
 */
package com.syvitia.crm.model.ticket.protocol;

public interface TicketStateConstants {
    String UNRESOLVED = "unresolved";
    String RESOLVED = "resolved";
    String UNCONFIRMED = "unconfirmed";
    String UNEVALUATED = "unevaluated";
    String UNFINISH = "unfinish";
    String RESOLVED_AND_UNEVALUATED = "resolved_and_unevaluated";
    String FINISH = "finish";
}
