package com.syvitia.sdk;

/**
 * Told when an IGGSDK setting changes (key "gameId", ...).
 */
public interface IGGSDKObservior {
    /**
     * Called once for each changed setting, with the setting's key and its new value.
     */
    void SDKValueChanged(String key, String value);
}
