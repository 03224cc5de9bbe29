/*
 * Thin java.io.File wrappers that report success as a boolean. createFolder checks isDirectory
 * first because mkdirs returns false for a folder that already exists.
 */
package com.valberia.bak.util;

import java.io.File;

public class FileUtils {

	/** Creates the folder and any missing parents; true when it exists afterwards. */
	public static boolean createFolder(String path) {
		File folder = new File(path);
		return folder.isDirectory() || folder.mkdirs();
	}

	/** True when the file was there and is now deleted. */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
