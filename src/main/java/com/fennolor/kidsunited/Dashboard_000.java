/*
 * Configures the root dashboard by overriding the base dashboard's hooks with fixed values: no ads
 * or background image, toolbar and share action on, and a 4-column grid with span limits.
 * Launchable screens come from the string array resource activity_000_classes, indexed by item
 * position. A tap arrives at the holder-based onItemClick, which forwards position, item id and
 * binding to the four-argument overload. That overload looks up the class name and may tag the
 * card's views with transition names matched to the target's app bar layout. It then starts the
 * target through ActivityLauncher and resets the shared NavigationState fields.
 */
package com.fennolor.kidsunited;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.kidsunited.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard Activity that lists the app's sections and opens the one that was tapped.
 */
public class Dashboard_000 extends DashboardActivity
		implements ItemBindingProvider, ClassNamesProvider{

    /**
     * Theme checks used by this dashboard.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * This is the root dashboard.
     */
    private static final boolean rootDashboard = true;

    private boolean itemClicked = false;
    private boolean firstStart = true;

    @Override
    protected boolean getShowAdsOnDashboard(){return false;}
    /**
     * This DashboardActivity does not display a background image.
     */
    @Override
    protected int getBackgroundImageDrawableId(){return 0;}
    @Override
    protected boolean getBackgroundImageEnabled(){return false;}
    @Override
    protected boolean isToolbarEnabled() {return true;}
    @Override
    protected boolean isShareActionEnabled() {return true;}
    @Override
    protected boolean isDetailActivity() {return false;}

    // Only a dashboard that is not the root one can navigate up to a parent.
    @Override
    protected boolean isParentReachable() {return !isRootDashboard() && (themeHelper.matchesTheme(this, "material"));}
    /**
     * Always true, so isParentReachable above always returns false, and because && short-circuits,
     * matchesTheme is never called.
     */
    @Override
    protected boolean isRootDashboard() {return rootDashboard;}
	@Override
	protected boolean isHiddenActivity(){return false;}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes Android finish any activities above an existing dashboard in
	 * the task instead of stacking a second dashboard.
	 */
	public static Intent createIntent(final Context context) {
		// No Extras needed for this Activity.
		return new Intent(context, Dashboard_000.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	// Binding class used for the dashboard items.
	public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }
	
	// Casts a generic binding to the dashboard item binding.
	public DashboardItemBinding getBinding(ViewDataBinding binding){
		// Class.cast passes null through as null and throws ClassCastException for any binding
		// that is not a DashboardItemBinding.
		return DashboardItemBinding.class.cast(binding);
	}
	
	// Class names of the activities listed on this dashboard.
	@Override
	public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Class names of the activities listed on this dashboard.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array as getClassNamesArray, but through this activity's own resources
        // rather than a supplied context.
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }
	
	// Provider for a static ItemBindingHelper.
	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Created on first call only; later calls, from any instance, get the same helper.
		if (itemBindingUtils == null)
			itemBindingUtils = new ItemBindingHelper();

		return itemBindingUtils;
	}
	/**
	 * Static, so one helper is shared by every instance for the life of the process.
	 */
	private static ItemBindingHelper itemBindingUtils;

    /**
     * Layout settings of this dashboard.
     */
    @Override
    protected int getLayoutStyle(){return 0;}
    @Override
    protected boolean getLayoutMatchNaturalSpanSize(){return true;}
    @Override
    protected int getLayoutColumns(){return 4;}
    @Override
    protected int getLayoutMaxSpansPortrait(){return 4;}
    @Override
    protected int getLayoutMaxSpansLandscape(){return 5;}
    @Override
    protected int getLayoutMinSpans(){return 4;}
    @Override
    protected boolean getHandleCustomWindowColor(){return true;}

    @Override
    protected int getDecorationType(){return 1;}
    @Override
    protected float getDecorationSize(){return 4.0F;}
    @Override
    protected float getLayoutMinSpanSize(){return 180.0F;}
    @Override
    protected float getLayoutMaxSpanSize(){return 0.0F;}
	
	/**
	 * Generic activity lifecycle method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Uses the same string resource as getActivityTitleForAnalytics, so the toolbar title and
        // the analytics title match.
        setToolbarTitle(R.string.Dashboard_000_activity_title);

	}
	
	/**
	 * Creates the adapter for the dashboard items.
	 */
	@Override
	protected DashboardAdapter createAdapter() {
		return (new DashboardAdapter(this, this, "3:1"));
	}
	
	/**
	 * Sets the dashboard layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}
	
	/**
	 * The class array is read again on each click, and the item position indexes straight into it.
	 */
	public void onItemClick(final View view, final int position, final long id, final ViewDataBinding adtBinding) {
		final Resources res = getResources();
		final String[] classes = res.getStringArray(R.array.activity_000_classes);
		// Positions past the end do nothing; with five class names, positions 5 and above return
		// without launching.
		if (position >= classes.length) return;
		final String activityClass = classes[position];

		// Tag the clicked item's views and collect the shared elements that fit
		// the app bar of the activity being opened.
		if (animateTransitions) {
			// Looks up the target activity's layout and then its app_bar_layout attribute, which
			// decides how the card's views map onto the new screen.
			final int layoutId = ActivityLayoutResolver.resolveAttr(
					ActivityLayoutResolver.resolveLayout(this, activityClass), R.attr.app_bar_layout);
			final boolean transformImage;
			final boolean transformActionBar;
			// transformImage sends the card image to "app_bar_layout", and transformActionBar
			// sends the title to "collapsing_toolbar"; a collapsing bar with an image keeps the
			// image as "activity_image", and any unlisted layout maps neither.
			switch (layoutId){
                case R.layout.collapsing_app_bar_no_image:
                    transformImage = true;
                    transformActionBar = true;
                    break;
                case R.layout.collapsing_app_bar_with_image:
                    transformImage = false;
                    transformActionBar = true;
                    break;
                case R.layout.standard_app_bar_no_image:
                    transformImage = true;
                    transformActionBar = false;
                    break;
                default:
                    transformImage = false;
                    transformActionBar = false;
                    break;
            }
			// Assumes the adapter supplied a DashboardItemBinding; any other binding type throws
			// ClassCastException here.
			final DashboardItemBinding cardBinding = (DashboardItemBinding) adtBinding;
			final CardView root = cardBinding.itemRoot;
			// Names carry the item id so cards stay distinct; an item with id 7 gets
			// "item_root_7", "item_image_7" and "item_title_7".
			if (root != null)
				ViewCompat.setTransitionName(root, "item_root_" + id);
			final ImageView image = cardBinding.itemImage;
			if (image != null)
				ViewCompat.setTransitionName(image, "item_image_" + id);
			final View statusBar = findViewById(android.R.id.statusBarBackground);
			final View navBar = findViewById(android.R.id.navigationBarBackground);
			// At most five pairs are added: image, title, status bar, navigation bar and app bar.
			final List<Pair<View, String>> viewsTransition = new ArrayList<>(8);
			// For example, a bitmap image with the collapsing_app_bar_with_image layout becomes
			// "activity_image", while a ColorDrawable image always becomes "app_bar_layout".
			if(image != null)
				viewsTransition.add(Pair.create(image, (!(image.getDrawable() instanceof ColorDrawable)
							&& !transformImage)
						? "activity_image"
						: "app_bar_layout"));
			final TextView title = cardBinding.itemTitle;
			if(title != null) {
				ViewCompat.setTransitionName(title, "item_title_" + id);
				viewsTransition.add(Pair.create(title, (transformActionBar
						? "collapsing_toolbar"
						: "toolbar")));
			}
			viewsTransition.add(Pair.create(statusBar, "android:status:background"));
			viewsTransition.add(Pair.create(navBar, "android:navigation:background"));
			viewsTransition.add(Pair.create(appbar, "toolbar"));
			final Pair[] sharedElements = viewsTransition.toArray(new Pair[viewsTransition.size()]);
		}
		// The launch happens whether or not the transition views were prepared above.
		ActivityLauncher.start(this, activityClass);
		// After the launch call, clears the pending-transition flag and sets the navigation depth
		// to zero.
		NavigationState.transitionPending = false;
		NavigationState.navigationDepth = 0;
    }


	/**
	 * Click event of each item in the Dashboard.
	 */
	@Override
	public void onItemClick(final View view, final ItemViewHolder viewHolder) {
		// Adapter position, stable item id and the holder's binding are all read from the same
		// ViewHolder at click time.
		onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(),
				viewHolder.binding);
	}

    /**
     * Works depth first: clears each view's background callback, recurses into every child, then
     * empties each group.
     */
    private void unbindDrawables(View view) {
        if (view == null) return;
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            // Children are removed only after the loop, so getChildCount stays stable and every
            // child is visited before removeAllViews.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for every dashboard screen of this class.
        return "Dashboard";
    }
}
