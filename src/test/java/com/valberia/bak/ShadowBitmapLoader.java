/*
 * Robolectric runs this loadBitmap in place of BitmapLoader's own. A null address, or any address
 * not on a loopback TestServer port, returns null, so only a test's own server is ever fetched.
 * Every other address goes through the reflector to the unshadowed method.
 */
package com.valberia.bak;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;

import com.valberia.bak.util.BitmapLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Test-only shadow of BitmapLoader (registered in robolectric.properties): thumbnails named by
 * the app's own fixed addresses are not fetched in tests; addresses of a test's own server on
 * 127.0.0.1 load for real.
 */
@Implements(BitmapLoader.class)
public class ShadowBitmapLoader {

	@Implementation
	public static Bitmap loadBitmap(String url) {
		if (url == null || !url.startsWith("http://127.0.0.1:")) {
			return null;
		}
		// @Direct and @Static reach BitmapLoader's own static method past this shadow; a plain
		// call to BitmapLoader.loadBitmap would come back here and never end.
		return reflector(Real.class).loadBitmap(url);
	}

	@ForType(BitmapLoader.class)
	interface Real {
		@Static
		@Direct
		Bitmap loadBitmap(String url);
	}
}
