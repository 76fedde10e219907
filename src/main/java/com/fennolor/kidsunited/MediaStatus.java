/*
 * Values passed to MediaRequest.Listener.onStatus as a track's playback moves on.
 */
package com.fennolor.kidsunited;

/**
 * Where the playback of a MediaRequest stands.
 */
public enum MediaStatus {
	PREPARING,
	PLAYING,
	COMPLETED,
	ERROR
}
