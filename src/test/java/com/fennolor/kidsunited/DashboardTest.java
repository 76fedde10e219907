/*
 * Tests the dashboard as the launcher starts it. launch() looks up the package's launch intent,
 * builds the activity it names and idles so the list lays out its cards. The tests check the title
 * and the single card, that a tap starts the player named by PLAYER, that a position past the
 * cards starts nothing, the app bar layout resolved for the player, and that teardown detaches the
 * list's adapter. StartApp reuses launch() as well.
 */
package com.fennolor.kidsunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * Fully qualified class name, compared with the component of started intents and passed to
	 * ActivityLayoutResolver.
	 */
	static final String PLAYER = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758";

	/** Starts the activity of the app's launcher intent, as the launcher does. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		final Context context = RuntimeEnvironment.getApplication();
		final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		// Runs pending layout so the RecyclerView has child views to inspect.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static RecyclerView list(final Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.list);
	}

	@Test
	public void launcherIntentOpensTheDashboardWithTheSectionsCards() throws Exception {
		final Activity dashboard = launch().get();
		assertTrue(dashboard instanceof Dashboard_000);
		assertEquals("Kids United", ((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle());
		final RecyclerView list = list(dashboard);
		// One child view means the adapter holds exactly one section card.
		assertEquals(1, list.getChildCount());
		assertEquals("Songs", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText());
	}

	@Test
	public void tapOnACardStartsThePlayer() throws Exception {
		final Dashboard_000 dashboard = (Dashboard_000) launch().get();
		assertTrue(dashboard.animateTransitions);
		list(dashboard).getChildAt(0).performClick();
		assertEquals(PLAYER, shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void positionPastTheSectionsOpensNothing() throws Exception {
		final Dashboard_000 dashboard = (Dashboard_000) launch().get();
		// Position 1 lies just past the only card. The parent and view are null, so the handler is
		// exercised with the position and id alone.
		dashboard.onItemClick(null, 1, 1, null);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	@Test
	public void playerLayoutUsesTheStandardAppBar() {
		// Resolves the layout chosen for the player by class name, then the resource held in that
		// layout's app_bar_layout attribute.
		assertEquals(R.layout.standard_app_bar_no_image, ActivityLayoutResolver.resolveAttr(
				ActivityLayoutResolver.resolveLayout(RuntimeEnvironment.getApplication(), PLAYER),
				R.attr.app_bar_layout));
	}

	@Test
	public void destroyedDashboardLeavesTheListWithoutItsAdapter() throws Exception {
		final ActivityController<? extends Activity> controller = launch();
		final RecyclerView list = list(controller.get());
		// Runs the full teardown so that onDestroy executes.
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}
}
