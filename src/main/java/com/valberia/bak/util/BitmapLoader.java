/*
 * Opens the url, decodes the stream into a Bitmap in one blocking call, and always closes the
 * stream. Any exception is printed and turned into a null result.
 */
package com.valberia.bak.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class BitmapLoader {

	/** Downloads and decodes the image (blocking); null when it cannot be fetched or decoded. */
	public static Bitmap loadBitmap(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
