package com.syvitia.crm.model.ticket.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a new ticket: its id and the category's automatic response, if it has one.
 */
public class CommitTicketRepose {
    private String id;
    /**
     * Read from auto_response; stays null when the category has no automatic response.
     */
    @SerializedName("auto_response")
    private String autoResponse;

    public String getId() {
        return id;
    }

    public String getAutoResponse() {
        return autoResponse;
    }
}
