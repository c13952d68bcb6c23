package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

/** Stand-in for Twitter's Fabric kit (on no registry): it holds the app's credentials. */
public class Twitter extends Kit {
	public final TwitterAuthConfig authConfig;

	public Twitter(TwitterAuthConfig authConfig) {
		this.authConfig = authConfig;
	}
}
