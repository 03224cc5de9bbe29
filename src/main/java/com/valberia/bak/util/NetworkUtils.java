/*
 * Provides two helpers: a connectivity check through ConnectivityManager, and a view-count
 * formatter. The formatter picks a unit by range, divides the count by that unit, and passes the
 * result to shorten.
 */
package com.valberia.bak.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class NetworkUtils {

	/** True when a network connection is up. */
	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing system service is treated like having no active network, so the method returns
		// false instead of throwing.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** E.g. 1 gives "1 view", 950 "950 views", 1500 "1.5K views", 2000000 "2M views". */
	public static String formatViewCount(int count) {
		if (count == 1) {
			return "1 view";
		}
		if (count < 1000) {
			// Negative counts also land here; for example, -5 gives "-5 views".
			return count + " views";
		}
		if (count < 1000000) {
			return shorten(count / 1000.0) + "K views";
		}
		if (count < 1000000000) {
			return shorten(count / 1000000.0) + "M views";
		}
		// Integer.MAX_VALUE (2147483647) reaches this branch and reads "2.1B views".
		return shorten(count / 1000000000.0) + "B views";
	}

	// One decimal, rounded down so 999999 never reads "1000K"; a ".0" is dropped.
	private static String shorten(double value) {
		// For example, 1550 / 1000 = 1.55; times 10 and floored that is 15, divided by 10 it is
		// 1.5.
		double tenths = Math.floor(value * 10) / 10;
		if (tenths == Math.floor(tenths)) {
			return String.valueOf((long) tenths);
		}
		// Locale.US keeps the decimal separator a dot whatever the device locale.
		return String.format(Locale.US, "%.1f", tenths);
	}
}
