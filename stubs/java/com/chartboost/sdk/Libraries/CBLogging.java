package com.chartboost.sdk.Libraries;

/** Stand-in for Chartboost's log levels (Chartboost's SDK is not served). */
public class CBLogging {
	public enum Level { NONE, INTEGRATION, ALL }
}
