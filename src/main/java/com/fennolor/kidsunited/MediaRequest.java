/*
 * A value passed to AudioService: the track's source and title plus a listener for status changes
 * and errors, with the error codes as negative constants.
 */
package com.fennolor.kidsunited;

/**
 * A track for AudioService to play, and who hears how it goes.
 */
public class MediaRequest {

	/**
	 * MediaPlayer reported an error while preparing or playing the track.
	 */
	public static final int ERROR_PLAYBACK = -1;
	/**
	 * The media server died: the fault is not the track's.
	 */
	public static final int ERROR_SERVER_DIED = -2;
	/**
	 * The track's file or URL could not be opened.
	 */
	public static final int ERROR_DATA_SOURCE = -3;

	public interface Listener {
		void onStatus(MediaStatus status);

		void onError(String title, int errorCode);
	}

	/**
	 * These fields are package-private and final, so only this package reads them and a request
	 * cannot be pointed at another track.
	 */
	final String source;
	final String title;
	final Listener listener;

	public MediaRequest(String source, String title, Listener listener) {
		this.source = source;
		this.title = title;
		this.listener = listener;
	}
}
