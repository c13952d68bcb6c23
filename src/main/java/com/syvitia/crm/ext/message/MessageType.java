package com.syvitia.crm.ext.message;

/**
 * Kinds of CRM messages listeners subscribe to.
 */
public enum MessageType {
    /**
     * The sole kind; a listener subscribes to SUPPORT for support messages.
     */
    SUPPORT
}
