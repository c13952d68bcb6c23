package com.twitter.sdk.android.core;

/** Stand-in for Twitter's app credentials (Twitter's Fabric SDK is on no registry). */
public class TwitterAuthConfig {
	public final String consumerKey;
	public final String consumerSecret;

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
}
