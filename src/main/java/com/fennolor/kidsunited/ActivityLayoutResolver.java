/*
 * Finds an activity's layout from its class name, then reads one attribute off that layout's root
 * element. resolveLayout must run before resolveAttr, because it stores the app's Resources in the
 * static field that resolveAttr reads.
 */
package com.fennolor.kidsunited;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Locale;

/**
 * The layouts of the app's activities, and the attributes on their roots.
 */
public final class ActivityLayoutResolver {

	/**
	 * The app's resources, kept by resolveLayout for resolveAttr.
	 */
	private static Resources resources;

	private ActivityLayoutResolver() {
	}

	/**
	 * An activity's layout is named after its class up to the first '_', lowercased, plus
	 * "_main": Audioplayer_… uses audioplayer_main. 0 if there is no such layout.
	 */
	public static int resolveLayout(final Context context, final String className) {
		resources = context.getApplicationContext().getResources();
		// Example: com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758 gives
		// "Audioplayer". Locale.ROOT keeps the lowercasing the same in every device locale.
		final String name = className.substring(className.lastIndexOf('.') + 1).split("_")[0];
		return resources.getIdentifier(name.toLowerCase(Locale.ROOT) + "_main", "layout",
				context.getPackageName());
	}

	/**
	 * The resource that the root of a layout (given by resolveLayout) sets for an attribute, e.g.
	 * app_bar_layout; 0 if none.
	 */
	public static int resolveAttr(final int layoutId, final int attr) {
		if (layoutId == 0) return 0;
		final XmlResourceParser parser = resources.getLayout(layoutId);
		try {
			int type;
			// Skips ahead to the first start tag, which is the layout's root element.
			while ((type = parser.next()) != XmlPullParser.START_TAG
					&& type != XmlPullParser.END_DOCUMENT) {
			}
			// asAttributeSet exposes the root tag's attributes, and asking for only attr puts its
			// value at index 0. getResourceId gives 0 when the root does not set it.
			final TypedArray values = resources.obtainAttributes(Xml.asAttributeSet(parser),
					new int[]{attr});
			final int value = values.getResourceId(0, 0);
			values.recycle();
			return value;
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// Closed in finally, so the parser is released on success and on exception alike.
			parser.close();
		}
	}
}
