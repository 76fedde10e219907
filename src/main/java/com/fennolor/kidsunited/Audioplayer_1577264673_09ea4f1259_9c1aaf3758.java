/*
 * Loads the player's playlist through its PlaylistManager, asks for the playlist to be built from
 * string arrays when none is saved, and lists the tracks by title. A tap sends the track to the
 * bound AudioService with a PlaybackListener that writes each status into the status line. A long
 * press reads the track's tags in a TrackInfoTask, racing a TrackInfoFallback posted on the
 * handler. Whichever of the two runs first cancels the other, fills the shared trackInfo fields
 * and shows dialog 2. A failed read instead removes dialog 3 and shows a toast.
 */
package com.fennolor.kidsunited;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The audio player: lists its playlist's tracks, plays a tapped one through AudioService and
 * shows a long-pressed one's tags.
 */
public class Audioplayer_1577264673_09ea4f1259_9c1aaf3758 extends Activity {

	static final String PLAYLIST_ID = "Audioplayer_1577264673_09ea4f1259_9c1aaf3758";
	/**
	 * The app file that holds the saved playlist, passed to both the load request and the expand
	 * request.
	 */
	static final String PLAYLIST_FILENAME = PLAYLIST_ID + ".playlist";
	/**
	 * How long the tags may take before dialog 2 shows the track without them.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000;

	/**
	 * Set by PlaybackListener.onError, cleared by play before each request, and read by showStatus
	 * when an error is shown.
	 */
	String lastErrorTitle;
	/**
	 * Filled by TrackInfoAnswer or TrackInfoFallback and read by buildTrackInfoText.
	 * trackInfoTitle becomes dialog 2's title.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoComment;
	String trackInfoDescription;
	/**
	 * Set false when a request starts and true once dialog 2's text has been built.
	 */
	boolean trackInfoReady;

	/**
	 * Created with the activity on the main thread, so the runnables posted here (fallback and
	 * error) run on the same thread as the dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept in the same order as trackTitles, so a list position indexes both; showPlaylist always
	 * refills them together.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> trackTitles;
	private TextView statusView;
	private AudioService audioService;
	/**
	 * Dialog 2's message, built again for every request.
	 */
	private CharSequence trackInfoText;
	/**
	 * Kept so that cancelTrackInfoRequest can stop the pending request; cleared by
	 * clearTrackInfoRequest.
	 */
	private TrackInfoTask trackInfoTask;
	private Runnable trackInfoFallback;

