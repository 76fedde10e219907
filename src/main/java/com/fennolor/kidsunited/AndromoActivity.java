/*
 * Gives the app's activities a common base, with a helper that tests the application theme by
 * name. The theme's resource entry name and the wanted family are both lowercased and compared as
 * a substring.
 */
package com.fennolor.kidsunited;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

/**
 * Base of the app's activities.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Theme checks.
	 */
	public static class ThemeHelper {

		/**
		 * Whether the app's theme, by its style name, belongs to the named theme family
		 * (e.g. "material").
		 */
		public boolean matchesTheme(final Context context, final String theme) {
			// This is 0 when the application declares no theme, which gives false without looking
			// up a name.
			final int themeId = context.getApplicationInfo().theme;
			return themeId != 0 && context.getResources().getResourceEntryName(themeId)
					.toLowerCase(Locale.ROOT).contains(theme.toLowerCase(Locale.ROOT));
		}
	}
}
