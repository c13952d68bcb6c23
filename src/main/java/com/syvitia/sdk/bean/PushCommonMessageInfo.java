package com.syvitia.sdk.bean;

/**
 * What every push message carries besides its business part: its id ("m_qid"), the app's state
 * when it came ("m_state") and its text ("msg").
 */
public class PushCommonMessageInfo {
    private String messageId;
    private String appState;
    private String message;

    /**
     * Any of the three may be null. IGGNotificationMessageCenter passes Bundle.getString results,
     * which are null for a missing key.
     */
    public PushCommonMessageInfo(String messageId, String appState, String message) {
        this.messageId = messageId;
        this.appState = appState;
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAppState() {
        return appState;
    }

    public String getMessage() {
        return message;
    }
}
