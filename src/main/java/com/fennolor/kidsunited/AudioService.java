/*
 * Plays one track at a time. play releases any current MediaPlayer, then builds a new one whose
 * prepared, completion and error callbacks report to the request's listener, and prepares it
 * asynchronously. onPlaylistLoaded and onPlaylistExpanded store a playlist in a static field.
 */
package com.fennolor.kidsunited;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service, bound by the player: it plays one MediaRequest at a time and
 * reports how it goes to the request's listener. The playlist managers hand it the playlist they
 * loaded or expanded.
 */
public class AudioService extends Service {

	/**
	 * volatile, so a write from another thread is seen by later reads.
	 */
	private static volatile Playlist currentPlaylist;

	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a ServiceBinder wrapping this instance, which the player casts back and
		// reads with getService.
		return new ServiceBinder<>(this);
	}

	/**
	 * Stops the track that is playing, if any, and plays the request's.
	 */
	public void play(final MediaRequest request) {
		// The previous player is released first, so at most one player exists at a time.
		stop();
		player = new MediaPlayer();
		player.setOnPreparedListener(mediaPlayer -> {
			mediaPlayer.start();
			request.listener.onStatus(MediaStatus.PLAYING);
		});
		player.setOnCompletionListener(mediaPlayer -> request.listener.onStatus(MediaStatus.COMPLETED));
		player.setOnErrorListener((mediaPlayer, what, extra) -> {
			// MEDIA_ERROR_SERVER_DIED maps to ERROR_SERVER_DIED; every other value of what maps to
			// ERROR_PLAYBACK.
			fail(request, (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
					? MediaRequest.ERROR_SERVER_DIED : MediaRequest.ERROR_PLAYBACK);
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener, and no COMPLETED follows the ERROR.
			return true;
		});
		try {
			player.setDataSource(request.source);
		} catch (IOException | IllegalArgumentException e) {
			// A bad path or URL fails at once, before PREPARING is reported.
			fail(request, MediaRequest.ERROR_DATA_SOURCE);
			return;
		}
		request.listener.onStatus(MediaStatus.PREPARING);
		player.prepareAsync();
	}

	private void fail(MediaRequest request, int errorCode) {
		stop();
		// onError comes before onStatus(ERROR), so a listener that records the title, as the
		// player's does, already has it when the status is shown.
		request.listener.onError(request.title, errorCode);
		request.listener.onStatus(MediaStatus.ERROR);
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
}
