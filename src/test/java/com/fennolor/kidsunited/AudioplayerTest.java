/*
 * Drives the player screen through Robolectric. Setup binds AudioService, builds the activity,
 * then hands each started service intent to a new playlist manager until the list has rows. The
 * tests tap or long-press rows and read the status line, the latest dialog or toast, and the
 * player's lastErrorTitle and trackInfoReady fields. Playback and tag lookups come from
 * ShadowMediaPlayer and ShadowMediaMetadataRetriever entries keyed by track URL, so a test must
 * register them before it acts. Playlist and tag work finishes off the main thread, which is why
 * waitFor polls and idles the looper.
 */
package com.fennolor.kidsunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The player as Android runs it: its playlist manager runs the intents it starts, AudioService is
 * bound to it, and Robolectric's media shadows stand for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

	/**
	 * Track URLs in playlist order, index for index with the titles the list shows. The media
	 * shadows answer only for a data source registered under the same string, so they must match
	 * what the player loads.
	 */
	private static final String[] FILES = {"https://audio.example.com/track1.mp3",
			"https://audio.example.com/track2.mp3", "https://audio.example.com/track3.mp3"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rebuilt for every test by startPlayer, with a fresh binding and a loaded list.
	 */
	private Audioplayer_1577264673_09ea4f1259_9c1aaf3758 player;
	private ListView list;

	/**
	 * Tries at most 500 times with 10 ms sleeps, about five seconds in all. It idles the main
	 * looper after each sleep so that callbacks posted from worker threads run. The final assert
	 * fails the test if the condition never became true.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Before
	public void startPlayer() throws InterruptedException {
		// The binder of a fully set-up AudioService is registered first, so that it is in place
		// when setup() runs the activity's lifecycle and the activity binds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.setupService(AudioService.class).onBind(null));
		player = Robolectric.buildActivity(Audioplayer_1577264673_09ea4f1259_9c1aaf3758.class).setup().get();
		list = (ListView) player.findViewById(R.id.playlist);
		// Android runs each intent that the player starts in its playlist manager.
		waitFor(() -> {
			// Robolectric only records started services, so each queued intent is taken off and
			// run through a new manager instance with flags 0 and start id 1.
			final Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				Robolectric.buildService(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.class, started)
						.create().startCommand(0, 1);
			}
			// True once the playlist produced by the manager has reached the list's adapter.
			return list.getAdapter().getCount() > 0;
		});
	}

	private String status() {
		return ((TextView) player.findViewById(R.id.player_status)).getText().toString();
	}

	private void longPress(int position) {
		// The listener is called directly with a null view and the position doubling as id, so the
		// player's handler gets nothing but position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private static String message(Dialog dialog) {
		// AlertDialog puts its message text in the platform's message TextView, which this reads.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void tracksShowAndATapPlaysThroughAudioService() {
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Second song", list.getAdapter().getItem(1));
		assertTrue(app.getFileStreamPath(Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PLAYLIST_FILENAME).exists());

		// MediaInfo(60000, 100) is a 60-second track that takes 100 ms to prepare. The status
		// therefore reads Loading until the clock moves 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[0]), new ShadowMediaPlayer.MediaInfo(60000, 100));
		shadowOf(list).performItemClick(0);
		assertEquals("Loading First song…", status());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Playing First song", status());
	}

	@Test
	public void errorNamesTheTrackOnlyForCodeMinusOne() {
		// Both tracks prepare at once (delay 0) and raise an error 10 ms into playback, which the
		// 50 ms idles cover. Only the error's what code differs between them.
		final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
		broken.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[0]), broken);
		final ShadowMediaPlayer.MediaInfo serverDied = new ShadowMediaPlayer.MediaInfo(60000, 0);
		serverDied.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[1]), serverDied);

		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("First song", player.lastErrorTitle);
		assertEquals("Unable to play First song", status());

		shadowOf(list).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The second error clears lastErrorTitle, so the field reflects the latest error only, and
		// the status falls back to a generic text.
		assertNull(player.lastErrorTitle);
		assertEquals("Unable to play the track", status());
	}

	@Test
	public void trackInfoShowsTheTagsOrToastsAnError() throws InterruptedException {
		// Registered under the URL with an empty header map. The retriever shadow answers only a
		// data source equal to this one.
		final DataSource tagged = DataSource.toDataSource(FILES[0], new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		longPress(0);
		waitFor(() -> player.trackInfoReady);
		// Artist, album and year, then the track number counted from 1, so position 0 shows Track
		// 1.
		assertEquals("Artist: The Choir\nAlbum: Songs\nYear: 2015\nTrack 1\n", message(ShadowDialog.getLatestDialog()));

		// The lookup for position 2 throws. This must surface as a toast and leave trackInfoReady
		// false.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILES[2], new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		longPress(2);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to get the track's info", ShadowToast.getTextOfLatestToast());
		assertFalse(player.trackInfoReady);
	}

	@Test
	public void eachInfoRequestShowsItsOwnTrackAndWithoutAnAnswerInTimeNoTags() throws InterruptedException {
		final DataSource tagged = DataSource.toDataSource(FILES[0], new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		longPress(0);
		waitFor(() -> player.trackInfoReady);
		final AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("First song", shadowOf(first).getTitle().toString());
		// Closing the first dialog makes the next latest dialog belong to the second request.
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// From here AsyncTasks go to an executor that never runs them, so the lookup never answers
		// and only the timeout can finish the request.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		longPress(1);
		// The dialog is already showing before any answer arrives.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Advancing the clock by exactly TRACK_INFO_TIMEOUT_MILLISECS fires the timeout. The
		// dialog then shows only the track number, with no tags.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1577264673_09ea4f1259_9c1aaf3758.TRACK_INFO_TIMEOUT_MILLISECS));
		assertTrue(player.trackInfoReady);
		final AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(second.isShowing());
		assertEquals("Second song", shadowOf(second).getTitle().toString());
		assertEquals("Track 2\n", message(second));
	}
}
