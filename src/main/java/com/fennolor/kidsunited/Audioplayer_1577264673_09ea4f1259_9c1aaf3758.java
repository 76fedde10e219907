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
	static final String PLAYLIST_FILENAME = PLAYLIST_ID + ".playlist";
	/**
	 * How long the tags may take before dialog 2 shows the track without them.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000;

	String lastErrorTitle;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoComment;
	String trackInfoDescription;
	boolean trackInfoReady;

	private final Handler handler = new Handler();
	private final List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> trackTitles;
	private TextView statusView;
	private AudioService audioService;
	private CharSequence trackInfoText;
	private TrackInfoTask trackInfoTask;
	private Runnable trackInfoFallback;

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

		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.BCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
		startService(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		access$5300(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		super.onDestroy();
	}

	/**
	 * With no saved playlist, the player's own is built from its string arrays, and saved.
	 */
	private void expandPlaylist() {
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
		tracks.clear();
		trackTitles.clear();
		for (AudioItem track : playlist.tracks) {
			tracks.add(track);
			trackTitles.add(track.title);
		}
	}

	private void play(AudioItem item) {
		if (audioService != null) {
			lastErrorTitle = null;
			audioService.play(new MediaRequest(item.file, item.title, new Audioplayer_1577264673_09ea4f1259_9c1aaf3758$16(this, item)));
		}
	}

	/**
	 * Shows the item's status; an error names the track whose title the listener recorded.
	 */
	static void access$3300(Audioplayer_1577264673_09ea4f1259_9c1aaf3758 player, AudioItem item, MediaStatus status) {
		switch (status) {
			case PREPARING:
				player.statusView.setText(player.getString(R.string.status_preparing, item.title));
				break;
			case PLAYING:
				player.statusView.setText(player.getString(R.string.status_playing, item.title));
				break;
			case COMPLETED:
				player.statusView.setText(player.getString(R.string.status_completed, item.title));
				break;
			default:
				player.statusView.setText((player.lastErrorTitle != null)
						? player.getString(R.string.status_error_title, player.lastErrorTitle)
						: player.getString(R.string.status_error));
				break;
		}
	}

	/**
	 * Shows dialog 3 while the tags are read; the answer goes to a $17, and a $18 shows the track
	 * without them if no answer comes in time.
	 */
	private void requestTrackInfo(AudioItem item) {
		access$5300(this);
		trackInfoReady = false;
		showDialog(3);
		trackInfoFallback = new Audioplayer_1577264673_09ea4f1259_9c1aaf3758$18(this, item);
		handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLISECS);
		trackInfoTask = new TrackInfoTask(new Audioplayer_1577264673_09ea4f1259_9c1aaf3758$17(this, item));
		trackInfoTask.execute(item.file);
	}

	/**
	 * Builds dialog 2's text from the track info fields.
	 */
	static void access$5100(Audioplayer_1577264673_09ea4f1259_9c1aaf3758 player) {
		final StringBuilder text = new StringBuilder();
		appendLine(text, player.getString(R.string.track_info_artist), player.trackInfoArtist);
		appendLine(text, player.getString(R.string.track_info_album), player.trackInfoAlbum);
		appendLine(text, player.getString(R.string.track_info_year), player.trackInfoYear);
		appendLine(text, player.getString(R.string.track_info_comment), player.trackInfoComment);
		appendLine(text, "", player.trackInfoDescription);
		player.trackInfoText = text;
	}

	private static void appendLine(StringBuilder text, String label, String value) {
		if ((value != null) && (value.length() > 0)) {
			text.append(label).append(value).append('\n');
		}
	}

	/**
	 * Cancels the pending fallback and the read of the tags.
	 */
	static void access$5300(Audioplayer_1577264673_09ea4f1259_9c1aaf3758 player) {
		player.handler.removeCallbacks(player.trackInfoFallback);
		if (player.trackInfoTask != null) {
			player.trackInfoTask.cancel(true);
		}
	}

	/**
	 * Clears the track info request and drops the last dialog 2, so that the next one is built
	 * from the current fields.
	 */
	static void access$5500(Audioplayer_1577264673_09ea4f1259_9c1aaf3758 player) {
		player.trackInfoTask = null;
		player.trackInfoFallback = null;
		player.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Reads a track's tags off the main thread; an exception posts a $19 instead of an answer.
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
				retriever.setDataSource(files[0], new HashMap<String, String>());
				final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				retriever.release();
				return ((artist == null) && (album == null) && (year == null)) ? null : new TrackInfo(artist, album, year);
			} catch (IOException | RuntimeException e) {
				cancel(false);
				handler.post(new Audioplayer_1577264673_09ea4f1259_9c1aaf3758$19(Audioplayer_1577264673_09ea4f1259_9c1aaf3758.this));
				return null;
			}
		}

		@Override
		protected void onPostExecute(TrackInfo trackInfo) {
			callback.onTrackInfo(trackInfo);
		}
	}
}
