/*
 * Runs in the foreground while it writes. onStartCommand shows the shared notification, then the
 * worker thread looks the map up in AudioCacheService and calls save. save holds the map's lock,
 * so changes from the main thread wait until the write is done. The outcome goes out as a local
 * broadcast.
 */
package com.fennolor.kidsunited;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under the FILENAME extra into the app's
 * file of that name. Answers SAVED, or ERROR when no map is registered or the file cannot be
 * written, with the start intent's extras.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * The id of the notification that the saver and the updater show in the foreground.
	 */
	static final int NOTIFICATION_ID = 1;


	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}


	/**
	 * The notification of a service that AudioCacheService starts with startForegroundService, on
	 * the channel that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
	}


	/**
	 * AudioCacheService starts the saver with startForegroundService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called before the intent is queued, because a service started with
		// startForegroundService must call startForeground within a short time or the system stops
		// it.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when no map is registered or when save throws.
		String result = "ERROR";
		if(map != null)
		{
			try
			{
				map.save(this, filename);
				result = "SAVED";
			}
			catch(IOException e)
			{
			}
		}
		Intent answer = new Intent("com.fennolor.kidsunited.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
