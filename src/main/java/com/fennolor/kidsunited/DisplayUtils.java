/*
 * Static screen queries that read the context's resource configuration and display metrics, used
 * to size the dashboard grid.
 */
package com.fennolor.kidsunited;

import android.content.Context;

/**
 * Screen facts used to size the dashboard grid.
 */
public final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * A tablet is a device whose smallest width is at least 600dp.
	 */
	public static boolean isTablet(final Context context) {
		// smallestScreenWidthDp does not change with rotation, so a device counts as a tablet in
		// both orientations.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The screen width in pixels, in the current orientation.
	 */
	public static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