	/**
	 * NOT_LOADED means no playlist was saved, so the player asks for one to be built. LOADED and
	 * EXPANDED both mean the manager's current playlist is ready to show.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showPlaylist(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is the ServiceBinder that AudioService.onBind returns. Until this runs,
			// audioService is null and taps on tracks are ignored.
			audioService = ((ServiceBinder<AudioService>) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer_main);
		((Toolbar) findViewById(R.id.toolbar)).setTitle(R.string.audioplayer_1577264673_title);
		statusView = (TextView) findViewById(R.id.player_status);
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		final ListView list = (ListView) findViewById(R.id.playlist);
		list.setAdapter(trackTitles);
		list.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			requestTrackInfo(tracks.get(position));
			return true;
		});

		// The receiver is registered before the load request starts, so an answer that comes back
		// quickly is not missed.
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.BCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// BIND_AUTO_CREATE creates the service if needed and keeps it alive while the player is
		// bound.
		bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
		// The manager answers LOADED or NOT_LOADED, which arrive at playlistReceiver.
		startService(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Runs first, so a pending fallback is dropped and a running tag read never delivers its
		// answer after the activity is gone.
		cancelTrackInfoRequest();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		super.onDestroy();
	}

	/**
	 * With no saved playlist, the player's own is built from its string arrays, and saved.
	 */
	private void expandPlaylist() {
		// The manager's current playlist is replaced by a new Playlist of this id and title before
		// the expand request starts, and EXPANDED then shows that playlist.
		Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.setCurrentPlaylist(
				new Playlist(PLAYLIST_ID, getString(R.string.audioplayer_1577264673_title)));
		startService(new Intent(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.class)
				.putExtra(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
				.putExtra(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1577264673_files)
				.putExtra(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1577264673_titles)
				.putExtra(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1577264673_descriptions)
				.putExtra(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1577264673_track_types));
	}

	private void showPlaylist(Playlist playlist) {
		// Both lists are cleared first, so a later LOADED or EXPANDED replaces the tracks instead
		// of appending to them.
		tracks.clear();
		trackTitles.clear();
		for (AudioItem track : playlist.tracks) {
			tracks.add(track);
			trackTitles.add(track.title);
		}
	}

	private void play(AudioItem item) {
		if (audioService != null) {
			// Reset before each request, so an error that records no title, such as
			// ERROR_SERVER_DIED, shows the generic message rather than an earlier track's title.
			lastErrorTitle = null;
			audioService.play(new MediaRequest(item.file, item.title, new PlaybackListener(item)));
		}
	}

	/**
	 * Shows the item's status; an error names the track whose title the listener recorded.
	 */
	private void showStatus(AudioItem item, MediaStatus status) {
		// Example: a data source failure on "Song" runs onError, which sets lastErrorTitle to
		// "Song", then onStatus(ERROR), which falls to default and shows status_error_title with
		// "Song".
		switch (status) {
			case PREPARING:
				statusView.setText(getString(R.string.status_preparing, item.title));
				break;
			case PLAYING:
				statusView.setText(getString(R.string.status_playing, item.title));
				break;
			case COMPLETED:
				statusView.setText(getString(R.string.status_completed, item.title));
				break;
			default:
				statusView.setText((lastErrorTitle != null)
						? getString(R.string.status_error_title, lastErrorTitle)
						: getString(R.string.status_error));
				break;
		}
	}

	/**
	 * Shows dialog 3 while the tags are read; the answer goes to a TrackInfoAnswer, and a
	 * TrackInfoFallback shows the track without them if no answer comes in time.
	 */
	private void requestTrackInfo(AudioItem item) {
		// Any previous request is cancelled first, so at most one fallback and one task are
		// pending at a time.
		cancelTrackInfoRequest();
		trackInfoReady = false;
		showDialog(3);
		// The fallback is posted before the task starts. A timely answer removes it; otherwise it
		// runs after 10000 ms and cancels the task.
		trackInfoFallback = new TrackInfoFallback(item);
		handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLISECS);
		trackInfoTask = new TrackInfoTask(new TrackInfoAnswer(item));
		trackInfoTask.execute(item.file);
	}

	/**
	 * Builds dialog 2's text from the track info fields.
	 */
	private void buildTrackInfoText() {
		// Example: artist "Ann", empty album and year, and description "Lullaby" give the artist
		// label plus "Ann", a newline, then "Lullaby" and a newline.
		final StringBuilder text = new StringBuilder();
		appendLine(text, getString(R.string.track_info_artist), trackInfoArtist);
		appendLine(text, getString(R.string.track_info_album), trackInfoAlbum);
		appendLine(text, getString(R.string.track_info_year), trackInfoYear);
		appendLine(text, getString(R.string.track_info_comment), trackInfoComment);
		appendLine(text, "", trackInfoDescription);
		trackInfoText = text;
	}

	private static void appendLine(StringBuilder text, String label, String value) {
		// A null or empty value adds no line, so a missing tag never leaves a label on its own.
		if ((value != null) && (value.length() > 0)) {
			text.append(label).append(value).append('\n');
		}
	}

	/**
	 * Cancels the pending fallback and the read of the tags.
	 */
	private void cancelTrackInfoRequest() {
		handler.removeCallbacks(trackInfoFallback);
		if (trackInfoTask != null) {
			// An AsyncTask that has been cancelled never runs onPostExecute, so a late answer is
			// not shown.
			trackInfoTask.cancel(true);
		}
	}

