/*
 * String tags for the two parties in a ticket, user and cs.
 */
package com.syvitia.crm.model.ticket.protocol;

public interface UserRoleConstants {
    String USER = "user";
    String CS = "cs";
}
