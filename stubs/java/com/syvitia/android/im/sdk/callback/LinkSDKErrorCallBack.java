package com.syvitia.android.im.sdk.callback;

/** Stand-in for the maker's live-chat SDK error callback (the SDK is not in this repository). */
public interface LinkSDKErrorCallBack {
	void onGetError(int code, String message);
}
