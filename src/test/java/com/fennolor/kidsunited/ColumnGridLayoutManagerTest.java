/*
 * Checks the span count of ColumnGridLayoutManager on a 2000px-wide RecyclerView in two
 * configurations. The tablet width gives a recalculated count, and the phone width keeps the count
 * passed to the constructor.
 */
package com.fennolor.kidsunited;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The screen is 1280px wide (mdpi) and the list 2000px: from 4 spans the target column is 320px,
 * and 6 spans (333px) come closest.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private RecyclerView showList() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView list = new RecyclerView(activity);
		// A fixed 2000px width makes the span arithmetic in the class comment independent of the
		// screen size.
		activity.setContentView(list, new ViewGroup.LayoutParams(2000, 100));
		return list;
	}

	private static ColumnGridLayoutManager attach(final RecyclerView list) {
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(list.getContext(), 4);
		list.setLayoutManager(manager);
		return manager;
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
	public void tabletPicksTheSpanCountClosestToTheTargetColumnWidth() {
		final RecyclerView list = showList();
		// Idling first lays out the list, so the manager attached afterwards already sees its
		// width.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, attach(list).getSpanCount());
	}

	@Test
	@Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
	public void phoneKeepsTheGivenSpanCount() {
		final RecyclerView list = showList();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, attach(list).getSpanCount());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
	public void listWithoutWidthIsRecalculatedOnceLaidOut() {
		// Attached before layout, the manager sees no width and keeps 4. The idle that lays out
		// the list must then move it to 6.
		final RecyclerView list = showList();
		final ColumnGridLayoutManager manager = attach(list);
		assertEquals(4, manager.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, manager.getSpanCount());
	}
}
