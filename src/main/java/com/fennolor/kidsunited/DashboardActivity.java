/*
 * Builds a dashboard in onCreate from the subclass's settings. The subclass sets the layout first,
 * then the toolbar is shown or hidden, and the list gets a ColumnGridLayoutManager with
 * getLayoutColumns spans and the subclass's adapter. appbar and animateTransitions are only valid
 * once onCreate has run.
 */
package com.fennolor.kidsunited;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toolbar;

/**
 * An activity that shows sections as a grid of cards in a DetachingRecyclerView and opens the
 * one that is tapped. The app has no ads, analytics, sharing, background images or decoration
 * styles: their settings are declared for subclasses, and not used here.
 */
public abstract class DashboardActivity extends AndromoActivity {

	/**
	 * Whether the window runs activity transitions, so that a tap tags the card's views for them.
	 */
	protected boolean animateTransitions;

	/**
	 * The toolbar of the layout (id toolbar).
	 */
	protected Toolbar appbar;

	protected abstract boolean getShowAdsOnDashboard();
	protected abstract int getBackgroundImageDrawableId();
	protected abstract boolean getBackgroundImageEnabled();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isShareActionEnabled();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isRootDashboard();
	protected abstract boolean isHiddenActivity();
	public abstract String[] getParentClassNamesArray();

	protected abstract int getLayoutStyle();
	protected abstract boolean getLayoutMatchNaturalSpanSize();
	/**
	 * Span count of the grid, before ColumnGridLayoutManager adapts it to a tablet's width.
	 */
	protected abstract int getLayoutColumns();
	protected abstract int getLayoutMaxSpansPortrait();
	protected abstract int getLayoutMaxSpansLandscape();
	protected abstract int getLayoutMinSpans();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract int getDecorationType();
	protected abstract float getDecorationSize();
	protected abstract float getLayoutMinSpanSize();
	protected abstract float getLayoutMaxSpanSize();

	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Sets a layout that holds a toolbar (id toolbar) and a DetachingRecyclerView (id list).
	 */
	protected abstract void setContentView();

	protected abstract DashboardAdapter createAdapter();

	/**
	 * Called when a card is tapped.
	 */
	public abstract void onItemClick(View view, ItemViewHolder viewHolder);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, since every findViewById below looks in the layout that this call sets.
		setContentView();
		animateTransitions = getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

		appbar = (Toolbar) findViewById(R.id.toolbar);
		// GONE rather than INVISIBLE, so a hidden toolbar takes up no space.
		appbar.setVisibility(isToolbarEnabled() ? View.VISIBLE : View.GONE);

		// The cast requires the view with id list to be a DetachingRecyclerView; any other view
		// type throws ClassCastException.
		final DetachingRecyclerView list = (DetachingRecyclerView) findViewById(R.id.list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
		list.setAdapter(createAdapter());
	}

	/**
	 * Needs onCreate to have run first, because appbar is null before then.
	 */
	protected void setToolbarTitle(final int resId) {
		appbar.setTitle(resId);
	}
}
