package com.syvitia.sdk;

import com.syvitia.sdk.bean.IGGCharacter;
import com.syvitia.sdk.bean.IGGServerInfo;

/**
 * The game tells the SDK who plays where, for payments and support.
 */
public interface IGGGameDelegate {
    IGGCharacter getCharacter();

    IGGServerInfo getServerInfo();
}
