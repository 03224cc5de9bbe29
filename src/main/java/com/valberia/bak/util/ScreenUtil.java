/*
 * Reads screen size and density from the context's DisplayMetrics. dpToPixels multiplies by
 * density, so 10 dp on a screen with density 2.0 gives 20 pixels.
 */
package com.valberia.bak.util;

import android.content.Context;

public class ScreenUtil {

	/** Screen width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Screen height in pixels. */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static float dpToPixels(int dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
