/*
 * Implements ItemBindingUtils for the dashboard. inflate creates a DashboardItemBinding without
 * attaching it, because RecyclerView attaches item views itself. bind casts back to that type, so
 * it only accepts bindings that inflate made.
 */
package com.fennolor.kidsunited;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.fennolor.kidsunited.databinding.DashboardItemBinding;

/**
 * The dashboard's cards: a DashboardItemBinding per section, titled from activity_000_titles.
 */
public class ItemBindingHelper implements ItemBindingUtils {

	@Override
	public ViewDataBinding inflate(final LayoutInflater inflater, final ViewGroup parent) {
		return DashboardItemBinding.inflate(inflater, parent, false);
	}

	@Override
	public void bind(final ViewDataBinding binding, final int position, final Drawable image) {
		final DashboardItemBinding item = (DashboardItemBinding) binding;
		item.itemTitle.setText(item.getRoot().getResources()
				.getStringArray(R.array.activity_000_titles)[position]);
		item.itemImage.setImageDrawable(image);
	}
}
