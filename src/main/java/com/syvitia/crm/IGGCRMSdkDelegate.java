/*
 * Supplies the CRM layer with account, device, game and character details, reading session values
 * from the current account session and the rest from the shared SDK instance and its game delegate
 * on every call. Session-backed values become an empty string when no session exists. The
 * custom-info value is always empty.
 */
package com.syvitia.crm;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.account.IGGAccountSession;

public class IGGCRMSdkDelegate implements IGGCRMDelegate {

	@Override
	public String getAccesskey() {
		return IGGAccountSession.currentSession != null ? IGGAccountSession.currentSession.getAccesskey() : "";
	}

	@Override
	public String getGameId() {
		return IGGSDK.sharedInstance().getGameId();
	}

	@Override
	public String getDeviceRegisterId() {
		return IGGSDK.sharedInstance().getDeviceRegisterId().toGuestDeviceId();
	}

	@Override
	public String getIGGId() {
		return IGGAccountSession.currentSession != null ? IGGAccountSession.currentSession.getIGGId() : "";
	}

	@Override
	public String getServerId() {
		return IGGSDK.sharedInstance().getGameDelegate().getServerInfo().getServerId();
	}

	@Override
	public String getCharName() {
		return IGGSDK.sharedInstance().getGameDelegate().getCharacter().getCharName();
	}

	@Override
	public String getCharLevel() {
		return IGGSDK.sharedInstance().getGameDelegate().getCharacter().getLevel();
	}

	@Override
	public String getGameCustomInfo() {
		return "";
	}
}
