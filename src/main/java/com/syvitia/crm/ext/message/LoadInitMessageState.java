package com.syvitia.crm.ext.message;

/**
 * Where the message manager's first state load stands.
 */
public enum LoadInitMessageState {
    /**
     * Declaration order sets each constant's ordinal(), so reordering changes ordinal values.
     */
    Free,
    Loading,
    Finish,
    Error
}
