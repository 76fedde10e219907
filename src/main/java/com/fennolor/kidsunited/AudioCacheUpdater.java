/*
 * Records a finished download in another cache file's map, on IntentService's worker thread and in
 * the foreground under the saver's notification. It uses the map registered in AudioCacheService
 * when there is one, and only otherwise reads the file or starts a new map. After saving, it
 * announces the outcome as a local broadcast.
 */
package com.fennolor.kidsunited;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Takes SET_DOWNLOADED for a download that finished for another cache file than the current one:
 * records the download under KEY, with the file name of PATH, in the map of the cache file named
 * in AUDIO_CACHE_FILENAME and saves that file. The map is the one registered under that name, or
 * else the one in the file, or else a new one. Answers SAVED, or ERROR when the file cannot be
 * read or written, with the start intent's extras (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}


	/**
	 * AudioCacheService starts the updater with startForegroundService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.fennolor.kidsunited.extra.KEY");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, filename);
				}
				catch(FileNotFoundException e)
				{
					// A missing file is not an error here: a new map of the default size is
					// started and then saved.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setDownloaded(key, true);
			// Example: PATH "/data/cache/audio/1a2b_song.mp3" stores "1a2b_song.mp3", which
			// getPath later joins back onto the cache path.
			map.setFileName(key, new File(intent.getStringExtra("com.fennolor.kidsunited.extra.PATH")).getName());
			// Status is set last, so a listener told DOWNLOADED already finds the flag and the
			// file name set.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
			result = "SAVED";
		}
		catch(IOException e)
		{
		}
		Intent answer = new Intent("com.fennolor.kidsunited.AudioCacheUpdater.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
