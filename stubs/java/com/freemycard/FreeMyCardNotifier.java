package com.freemycard;

/** Stand-in for FreeMyCard's result callback (FreeMyCard's SDK is on no registry). */
public interface FreeMyCardNotifier {
	void connectSuccess();
	void connectFailure();
}
