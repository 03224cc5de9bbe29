/*
 * Formats durations for display. format truncates milliseconds to whole seconds, then
 * formatDuration splits them into hours, minutes and seconds.
 */
package com.valberia.bak.util;

import java.util.Locale;

public class TimeFormatter {

	/** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
	public static String format(int millis) {
		return formatDuration(millis / 1000);
	}

	/** Seconds as "mm:ss", or "h:mm:ss" from one hour on; e.g. 75 gives "01:15", 3725 "1:02:05". */
	public static String formatDuration(int seconds) {
		int hours = seconds / 3600;
		// Minutes left after removing whole hours; for example, 3725 % 3600 = 125, and 125 / 60 =
		// 2.
		int minutes = seconds % 3600 / 60;
		int rest = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, rest);
	}
}
