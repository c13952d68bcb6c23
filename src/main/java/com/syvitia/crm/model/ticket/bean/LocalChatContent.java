package com.syvitia.crm.model.ticket.bean;

/**
 * A chat row as the chat page holds it: chatType 1 for the player, 2 for support; status 1 sent,
 * 2 failed, 3 sending.
 */
public class LocalChatContent {
    /**
     * 1 for the player, 2 for support; TicketChatContent marks the same thing with "user" or "cs".
     */
    private int chatType;
    private int status;
    /**
     * The server entry this row shows; chatType and status are local and are not part of it.
     */
    private TicketChatContent ticketChatContent;

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public TicketChatContent getTicketChatContent() {
        return ticketChatContent;
    }

    public void setTicketChatContent(TicketChatContent ticketChatContent) {
        this.ticketChatContent = ticketChatContent;
    }
}
