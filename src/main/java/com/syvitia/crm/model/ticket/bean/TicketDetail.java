/*
 * Holds one ticket as read from the server, with the snake_case JSON names mapped onto the fields
 * by SerializedName. It has getters only, so no field can be replaced after parsing.
 */
package com.syvitia.crm.model.ticket.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A ticket with its submitted form, its automatic response and the latest chat entries.
 */
public class TicketDetail {
    private String id;
    private String state;
    @SerializedName("confirm_state")
    private int confirmState;
    @SerializedName("auto_response")
    private String autoResponse;
    private long time;
    @SerializedName("form_fields")
    private ArrayList<FormItem> formFields;
    /**
     * The chat entries. They are left null when the JSON has no such key, and can be put in time
     * order with Collections.sort because TicketChatContent compares by time.
     */
    private ArrayList<TicketChatContent> context;

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public int getConfirmState() {
        return confirmState;
    }

    public String getAutoResponse() {
        return autoResponse;
    }

    public long getTime() {
        return time;
    }

    public ArrayList<FormItem> getFormFields() {
        return formFields;
    }

    public ArrayList<TicketChatContent> getContext() {
        return context;
    }
}
