/*
 * Starts an activity of this app from its fully qualified class name, using an explicit intent
 * with no extras or flags.
 */
package com.fennolor.kidsunited;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's activities by class name.
 */
public final class ActivityLauncher {

	private ActivityLauncher() {
	}

	public static void start(final Activity activity, final String className) {
		activity.startActivity(new Intent().setClassName(activity, className));
	}
}
