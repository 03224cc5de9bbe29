/*
 * Stand-in for the second ad service's load listener. The stand-in StartAppAd only ever calls
 * onFailedToReceiveAd.
 */
package com.startapp.android.publish;

public interface AdEventListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
