/*
 * Sort-order strings; the container requests unfinished ticket briefs with ASC.
 */
package com.syvitia.crm.model.ticket.protocol;

public interface SortOrderConstants {
    String ASC = "asc";
    String DESC = "desc";
}
