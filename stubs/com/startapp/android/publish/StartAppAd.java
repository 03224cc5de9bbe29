/*
 * Stand-in for the second ad service: it never loads and never shows an ad. isReady is always
 * false, and a load with a listener reports a failed load on the main thread.
 */
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd extends Ad {

	public StartAppAd(Context context) {
	}

	public static void init(Context context, String developerId, String appId) {
	}

	public boolean isReady() {
		return false;
	}

	/**
	 * Makes no request and reports nothing, unlike the library's loadAd, which fetches an ad.
	 */
	public void loadAd() {
	}

	public void loadAd(final AdEventListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onFailedToReceiveAd(StartAppAd.this);
			}
		});
	}

	public void showAd() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
	}
}
