/*
 * Holds one track's title, description, file and track type as public fields; note that the
 * constructor takes the file first.
 */
package com.fennolor.kidsunited;

/**
 * One track of a playlist.
 */
public class AudioItem {

	public String title;
	public String description;
	/**
	 * The track's file path or URL, as MediaPlayer takes it.
	 */
	public String file;
	public String trackType;

	public AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
