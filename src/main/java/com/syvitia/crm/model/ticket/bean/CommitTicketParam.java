/*
 * Carries a new ticket's fixed fields from the page to the ticket request. Every field has a
 * getter, and every field except formData has a setter.
 */
package com.syvitia.crm.model.ticket.bean;

/**
 * The fixed fields of a new ticket; device and game info are JSON strings.
 */
public class CommitTicketParam {
    /**
     * Stays 0 until setCategoryId is called, and no value is checked here.
     */
    private int categoryId;
    private String serverId;
    /**
     * Defaults to 0 when it is never set.
     */
    private int vipLevel;
    /**
     * Has no setter, so code outside this class can only read it; it stays null unless something
     * else fills it.
     */
    private String formData;
    private String deviceInfo;
    /**
     * Whatever string is given is stored as is; no format check is made here.
     */
    private String email;
    private String iggId;
    private String gameInfo;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getFormData() {
        return formData;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIggId() {
        return iggId;
    }

    public void setIggId(String iggId) {
        this.iggId = iggId;
    }

    public String getGameInfo() {
        return gameInfo;
    }

    public void setGameInfo(String gameInfo) {
        this.gameInfo = gameInfo;
    }
}
