/*
 * Supplies the class names that a dashboard turns into one card each.
 */
package com.fennolor.kidsunited;

import android.content.Context;

/**
 * Gives a DashboardAdapter the class names of the activities it lists, one card each.
 */
public interface ClassNamesProvider {

	String[] getClassNamesArray(Context context);
}
