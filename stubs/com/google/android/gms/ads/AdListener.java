/*
 * Stand-in for the ad service's interstitial listener. The stand-in interstitial only ever calls
 * onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
