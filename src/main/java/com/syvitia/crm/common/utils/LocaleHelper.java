/*
 * Sets the JVM default locale and rewrites the context's resource configuration with it, so later
 * lookups through these resources use that locale.
 */
package com.syvitia.crm.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Shows a context's resources in the given locale.
 */
public class LocaleHelper {

	public static void setLocale(Context context, Locale locale) {
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		// Works on a copy of the current configuration, so only the locale changes.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
