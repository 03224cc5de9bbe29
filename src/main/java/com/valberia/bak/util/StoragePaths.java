package com.valberia.bak.util;

import android.os.Environment;

/**
 * Folders on external storage. Both end in a separator, so callers append file names directly.
 */
public class StoragePaths {

	/** The app's folder. */
	public static final String APP_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bak/";

	/** Cached videos, one file per video: video id + ".mp4". */
	public static String cacheDir = APP_FOLDER + "cache/";
}
