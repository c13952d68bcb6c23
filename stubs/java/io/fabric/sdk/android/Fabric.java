package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric, the kit loader Twitter's SDK starts through (on no registry): it keeps the
 * kits it was given; with no network none of them reaches its service.
 */
public class Fabric {
	private static Fabric s_instance;
	public final List<Kit> kits;

	private Fabric(Kit[] kits) {
		this.kits = Arrays.asList(kits);
	}

	/**
	 * Each call replaces the instance, unlike Fabric, which keeps the first.
	 */
	public static synchronized Fabric with(Context context, Kit... kits) {
		s_instance = new Fabric(kits);
		return s_instance;
	}
}
