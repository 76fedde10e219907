/*
 * Feeds a RecyclerView one card per entry of the provider's class-name array. The provider's
 * ItemBindingUtils inflates each card and fills it with a title and a placeholder image whose
 * intrinsic size sets the card's shape. Every holder's click goes to DashboardActivity.onItemClick
 * with the clicked view and that holder, so the activity can read the holder's current position.
 */
package com.fennolor.kidsunited;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One card per class name of the provider; a tap goes to the activity's onItemClick.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

	/**
	 * Fill colour of the placeholder drawable that onBindViewHolder hands to bind.
	 */
	private static final int PLACEHOLDER_COLOR = 0xFFC5CAE9;

	private final DashboardActivity activity;
	private final ItemBindingUtils itemBindingUtils;
	private final String[] classNames;
	private final int ratioWidth;
	private final int ratioHeight;

	/**
	 * @param aspectRatio width:height of the cards' images, e.g. "3:1"
	 */
	public <P extends ItemBindingProvider & ClassNamesProvider> DashboardAdapter(
			final DashboardActivity activity, final P provider, final String aspectRatio) {
		this.activity = activity;
		itemBindingUtils = provider.getItemBindingUtils();
		classNames = provider.getClassNamesArray(activity);
		// "3:1" splits into ["3", "1"], giving ratioWidth 3 and ratioHeight 1. A string without a
		// colon throws ArrayIndexOutOfBoundsException, and a non-number throws
		// NumberFormatException.
		final String[] ratio = aspectRatio.split(":");
		ratioWidth = Integer.parseInt(ratio[0]);
		ratioHeight = Integer.parseInt(ratio[1]);
		// Stable ids come from getItemId, which uses the position; that works because classNames
		// does not change after construction.
		setHasStableIds(true);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final ItemViewHolder holder = new ItemViewHolder(
				itemBindingUtils.inflate(LayoutInflater.from(parent.getContext()), parent));
		// The listener is set once per holder, not on each bind. It captures the holder, so a
		// click reports whatever position the holder is bound to at that moment.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				activity.onItemClick(view, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final ItemViewHolder holder, final int position) {
		// A plain colour whose intrinsic size gives the image view (adjustViewBounds) the ratio.
		itemBindingUtils.bind(holder.binding, position, new ColorDrawable(PLACEHOLDER_COLOR) {
			@Override
			public int getIntrinsicWidth() {
				return ratioWidth;
			}

			@Override
			public int getIntrinsicHeight() {
				return ratioHeight;
			}
		});
	}

	@Override
	public int getItemCount() {
		// bind indexes the helper's own title array by position, so that array must have at least
		// this many entries.
		return classNames.length;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}
}
