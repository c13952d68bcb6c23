package com.syvitia.sdk.bean;

/**
 * The game server the player is on, as the game gives it through IGGGameDelegate.
 */
public class IGGServerInfo {
    /**
     * The id is kept exactly as the game gives it, unchecked.
     */
    private String serverId;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
