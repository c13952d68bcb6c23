package com.syvitia.crm.model.ticket.bean;

/**
 * A ticket's evaluation: ratings of the service and of the solution, and a suggestion.
 */
public class TicketEvaluation {
    /**
     * Ratings are plain ints; no range is checked here.
     */
    private int service;
    private int solution;
    private String suggestion;
}
