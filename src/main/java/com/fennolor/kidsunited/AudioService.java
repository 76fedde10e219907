package com.fennolor.kidsunited;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service; the playlist managers hand it the playlist they loaded or expanded.
 */
public class AudioService extends Service {

	private static volatile Playlist currentPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
