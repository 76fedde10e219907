/*
 * Runs the same cases against each player's PlaylistManager. The player name given as the
 * parameter determines the class and the action and broadcast prefixes. Each test registers one
 * local receiver for all five broadcast actions, clears the static current playlist, and passes
 * intents to onStartCommand. send() then waits for the expected number of broadcasts. The
 * manager's static readStatus, getCurrentPlaylist and setCurrentPlaylist are reached by
 * reflection, so the persisted status and the shared playlist are checked alongside each
 * broadcast.
 */
package com.fennolor.kidsunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Both playlist managers, each as Android runs an IntentService: intents go through
 * onStartCommand to its worker thread, and the answers come back as local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extras use one prefix for both players. Actions and broadcasts use a prefix that contains
	 * the player name.
	 */
	private static final String EXTRA = "com.fennolor.kidsunited.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each name gives one run of every test and also labels it.
		return Arrays.asList(new Object[][] {
				{"Audioplayer_1577263768_546e0ce442_658307c8ff"},
				{"Audioplayer_1577264673_09ea4f1259_9c1aaf3758"}});
	}

	private final String player;
	private final String prefix;
	private final Class<? extends IntentService> managerClass;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main thread, so it only grows while send() idles the looper.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private IntentService manager;
	/**
	 * Increases across all send() calls, so each start gets its own id as on a device.
	 */
	private int startId;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String player) throws ClassNotFoundException {
		this.player = player;
		prefix = "com.fennolor.kidsunited." + player + ".PlaylistManager.";
		// Construction fails if no class named after the player with the _PlaylistManager suffix
		// exists.
		managerClass = (Class<? extends IntentService>) Class.forName("com.fennolor.kidsunited." + player + "_PlaylistManager");
	}

	@Before
	public void startManager() throws Exception {
		final IntentFilter filter = new IntentFilter();
		// An intent that carries categories matches only a filter that has each of them. This lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The playlist is static, so whatever an earlier test or the other parameter left behind
		// is cleared first.
		setCurrentPlaylist(null);
		// Only create() runs here. Intents arrive through send(), so each test controls exactly
		// what is queued.
		manager = Robolectric.buildService(managerClass).create().get();
	}

	private Intent action(String name) {
		return new Intent(prefix + "action." + name, null, app, managerClass);
	}

	private Intent load(String filename, long maxAgeMillisecs) {
		// maxAgeMillisecs limits how old the saved file may be. The first test loads with 5 ms
		// after a 20 ms sleep and gets STALE.
		return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
	}

	private Intent expand(String filename) {
		// Asks the manager to fill the playlist from the four resource arrays and then save it
		// under the file name.
		return action("EXPAND").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1577264673_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1577264673_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1577264673_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1577264673_track_types);
	}

	/**
	 * Starts the intents and returns the last broadcast once there are as many as expected.
	 */
	private Intent send(int expectedBroadcasts, Intent... intents) throws InterruptedException {
		// Drops earlier broadcasts so the count covers only these intents.
		broadcasts.clear();
		for (Intent intent : intents) {
			manager.onStartCommand(intent, 0, ++startId);
		}
		// Polls for about five seconds, idling the looper so that broadcasts sent from the worker
		// thread reach the receiver.
		for (int i = 0; (i < 500) && (broadcasts.size() < expectedBroadcasts); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expectedBroadcasts, broadcasts.size());
		// Returns the last broadcast. Earlier ones stay in the broadcasts list for the caller to
		// inspect.
		return broadcasts.get(expectedBroadcasts - 1);
	}

	private PlaylistStatus readStatus() throws Exception {
		// The target is null because the method is static. readStatus is given the application as
		// its ContextWrapper.
		return (PlaylistStatus) managerClass.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app);
	}

	private Playlist getCurrentPlaylist() throws Exception {
		return (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	private void assertStatus(PlaylistStatus expected, Intent broadcast) throws Exception {
		// The status sent by enum name in the broadcast must equal the one readStatus reports.
		assertEquals(expected.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
		assertEquals(expected, readStatus());
	}

	@Test
	public void expandedPlaylistIsSavedThenLoadedFreshOrFoundStale() throws Exception {
		// Expanding needs a current playlist to fill. Without one, as the next test shows, it ends
		// in ERROR_EXPANDING.
		setCurrentPlaylist(new Playlist(player, "Songs"));

		// An expand that also saves gives two broadcasts: EXPANDED first, then SAVED.
		final Intent saved = send(2, expand("songs.json"));
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		// The audio service is handed the expanded playlist.
		final Field audioServicePlaylist = AudioService.class.getDeclaredField("currentPlaylist");
		audioServicePlaylist.setAccessible(true);
		// Same instance, so the manager passes its playlist object to AudioService.
		assertSame(getCurrentPlaylist(), audioServicePlaylist.get(null));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
		assertEquals(PlaylistStatus.SAVED, readStatus());

		setCurrentPlaylist(null);
		// A load with a one-day limit right after saving finds the file fresh and rebuilds the
		// current playlist from it, track by track.
		final Intent loaded = send(1, load("songs.json", 86400000L));
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(player, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, readStatus());
		final Playlist playlist = getCurrentPlaylist();
		assertEquals("Songs", playlist.title);
		final String[] titles = app.getResources().getStringArray(R.array.audioplayer_1577264673_titles);
		final String[] files = app.getResources().getStringArray(R.array.audioplayer_1577264673_files);
		assertEquals(titles.length, playlist.tracks.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], playlist.tracks.get(i).title);
			assertEquals(files[i], playlist.tracks.get(i).file);
		}

		// After 20 ms the file is older than the 5 ms limit used next.
		Thread.sleep(20);
		final Intent stale = send(1, load("songs.json", 5));
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertStatus(PlaylistStatus.STALE, stale);
	}

	@Test
	public void missingFileIsNotFoundAndNothingToExpandIsAnError() throws Exception {
		// The file was never written, so the result is NOT_FOUND; a max age of 0 never comes into
		// play.
		final Intent notFound = send(1, load("missing.json", 0));
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notFound.getAction());
		assertStatus(PlaylistStatus.NOT_FOUND, notFound);

		final Intent error = send(1, expand("songs.json"));
		assertEquals(prefix + "broadcast.ERROR", error.getAction());
		assertStatus(PlaylistStatus.ERROR_EXPANDING, error);
	}

	@Test
	public void cancelBeforeTheQueuedWorkIsHandledCancelsIt() throws Exception {
		setCurrentPlaylist(new Playlist(player, "Songs"));
		// CANCEL is started before EXPAND, so the expand is still queued when the cancel is
		// handled. Only one broadcast arrives, and no file is written.
		final Intent expandCancelled = send(1, action("CANCEL"), expand("songs.json"));
		assertStatus(PlaylistStatus.CANCELLED_EXPANDING, expandCancelled);
		assertFalse(app.getFileStreamPath("songs.json").exists());

		// A load started after the cancelled expand also reports CANCELLED_LOADING rather than
		// NOT_FOUND, even though no file exists.
		final Intent loadCancelled = send(1, load("songs.json", 0));
		assertEquals(prefix + "broadcast.ERROR", loadCancelled.getAction());
		assertStatus(PlaylistStatus.CANCELLED_LOADING, loadCancelled);
	}
}
