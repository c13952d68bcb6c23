package com.syvitia.bzbee.magiccarddeluxe;

import com.syvitia.sdk.IGGSDKConstant;

import java.util.Locale;

/**
 * The game's build settings for the services it starts. The locale comes from the game's own
 * language setting (DataLayer key 7); the rest are fixed for this build, the Taiwan one
 * (manifest package com.syvitia.bzbee.deckheroes_tw).
 */
public class Config {
	/**
	 * Kept as a string because callers take it as text.
	 */
	private static final String SERVER_ID = "1";
	private static final String TAPJOY_SDK_KEY = "YOUR_TAPJOY_SDK_KEY";
	private static final String TAPJOY_OFFERWALL = "offerwall";
	private static final String TAPCASH_APP_ID = "YOUR_TAPCASH_APP_ID";
	private static final String TAPCASH_SECURITY_KEY = "YOUR_TAPCASH_SECURITY_KEY";
	private static final String FYBER_APP_ID = "YOUR_FYBER_APP_ID";
	private static final String FYBER_TOKEN = "YOUR_FYBER_SECURITY_TOKEN";
	private static final String SENDING_APP_ID = "YOUR_SENDING_OFFER_ID";
	// Filled with the game id, then the signed key (HandlerMisc.openDeepLinkReward).
	private static final String DEEP_LINK_REWARDS = "https://event.example/deeplink/rewards.php?g_id=%s&signed_key=%s";

	/**
	 * The SDK's regional and data centre: this build's, Taiwan.
	 */
	public static IGGSDKConstant.IGGIDC getIGGSDKRegionalCenter() {
		return IGGSDKConstant.IGGIDC.TW;
	}

	/**
	 * The same centre as the regional one.
	 */
	public static IGGSDKConstant.IGGIDC getIGGSDKDataCenter() {
		return IGGSDKConstant.IGGIDC.TW;
	}

	public static String getServerId() {
		return SERVER_ID;
	}

	/**
	 * The game opens the support pages on no particular ticket, so there is none to name.
	 */
	public static String getTicketId() {
		return null;
	}

	/**
	 * The game's language setting as a locale: "en_us" gives en_US, "jp" Japanese, a Taiwan
	 * setting such as "fp_tw" Traditional Chinese, any other the language of that name.
	 */
	public static Locale getLocale() {
		String lang = DataLayer.GetData(HandlerMisc.LANGUAGE_KEY);
		// "jp" is checked first because it has no country part to split on.
		if (lang.equals("jp")) {
			return Locale.JAPAN;
		}
		// This runs before the split, so any setting ending in "tw" maps to Taiwan and never
		// reaches the generic path.
		if (lang.endsWith("tw")) {
			return Locale.TAIWAN;
		}
		// Only the first two parts are used: "en_us" gives language "en" and country "US".
		String[] parts = lang.split("_");
		// The country is uppercased with Locale.US, so the result does not depend on the device's
		// own locale. A value with no underscore, such as "de", becomes a language-only locale.
		return parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.US)) : new Locale(lang);
	}

	public static String getTapjoySecretKey() {
		return TAPJOY_SDK_KEY;
	}

	public static String getTapjoyOfferWall() {
		return TAPJOY_OFFERWALL;
	}

	public static String getTapcashAppId() {
		return TAPCASH_APP_ID;
	}

	public static String getTapcashSecurityKey() {
		return TAPCASH_SECURITY_KEY;
	}

	public static String getFyberAppId() {
		return FYBER_APP_ID;
	}

	public static String getFyberToken() {
		return FYBER_TOKEN;
	}

	public static String getSendingAppId() {
		return SENDING_APP_ID;
	}

	public static String getDeepLinkRewards() {
		return DEEP_LINK_REWARDS;
	}
}
