/*
 * A single-method callback whose implementations must accept a null argument.
 */
package com.fennolor.kidsunited;

/**
 * Receives a track's tags, or null where the track has none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
