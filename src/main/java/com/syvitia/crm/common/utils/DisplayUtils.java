package com.syvitia.crm.common.utils;

import android.content.res.Resources;

/**
 * Density-independent pixels to pixels, with the screen's density.
 */
public class DisplayUtils {

	public static int dpToPx(int dp) {
		// +0.5 rounds to nearest: 3dp at density 1.5 gives 4.5 + 0.5, so 5.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static int dp2px(int dp) {
		return dpToPx(dp);
	}
}
