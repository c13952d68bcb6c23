/*
 * String values for feedback, as useful or useless and as solved or unsolved.
 */
package com.syvitia.crm.model.ticket.protocol;

public interface FeedbackConstants {
    String USEFUL = "useful";
    String USELESS = "useless";
    String SOLVED = "solved";
    String UNSOLVED = "unsolved";
}
