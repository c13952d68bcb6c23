package com.appsflyer;

import java.util.Map;

/** Stand-in for AppsFlyer's attribution callback (AppsFlyer's SDK is not served). */
public interface AppsFlyerConversionListener {
	void onInstallConversionDataLoaded(Map<String, String> conversionData);
	void onInstallConversionFailure(String errorMessage);
	void onAppOpenAttribution(Map<String, String> conversionData);
	void onAttributionFailure(String errorMessage);
}
