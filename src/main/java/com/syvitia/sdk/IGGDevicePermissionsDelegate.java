package com.syvitia.sdk;

/**
 * The game asks the player for the permissions the device ids need, then runs the callback.
 */
public interface IGGDevicePermissionsDelegate {
    void requestDeviceIdPermissions(Runnable callback);
}
