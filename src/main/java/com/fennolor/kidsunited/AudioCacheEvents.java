/*
 * Holds the listener type through which an AudioCacheMap reports each status set on one of its
 * items.
 */
package com.fennolor.kidsunited;

/**
 * Events of the audio cache.
 */
public interface AudioCacheEvents
{
	/**
	 * Told of every status change of a cache item, by its key.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
