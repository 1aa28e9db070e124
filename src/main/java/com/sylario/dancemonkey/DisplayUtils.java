/*
 * Reads screen facts from the context's current resource configuration and display metrics.
 */
package com.sylario.dancemonkey;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
	private DisplayUtils() {
	}

	/**
	 * True for large and extra large screens.
	 */
	static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size values rise from SMALL through NORMAL and LARGE to XLARGE, so this test takes
		// both large classes; UNDEFINED is lowest and counts as not large.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen width in pixels.
	 */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
