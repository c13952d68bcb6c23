/*
 * Holds one ticket-list row as parsed from the server, with confirm_state mapped onto confirmState
 * by name. Of its fields, only state and hasNewState can change after parsing.
 */
package com.syvitia.crm.model.ticket.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A row of the ticket list. hasNewState is the list's own mark for tickets with news.
 */
public class TicketBrief {
    private String id;
    private String title;
    private String state;
    @SerializedName("confirm_state")
    private int confirmState;
    private long time;
    /**
     * Transient, so Gson neither reads nor writes it, and it is false on every freshly parsed row
     * until the list sets it.
     */
    private transient boolean hasNewState;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getConfirmState() {
        return confirmState;
    }

    public long getTime() {
        return time;
    }

    public boolean isHasNewState() {
        return hasNewState;
    }

    public void setHasNewState(boolean hasNewState) {
        this.hasNewState = hasNewState;
    }
}
