/*
 * Pairs a card's root view, which RecyclerView recycles, with the binding that made it, so bind
 * can reach the card's views without looking them up.
 */
package com.fennolor.kidsunited;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds a dashboard card and its binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

	public final ViewDataBinding binding;

	public ItemViewHolder(final ViewDataBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
