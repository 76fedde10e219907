/*
 * Keeps DashboardAdapter independent of the card layout. inflate makes a card's binding once per
 * view holder, and bind refills that binding for each position the holder shows.
 */
package com.fennolor.kidsunited;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Inflates a dashboard's cards and fills them.
 */
public interface ItemBindingUtils {

	ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

	/**
	 * Shows the title of the section at this position over the image.
	 */
	void bind(ViewDataBinding binding, int position, Drawable image);
}
