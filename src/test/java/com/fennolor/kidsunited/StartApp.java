/*
 * Manual entry point that starts the app through DashboardTest.launch() and prints the dashboard's
 * title and texts. With -Dsection=N it clicks the card at adapter position N-1 and builds the
 * activity the click started, with AudioService bound. It then runs every started service for
 * about two seconds before printing that screen. Its Runner switches Robolectric to native
 * graphics before any test runs, except on Arm Linux, where DRAWS is false and show() takes no
 * screenshot.
 */
package com.fennolor.kidsunited;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The app's start, run on request only: mvn -q test -Dtest=StartApp [-Dsection=N]. Starts the
 * launcher intent's activity, prints what it shows, and given a section taps its card and shows the
 * screen that opens. Screenshots go to target/ where Robolectric's native graphics draw.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

	/**
	 * False only on Linux with an Arm architecture; evaluated once when the class loads.
	 */
	static final boolean DRAWS = !(System.getProperty("os.name").startsWith("Linux")
			&& System.getProperty("os.arch").matches("aarch64|arm.*"));

	public static class Runner extends RobolectricTestRunner {
		static {
			// Set in a static block, so the property is in place before the runner sets up
			// Robolectric.
			if (DRAWS) System.setProperty("robolectric.graphicsMode", "NATIVE");
		}

		public Runner(final Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	@Test
	public void start() throws Exception {
		final Activity dashboard = DashboardTest.launch().get();
		show(dashboard, "section", "dashboard");
		final String section = System.getProperty("section");
		if (section == null) return;
		final RecyclerView.ViewHolder card = ((RecyclerView) dashboard.findViewById(R.id.list))
				.findViewHolderForAdapterPosition(Integer.parseInt(section) - 1);
		if (card != null) card.itemView.performClick();
		final Intent next = shadowOf(dashboard).getNextStartedActivity();
		if (next == null) {
			System.out.println("section " + section + " opens nothing");
			return;
		}
		System.out.println("opened: " + next.getComponent().getClassName());
		// As Android would, AudioService is bound to whoever binds it, and started services run.
		shadowOf(dashboard.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(dashboard, AudioService.class), Robolectric.setupService(AudioService.class).onBind(null));
		final Activity screen = Robolectric.buildActivity(Class.forName(
				next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Each of 100 rounds runs at most one queued service, in a new instance with start id i.
		// It then sleeps 20 ms and idles, giving worker threads about two seconds to answer.
		for (int i = 1; i <= 100; i++) {
			final Intent started = shadowOf(dashboard.getApplication()).getNextStartedService();
			if (started != null) Robolectric.buildService(Class.forName(started.getComponent().getClassName())
					.asSubclass(Service.class), started).create().startCommand(0, i);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		show(screen, "text", "section-" + section);
	}

	/** Prints the title and the other texts shown, and saves a screenshot. */
	private static void show(final Activity activity, final String label, final String name) throws Exception {
		final View bar = activity.findViewById(R.id.toolbar);
		System.out.println("title: " + (bar instanceof Toolbar ? ((Toolbar) bar).getTitle() : activity.getTitle()));
		final StringBuilder texts = new StringBuilder();
		collect(activity.findViewById(android.R.id.content), texts);
		final String[] lines = texts.toString().split("\n");
		// Starts at 1 because collect puts a newline before every text, so lines[0] is always
		// empty.
		for (int i = 1; i < lines.length; i++) System.out.println(label + " " + i + ": " + lines[i]);
		if (!DRAWS) {
			System.out.println("no screenshot: Robolectric's native graphics do not draw on Arm Linux");
			return;
		}
		final View root = activity.getWindow().getDecorView();
		// Sized from the decor view after layout. Bitmap.createBitmap rejects a zero width or
		// height.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist,
		// as it does in a Maven build.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/" + name + ".png");
	}

	/** The texts shown outside the toolbar, in view order. */
	private static void collect(final View view, final StringBuilder texts) {
		// Hidden views and the whole toolbar subtree are skipped; show() prints the toolbar's
		// title separately.
		if (!view.isShown() || view.getId() == R.id.toolbar) return;
		if (view instanceof TextView && ((TextView) view).length() > 0)
			texts.append('\n').append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
