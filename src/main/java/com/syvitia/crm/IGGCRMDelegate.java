/*
 * Declares the account, game, character and device values, each a string, that the delegate
 * installed through IGGCRM must supply.
 */
package com.syvitia.crm;

/**
 * IGGCRMDelegate. CRM 委托(delegate)
 */
public interface IGGCRMDelegate {
    String getAccesskey();
    String getIGGId();
    String getGameId();
    String getGameCustomInfo();
    String getServerId();
    String getCharName();
    String getCharLevel();
    String getDeviceRegisterId();
}
