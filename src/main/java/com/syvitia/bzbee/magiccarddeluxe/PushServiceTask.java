package com.syvitia.bzbee.magiccarddeluxe;

import com.google.gson.Gson;

/**
 * What PushService needs to time its local notifications: the state the game last synced
 * (HandlerMisc.onPushService) and when. It travels to the service and into its cache as JSON.
 */
public class PushServiceTask {
	/**
	 * The time of the game's last sync, so PushService can measure from that sync.
	 */
	public long   mLastSynDate = 0;

	public int    mLastSynEnergy = 0;
	public int    mMaxEnergy = 0;
	public int    mRecoverTimeInSecond = 0;
	public int    mRecoverEnergyEachTime = 0;
	public String mMsgEnergy = null;

	public String mMsgSecretShop = null;
	public int    mTimeZoneInMinute = 0;
	public int    mCountRefreshTime = 0;
	public int[]  mRefreshTime = new int[0];

	public int    mLastSynTowerVolumn = 0;
	public int    mMaxTowerVolumn = 0;
	public int    mRecoverTowerVolumnInSecond = 0;
	public int    mRecoverTowerVolumnEachTime = 0;
	public String mMsgTowerVolumn = null;

	public String mMsgGuildBattle = null;
	public int    mCountGuildBattleStartTime = 0;
	public int[]  mGuildBattleStartTime = new int[0];

	/**
	 * Gson writes the fields by name. Renaming one breaks tasks already cached under the old name.
	 */
	public String toJsonString() {
		return new Gson().toJson(this);
	}

	/**
	 * Null when the text is not a task (for example a damaged cache entry).
	 */
	public static PushServiceTask fromJsonString(String json) {
		try {
			// Malformed text raises a RuntimeException in Gson and ends up as null here.
			return new Gson().fromJson(json, PushServiceTask.class);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
