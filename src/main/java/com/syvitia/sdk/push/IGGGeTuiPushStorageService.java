/*
 * Writes the game id under the key "gameId" to its own local storage file, which each instance
 * opens for the context it is given.
 */
package com.syvitia.sdk.push;

import android.content.Context;

import com.syvitia.util.LocalStorage;

/**
 * Keeps the values the GeTui push service registers with.
 */
public class IGGGeTuiPushStorageService {

	public static final String STORAGE_FILE = "GeTuiInfo_file";
	public static final String PROPERTY_GAME_ID = "gameId";

	private LocalStorage storage;

	public IGGGeTuiPushStorageService(Context context) {
		storage = new LocalStorage(context, STORAGE_FILE);
	}

	public void setGameId(String gameId) {
		storage.writeString(PROPERTY_GAME_ID, gameId);
	}
}
