package com.syvitia.crm.model.ticket.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One chat entry of a ticket. type is who wrote it ("user" or "cs"), contentType what it holds
 * (text, image, pay, ...), time is in seconds, amount a paid sum as text. Entries sort by time.
 */
public class TicketChatContent implements Comparable<TicketChatContent> {
    private String id;
    private String type;
    @SerializedName("content_type")
    private String contentType;
    private String content;
    /**
     * In seconds; multiply by 1000 for millisecond APIs, so 1500 becomes 1500000.
     */
    private long time;
    private String name;
    private String amount;

    public TicketChatContent() {
    }

    /**
     * Copies all seven fields. A new field must be added here too, or copies silently lose it.
     */
    public TicketChatContent(TicketChatContent other) {
        id = other.id;
        type = other.type;
        contentType = other.contentType;
        content = other.content;
        time = other.time;
        name = other.name;
        amount = other.amount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Orders by time only. Equal times compare as 0, so the order is not consistent with equals,
     * and entries with the same time keep their order only under a stable sort such as
     * Collections.sort.
     */
    @Override
    public int compareTo(TicketChatContent other) {
        // Long.compare cannot overflow the way subtracting two longs can.
        return Long.compare(time, other.time);
    }
}
