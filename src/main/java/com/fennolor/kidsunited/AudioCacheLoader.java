/*
 * Handles each request on IntentService's worker thread, one at a time. It reads the named file
 * into a new map, registers that map with AudioCacheService and announces the outcome through the
 * local broadcast manager.
 */
package com.fennolor.kidsunited;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app's cache file named in the FILENAME extra and registers its map with
 * AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND or ERROR with the start
 * intent's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
		String result;
		try
		{
			// Registered before LOADED is sent, as AudioCacheService looks the map up by name.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		}
		catch(FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e)
		{
			result = "ERROR";
		}
		Intent answer = new Intent("com.fennolor.kidsunited.AudioCacheLoader.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the start intent's extras are sent back, so a receiver can tell which file and
		// request the answer belongs to.
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
