package com.fennolor.kidsunited;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A LayoutManager which generates a column-based grid layout by
 * dynamically calculating the number of spans based on the width of the
 * recycler view.
 *
 * On tablets it picks the span count whose column width comes closest to
 * the screen width divided by the current span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the layout manager does not keep a detached view alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * Holds the last value passed to setSpanCount; each recalculation starts from it.
	 */
	protected int spanCount;


	/**
	 * Constructor supporting all of the
	 * {@link android.support.v7.widget.GridLayoutManager#GridLayoutManager(android.content.Context,
	 * int)} parameters.
	 *
	 * @param context  The view context.
	 * @param spanCount column count of the grid
	 * @see android.support.v7.widget.GridLayoutManager#GridLayoutManager(android.content.Context,
	 * int)
	 */
	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
		// Empty rather than null, so get() can be called before attach.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Composes the span count from the attached view and a target span count.
	 *
	 * @return the span count
	 */

	protected final int calculateSpanCount(final int spanCount) {

		int computedSpanCount = spanCount;

		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {

			// Do nothing

		} else if (recyclerView.getWidth() == 0) {

			// The view has no width yet: add a listener that recalculates
			// the span count once the view has been laid out, and then
			// removes itself.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRefreshListener(recyclerView));

		} else {

			// Do this only for tablets
			final Context context = recyclerView.getContext();
			if (DisplayUtils.isTablet(context)) {

				final int viewWidth = recyclerView.getWidth();

				// spanCount must be at least 1, or this division and the one in the loop divide by
				// zero. Example: a screen width of 1280 with spanCount 4 gives a target of 320.
				final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;

				// Try span counts from spanCount to (spanCount + 8), until we have found the column count
				// which gives us a column pixel width closest to targetColumnWidth
				int bestSpanCount = spanCount;
				int bestDiffPxs = Integer.MAX_VALUE;
				int prevDiffPxs = Integer.MAX_VALUE;
				for (int i = 0; i < 9; i++) {
					final int tSpanCount = spanCount + i;
					// Example: a view width of 2000 gives 500, 400, 333 and 285 for counts 4 to 7.
					// The diffs are 180, 80, 13 and 35, so the loop stops at 7 and picks 6.
					final int tColumnWidth = viewWidth / tSpanCount;
					final int tDiffPxs = Math.abs(tColumnWidth - targetColumnWidth);
					// Column width only shrinks as the count grows, so the diff falls and then
					// rises. The first rise ends the search.
					if (tDiffPxs < bestDiffPxs) {
						// Got a better candidate
						bestSpanCount = tSpanCount;
						bestDiffPxs = tDiffPxs;
					} else if (tDiffPxs > prevDiffPxs) {
						// possibly reached the tipping point already
						break;
					}
					prevDiffPxs = tDiffPxs;
				}
				computedSpanCount = bestSpanCount;

			} else {
				// Keep original count for smartphones
			}
		}

		return computedSpanCount;
	}


	/**
	 * Keeps a reference to the recycler view and recalculates the span count.
	 * If the view has no width yet, an OnGlobalLayoutListener sets the
	 * number of spans once the view has been measured and laid out.
	 *
	 * @param recyclerView representing the recycler view
	 */
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// Recalculated on every attach, using the count from the previous calculation as the base.
		setSpanCount(calculateSpanCount(spanCount));
	}


	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// With the reference cleared, a later calculation returns the count unchanged.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(final int spanCount) {

		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}


	/**
	 * Recalculates the span count once the recycler view has been laid out,
	 * and then removes itself.
	 */

	protected final class SpanRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanRefreshListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			final RecyclerView recyclerView = this.recyclerView;
			// removeOnGlobalLayoutListener exists only from JELLY_BEAN; the older name covers
			// earlier releases.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// The listener is removed before recalculating, so the layout caused by
				// setSpanCount does not call it again. If the width is still 0, calculateSpanCount
				// adds a new listener.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			final GridLayoutManager glm = (GridLayoutManager)recyclerView.getLayoutManager();
			glm.setSpanCount(calculateSpanCount(spanCount));
		}
	}


}
