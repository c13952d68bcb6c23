package com.syvitia.crm.model.ticket.bean;

/**
 * Id the server gave a text or image reply.
 */
public class ReplyId {
    private String id;

    /**
     * Null when the answer holds no id.
     */
    public String getId() {
        return id;
    }
}