	/**
	 * Clears the track info request and drops the last dialog 2, so that the next one is built
	 * from the current fields.
	 */
	private void clearTrackInfoRequest() {
		trackInfoTask = null;
		trackInfoFallback = null;
		// Managed dialogs are created once and then reused, so without removeDialog, dialog 2
		// would keep the first track's title and text.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Built from trackInfoTitle and trackInfoText as they stand when dialog 2 is first shown
		// after a removeDialog(2).
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		// Any other id goes to Activity, which creates no dialog.
		return super.onCreateDialog(id);
	}

	/**
	 * Reads a track's tags off the main thread; an exception posts a TrackInfoError instead of an
	 * answer.
	 */
	private class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

		private final TrackInfoCallback callback;

		TrackInfoTask(TrackInfoCallback callback) {
			this.callback = callback;
		}

		@Override
		protected TrackInfo doInBackground(String... files) {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// The overload that takes headers accepts a path or a URL, and AudioItem.file may
				// be either.
				retriever.setDataSource(files[0], new HashMap<String, String>());
				final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				retriever.release();
				// When all three tags are missing the result is null, and the answer then shows
				// only the track's title and description.
				return ((artist == null) && (album == null) && (year == null)) ? null : new TrackInfo(artist, album, year);
			} catch (IOException | RuntimeException e) {
				// cancel(false) keeps onPostExecute from running, so on this path only the
				// TrackInfoError posted to the main thread reacts.
				cancel(false);
				handler.post(new TrackInfoError());
				return null;
			}
		}

		@Override
		protected void onPostExecute(TrackInfo trackInfo) {
			// AsyncTask runs this on the main thread, where the dialogs are touched.
			callback.onTrackInfo(trackInfo);
		}
	}

	private class PlaybackListener implements MediaRequest.Listener {
		final AudioItem item;

		PlaybackListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onStatus(MediaStatus status) {
			// The status is shown together with the item this listener was created for.
			showStatus(item, status);
		}

		@Override
		public void onError(String title, int errorCode) {
			// Only ERROR_PLAYBACK and ERROR_DATA_SOURCE record the title. All other codes are
			// ignored.
			switch (errorCode) {
				case MediaRequest.ERROR_PLAYBACK:
				case MediaRequest.ERROR_DATA_SOURCE:
					lastErrorTitle = title;
					break;
			}
		}
	}

	private class TrackInfoAnswer implements TrackInfoCallback {
		final AudioItem item;

		TrackInfoAnswer(AudioItem item) {
			this.item = item;
		}

		/**
		 * All track fields are filled before trackInfoReady is set and dialog 2 is shown. A null
		 * result leaves artist, album and year empty. The comment is always cleared.
		 */
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is dropped and the fallback is removed before any field changes.
			removeDialog(3);
			cancelTrackInfoRequest();
			trackInfoTitle = item.title;
			if (trackInfo != null) {
				trackInfoArtist = trackInfo.artist;
				trackInfoAlbum = trackInfo.album;
				trackInfoYear = trackInfo.year;
			} else {
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
			}
			trackInfoComment = "";
			trackInfoDescription = item.description;
			buildTrackInfoText();
			trackInfoReady = true;
			clearTrackInfoRequest();
			showDialog(2);
		}
	}

	private class TrackInfoFallback implements Runnable {
		final AudioItem item;

		TrackInfoFallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void run() {
			// Fallback with no track info: only the item's title and description are kept. Unlike
			// the answer, clearTrackInfoRequest runs here before the fields are filled.
			removeDialog(3);
			cancelTrackInfoRequest();
			clearTrackInfoRequest();
			trackInfoTitle = item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoComment = "";
			trackInfoDescription = item.description;
			buildTrackInfoText();
			trackInfoReady = true;
			showDialog(2);
		}
	}

	private class TrackInfoError implements Runnable {
		@Override
		public void run() {
			// Dialog 3 is removed and dialog 2 is not shown.
			removeDialog(3);
			Toast.makeText(Audioplayer_1577264673_09ea4f1259_9c1aaf3758.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
