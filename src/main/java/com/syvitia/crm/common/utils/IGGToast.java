/*
 * Lazily creates one shared instance that holds the application context, so a toast can outlive
 * the page that asked for it.
 */
package com.syvitia.crm.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for the CRM pages, shown with the application context.
 */
public class IGGToast {

	private static IGGToast instance;
	private Context context;

	private IGGToast(Context context) {
		// Keeps the application context rather than the caller's, so the singleton holds no
		// activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so two first calls cannot create two instances; the contexts of later calls are
	 * ignored.
	 */
	public static synchronized IGGToast sharedInstance(Context context) {
		if (instance == null) {
			instance = new IGGToast(context);
		}
		return instance;
	}

	public void show(int resId) {
		show(context.getString(resId));
	}

	public void show(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
