/*
 * Every item starts with an empty file name, not downloaded, READY and at 0 percent, so getPath
 * gives an empty string for an item that has no file yet.
 */
package com.fennolor.kidsunited;

/**
 * One item of an AudioCacheMap: the name of its file in the cache folder, whether that file is
 * downloaded, its status and its download progress in percent.
 */
public class CacheItem
{
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String fileName = "";
	public boolean downloaded;
	public Status status = Status.READY;
	public int progress;


	/**
	 * A new item without a file, as a map gives for a key it does not hold.
	 */
	public static CacheItem empty()
	{
		// A new instance on each call, so a caller that writes to it changes neither a map nor
		// other callers.
		return new CacheItem();
	}
}
