/*
 * Keeps a map of cached audio items for one named cache file at a time, downloads items into it,
 * deletes their files, and works with separate loader, saver, updater and downloader services
 * through local broadcasts. A download request checks the current map, marks the item QUEUED,
 * shows a foreground notification and starts the downloader. The downloader's broadcasts come back
 * to FileDownloaderReceiver, which updates item status, sends this service's own broadcasts, and
 * keeps the activeDownloadCount and pendingDownloads bookkeeping. When that count falls to zero,
 * the service saves the map if it changed and leaves the foreground. Maps are also kept in a
 * static registry keyed by cache file name, so the loader and saver results can find them.
 * onCreate must run before any status change or broadcast, because it sets localBroadcastManager.
 */
package com.fennolor.kidsunited;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheEvents
{
	/**
	 * Also names the SharedPreferences file that holds the "notfound_" markers written by
	 * markNotFound and read by requestMergeAndDelete.
	 */
	private static final String TAG = "AudioCacheService";

	/**
	 * Shared by every instance and kept after the service is destroyed. It is created on first
	 * registration, and the null checks in registerCacheMap keep null keys and values away from
	 * the ConcurrentHashMap, which rejects them.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * lastChangedTime is stamped by each status change of the adopted map and after each load.
	 * lastSavedTime is only set from savingStartTime when the saver confirms. isChangedSinceSave
	 * compares the two.
	 */
	private long lastChangedTime, lastSavedTime, savingStartTime;
	/**
	 * Goes up in showForegroundNotification and down on each finished, cancelled or failed
	 * download for the current file or a pending key. When it reaches zero, the service saves and
	 * calls stopForeground.
	 */
	private int activeDownloadCount;
	/**
	 * Keys of downloads started here or reported as downloading. The set is null when empty,
	 * because each removal site sets it back to null once it empties, so isPending checks for null
	 * first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Map for currentFileName. It is replaced by changeCurrentFile and by a merge-and-delete load,
	 * and set to null only in onDestroy, which is why each public accessor checks it.
	 */
	private AudioCacheMap cacheMap;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so the start notification and the progress updates all come from the
	 * same builder under the same notification id.
	 */
	private NotificationCompat.Builder notificationBuilder;


	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}


	private void showForegroundNotification(Notification notification)
	{
		// Only a download handed to the downloader passes through here, so each call is matched by
		// the finished, cancelled or error broadcast below that decrements the count, which is
		// clamped at zero there.
		activeDownloadCount++;
		// Uses the same id as the progress notify() call in FileDownloaderReceiver, so progress
		// updates replace this notification, and stopForeground(true) removes it.
		startForeground(R.id.audio_download_notification, notification);
	}


	/**
	 * Ignores a null or empty filename. A null map removes the entry instead, so
	 * registerCacheMap("a", null) unregisters "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		if((filename != null) && (filename.length() > 0))
		{
			if(cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null)
			{
				if(map != null)
				{
					cacheMaps.put(filename, map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}


	/**
	 * Returns null for a null or empty name, before anything has been registered, or for a name
	 * with no entry.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap map;
		if((filename != null) && (filename.length() > 0) && (cacheMaps != null))
		{
			map = cacheMaps.get(filename);
		}
		else
		{
			map = null;
		}
		return map;
	}

	/**
	 * Stores "notfound_" + filename as true, so later requestMergeAndDelete calls skip that file.
	 * The marker persists across restarts, and apply() writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putBoolean("notfound_"+ filename, true);
					prefsEditor.apply();
				}
			}
		}
	}

	/**
	 * The callbacks are built here, before onCreate, but they send through localBroadcastManager,
	 * which is only set in onCreate. So they rely on firing only after it.
	 */
	public AudioCacheService()
	{
		super();

		currentFileName = "";
		pendingFileName = "";
		// One callback is shared by every map this service adopts. It turns each delete result
		// into a DELETED broadcast or an ERROR broadcast with a message.
		deleteCallback = new AudioCacheMap.Callback()
		{
			@Override
			public final void onDeleteResult(String key, String path, final boolean success)
			{
				if(success)
				{
					broadcastDeleted(key, path);
				}
				else
				{
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
		// Starting map. onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
		cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		// Each status change stamps lastChangedTime, which makes isChangedSinceSave true. It then
		// broadcasts STATUS_CHANGE with the status name and key, and finally forwards the change
		// to statusListener when one is set.
		cacheItemListener = new AudioCacheEvents.StatusListener()
		{
			@Override
			public final void onStatusChanged(String key, CacheItem.Status status)
			{
				lastChangedTime = System.currentTimeMillis();

				Intent intent = new Intent();
				intent.setAction("com.fennolor.kidsunited.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fennolor.kidsunited.extra.STATUS", status.name());
				intent.putExtra("com.fennolor.kidsunited.extra.FILE", key);
				localBroadcastManager.sendBroadcast(intent);

				if(statusListener != null)
				{
					statusListener.onStatusChanged(key, status);
				}
			}
		};
	}

	/**
	 * Package-visible and set in onCreate. Every broadcast helper below depends on it.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * currentFileName is "" when no cache file is chosen. loadingFileName and savingFileName block
	 * duplicate starts and are matched against loader and saver results. onCreate sets both to ""
	 * when it registers the receivers.
	 */
	private String currentFileName, pendingFileName, loadingFileName, savingFileName;
	/**
	 * Optional outside listener. When it is non-null, cacheItemListener forwards each status
	 * change to it.
	 */
	private AudioCacheEvents.StatusListener statusListener;
	private AudioCacheMap.Callback deleteCallback;
	private AudioCacheEvents.StatusListener cacheItemListener;

	/**
	 * Does nothing for an empty name, a null map, or a file already being saved. Starting a
	 * different file replaces savingFileName. For example, if "a" is saving and then "b" starts, a
	 * later SAVED for "a" no longer matches and is ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		if((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Register the cache map now, so it can later be found when the saver is finished.
			registerCacheMap(filename, cache);
			intent.putExtra("com.fennolor.kidsunited.extra.FILENAME", filename);
			savingFileName = filename;
			savingStartTime = System.currentTimeMillis();
			// ContextCompat uses startForegroundService on API 26+ and plain startService below
			// that.
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}


	/**
	 * If no map is registered for filename, a placeholder is registered at once (the current map
	 * with keepCurrentItems, else an empty one) and its contents arrive later through the loader's
	 * LOADED broadcast. Otherwise the registered map is reused, and with keepCurrentItems the
	 * items of the map being replaced are merged into it.
	 */
	private void changeCurrentFile(String filename, boolean keepCurrentItems)
	{
		AudioCacheMap cache = getCacheMap(filename);
		if(cache == null)
		{
			// The cache map for this file hasn't been loaded yet. So keep the current map, or
			// create a new empty one, and load the map items from disk.
			if(!keepCurrentItems || (cacheMap == null))
			{
				cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			}
			// Attached so status changes of the adopted map are broadcast and stamp
			// lastChangedTime.
			cacheMap.statusListener = cacheItemListener;
			registerCacheMap(filename, cacheMap);
			// loadFile does nothing if this file is already loading, which the loader receiver
			// depends on when it calls back here.
			loadFile(filename);
		}
		else
		{
			// The callbacks are attached again because a registered map may have had them cleared
			// in onDestroy of an earlier instance.
			cache.deleteCallback = deleteCallback;
			cache.statusListener = cacheItemListener;
			// The old current items are merged into the registered map, which then becomes
			// current. An identical map is not merged into itself.
			if(keepCurrentItems && (cacheMap != null) && (cache != cacheMap))
			{
				cache.merge(cacheMap);
			}
			cacheMap = cache;
		}
		// Set last, so later downloads and downloader broadcasts are tagged and matched with the
		// new name.
		currentFileName = filename;
	}


	/**
	 * Saves the current map under currentFileName only when a status change came after the last
	 * confirmed save. startSaving ignores an empty currentFileName.
	 */
	private void saveIfChanged()
	{
		if(isChangedSinceSave())
		{
			startSaving(currentFileName, cacheMap);
		}
	}


	/**
	 * Sent instead of starting a download when the item is available and its file exists.
	 */
	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.fennolor.kidsunited.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennolor.kidsunited.extra.FROM_URI", key);
		intent.putExtra("com.fennolor.kidsunited.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Both times start at zero, so nothing counts as changed until the first status change.
	 * lastSavedTime only moves when the saver confirms the file named in savingFileName, and then
	 * to the time that save started, so a change made while it ran still counts as changed.
	 */
	private boolean isChangedSinceSave()
	{
		return (lastChangedTime > lastSavedTime);
	}


	/**
	 * Uses the "audio_cache" channel that onCreate creates on API 26+. On older versions
	 * NotificationCompat does not use the channel id.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}


	/**
	 * Always saves the current map, whatever filename is given. setCurrentFile first registers
	 * that map under the same name.
	 */
	private void saveCache(String filename)
	{
		startSaving(filename, cacheMap);
	}


	/**
	 * The set is created on first use. The removal code sets it back to null when it empties.
	 */
	private void addPendingDownload(String key)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(key);
	}


	/**
	 * Starts the loader unless this file is already loading, and clears pendingFileName if it
	 * named this file. loadingFileName is cleared again by the loader's result broadcasts.
	 */
	void loadFile(String filename)
	{
		if((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.fennolor.kidsunited.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if(filename.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}


	/**
	 * Clients that bind get a ServiceBinder around this instance, so they call its public methods
	 * directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come before anything that broadcasts, including the listeners built in the
		// constructor.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is not in the support library
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// EMPTY is treated like null, so the service always has its own mutable map to attach
		// listeners to.
		if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cacheMap.statusListener = cacheItemListener;

		// Each receiver is registered once per instance behind a null check. onDestroy unregisters
		// it and sets it back to null.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennolor.kidsunited.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fennolor.kidsunited.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fennolor.kidsunited.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fennolor.kidsunited.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fennolor.kidsunited.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennolor.kidsunited.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fennolor.kidsunited.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fennolor.kidsunited.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennolor.kidsunited.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.fennolor.kidsunited.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.fennolor.kidsunited.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fennolor.kidsunited.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennolor.kidsunited.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.fennolor.kidsunited.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.fennolor.kidsunited.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}


	/**
	 * Receivers are unregistered first, then unsaved changes are handed to the saver, and only
	 * then is the map detached. The map stays in the static registry without this instance's
	 * callbacks.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cacheMap is cleared, since startSaving needs the map. The saver's SAVED
		// reply no longer reaches this instance.
		saveIfChanged();

		if(cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action string. For the SAVE and LOAD actions, an empty FILENAME extra
		// falls back to currentFileName.
		String action = intent.getAction();
		if(action.equals("com.fennolor.kidsunited.AudioCache.action.START"))
		{
			// Nothing to do; starting the service is enough.
		}
		else if(action.equals("com.fennolor.kidsunited.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
			if(((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
			{
				filename = currentFileName;
			}
			// The extra defaults to false, so a SAVE_CACHE request without it always saves.
			boolean ifChanged = intent.getBooleanExtra("com.fennolor.kidsunited.extra.ONLY_IF_CHANGED", false);
			if(!ifChanged || isChangedSinceSave())
			{
				saveCache(filename);
			}
		}
		else if(action.equals("com.fennolor.kidsunited.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
			if(((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
			{
				filename = currentFileName;
			}
			loadFile(filename);
		}
		else if(action.equals("com.fennolor.kidsunited.AudioCache.action.SET_ITEM"))
		{
			// Not supported.
		}
		else if(action.equals("com.fennolor.kidsunited.AudioCache.action.DOWNLOAD"))
		{
			// Forwards the downloader options from the intent to downloadFile. The returned result
			// is discarded on this path.
			downloadFile(
				intent.getStringExtra("com.fennolor.kidsunited.extra.FROM_URI"),
				intent.getBooleanExtra("com.fennolor.kidsunited.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.fennolor.kidsunited.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.fennolor.kidsunited.extra.AUTOPLAY_INTENT"));
		}
		else if(action.equals("com.fennolor.kidsunited.AudioCache.action.DELETE"))
		{
			deleteCacheFile(intent.getStringExtra("com.fennolor.kidsunited.extra.FROM_URI"));
		}
		return START_NOT_STICKY; // This service is *not* restarted automatically by the system if it's killed.
	}


	@Override
	// Called when the user removes the application's task (i.e. swipes it from the open apps list)
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}


	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}


	/**
	 * Returns "" when no map is adopted.
	 */
	public String getCachePath()
	{
		return ((cacheMap != null) ? cacheMap.getCachePath() : "");
	}


	public void setItemFlag(String key, boolean flag)
	{
		if(cacheMap != null)
		{
			cacheMap.setDownloaded(key, flag);
		}
	}

	// Downloads without overwriting an existing file and without autoplay.
	public boolean download(String from)
	{
		return downloadFile(from, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, when its file is already cached, or when a
	 * download was started. Returns false for no map, an empty URI, or no network connection; in
	 * that last case the item's status is left unchanged.
	 */
	public boolean downloadFile(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// If the file is already being downloaded ignore this duplicate request!
		if(isPending(from))
		{
			// Success if already downloading!
			return true;
		}

		if((cacheMap != null) && (from != null) && (from.length() > 0))
		{
			// If this item is already available in the cache
			// and its file exists on disk then return success (true).
			if(!overwrite && cacheMap.isAvailable(from))
			{
				String path = cacheMap.getPath(from);
				File file = new File(path);
				if(file.exists())
				{
					cacheMap.setStatus(from, CacheItem.Status.READY);
					broadcastAlreadyInCache(from, path);
					return true;
				}
			}

			if(NetworkUtils.isConnected(this))
			{
				// Setting the status fires cacheItemListener, which broadcasts STATUS_CHANGE and
				// stamps lastChangedTime.
				cacheMap.setStatus(from, CacheItem.Status.QUEUED);

				// Ensure that the cache path exists, so files can be downloaded into it.
				String path = cacheMap.getCachePath();
				File dir = new File(path);
				// Ensure that the entire folder structure, including all parent folders, are created.
				dir.mkdirs();

				// Generate a file name for the item and store it with the item.
				String fileName = cacheMap.generateFileName(from);
				// The generated name is stored first, so the getPath call below returns the path
				// that contains it.
				cacheMap.setFileName(from, fileName);

				String filePath = cacheMap.getPath(from);

				// The downloader broadcasts come back with AUDIO_CACHE_FILENAME, which
				// FileDownloaderReceiver compares with currentFileName to decide whether the
				// result belongs to the current file.
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.fennolor.kidsunited.extra.FROM_URI", from);
				intent.putExtra("com.fennolor.kidsunited.extra.TO_PATH", filePath);
				intent.putExtra("com.fennolor.kidsunited.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.fennolor.kidsunited.extra.AUTOPLAY", autoplay);
				// Also pass the current file name to the downloader service.
				intent.putExtra("com.fennolor.kidsunited.extra.AUDIO_CACHE_FILENAME", currentFileName);
				// Also include the current system timestamp.
				intent.putExtra("com.fennolor.kidsunited.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
				{
					intent.putExtra("com.fennolor.kidsunited.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.fennolor.kidsunited.extra.OVERWRITE", false);
				// The list is passed so the downloader can refuse these MIME types. Only text/html
				// is listed.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.fennolor.kidsunited.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// Ensure the notification is shown while downloading.
				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				// The foreground notification is shown and the count raised before the downloader
				// starts. The key is added to pendingDownloads right after.
				showForegroundNotification(notification);
				startService(intent);

				addPendingDownload(from);
				return true;
			}
		}
		return false;
	}


	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The count and the pending set change
	 * later, when the downloader's CANCELLED broadcast arrives.
	 */
	public void cancelDownload(String from)
	{
		if((cacheMap != null) && (from != null) && (from.length() > 0))
		{
			CacheItem.Status status = cacheMap.getStatus(from);
			if((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
			{
				Intent intent = new Intent("com.fennolor.kidsunited.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.fennolor.kidsunited.extra.FROM_URI", from);
				intent.putExtra("com.fennolor.kidsunited.extra.TIMESTAMP", System.currentTimeMillis());
				// Also pass the current file name to the downloader service.
				intent.putExtra("com.fennolor.kidsunited.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}


	/**
	 * Returns false unless there is a map, a non-empty key, a network connection and an available
	 * item. It returns true once those hold, even when the stored path is empty and nothing is
	 * deleted.
	 */
	public boolean deleteCacheFile(final String key)
	{
		// The item must currently be in the cache.
		if((cacheMap != null) && (key != null) && (key.length() > 0) && NetworkUtils.isConnected(this) && cacheMap.isAvailable(key))
		{
			final String path = cacheMap.getPath(key);
			if((path != null) && (path.length() > 0))
			{
				File file = new File(path);
				if(file.exists())
				{
					// The map is held here, as the service may be destroyed before the deleter ends.
					final AudioCacheMap map = cacheMap;
					// The callback updates the held map, not whatever cacheMap is when it runs. On
					// success it clears the downloaded flag and sets READY, which fires a
					// STATUS_CHANGE.
					FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback()
					{
						@Override
						public final void onResult(final boolean success)
						{
							if(success)
							{
								map.setDownloaded(key, false);
								map.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							}
							else
							{
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					fileDeleter.execute(path);
				}
				else
				{
					// The file is already gone, so the item is reset straight away, with no
					// DELETED broadcast.
					cacheMap.setDownloaded(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}


	/**
	 * Tells listeners that a download finished, with its source URI and the local path.
	 */
	void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.fennolor.kidsunited.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennolor.kidsunited.extra.FROM_URI", key);
		intent.putExtra("com.fennolor.kidsunited.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Generic error with an empty FILE extra, used when no message or key is available.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.fennolor.kidsunited.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennolor.kidsunited.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Error with a message, tagged with the key or file it concerns.
	 */
	void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.fennolor.kidsunited.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennolor.kidsunited.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.fennolor.kidsunited.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sent when a save or load of the named cache file was cancelled.
	 */
	void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.fennolor.kidsunited.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennolor.kidsunited.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	}


	void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.fennolor.kidsunited.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennolor.kidsunited.extra.FROM_URI", key);
		intent.putExtra("com.fennolor.kidsunited.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sent after a load or a merge has changed the current map.
	 */
	void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.fennolor.kidsunited.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fennolor.kidsunited.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Handles every downloader broadcast. A result is accepted when it is tagged with the current
	 * file name or when its key is already in the current map. cacheMap is used without a null
	 * check, as it is non-null while this receiver is registered.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts intended for any *other* Audio Cache file downloads.
			boolean isCurrentFile;
			String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.AUDIO_CACHE_FILENAME");
			if((filename != null) && filename.equals(currentFileName))
			{
				isCurrentFile = true;
			}
			else
			{
				isCurrentFile = false;
			}

			if("com.fennolor.kidsunited.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.fennolor.kidsunited.extra.FROM_URI");
				if((key != null) && (key.length() > 0) && (isCurrentFile || cacheMap.hasItem(key)))
				{
					String path = intent.getStringExtra("com.fennolor.kidsunited.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

					// Downloads announced by the downloader become pending here too, so their
					// later result will lower the count.
					addPendingDownload(key);

					Intent intent1 = new Intent();
					intent1.setAction("com.fennolor.kidsunited.AudioCache.broadcast.DOWNLOADING");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra("com.fennolor.kidsunited.extra.FROM_URI", key);
					intent1.putExtra("com.fennolor.kidsunited.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(intent1);
				}
			}

			if("com.fennolor.kidsunited.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.fennolor.kidsunited.extra.FROM_URI");
				if((key != null) && (key.length() > 0))
				{
					if(isCurrentFile || cacheMap.hasItem(key))
					{
						String path = intent.getStringExtra("com.fennolor.kidsunited.extra.TO_PATH");
						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.fennolor.kidsunited.extra.AUTOPLAY", false);

						if(autoplay)
						{
							PendingIntent playIntent = intent.getParcelableExtra("com.fennolor.kidsunited.extra.AUTOPLAY_INTENT");
							if(playIntent != null)
							{
								try
								{
									playIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Worked out before the key is removed, because after removal isPending
						// would be false and the count would not go down.
						boolean activeStatus = isCurrentFile || isPending(key);
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// One less download active...
						if(activeStatus)
						{
							activeDownloadCount--;
							// Clamped at zero, so a result for a download this instance never
							// counted cannot push the count below zero.
							if(activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// Runs even when the block above already updated the current map. For example,
					// a key present in the current map but tagged with another file is marked
					// downloaded here and also sent to the updater.
					if(!isCurrentFile)
					{
						// The download belongs to another cache file, so let the updater record it there.
						String path = intent.getStringExtra("com.fennolor.kidsunited.extra.TO_PATH");
						if((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0))
						{
							Intent intent2 = new Intent("com.fennolor.kidsunited.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Baseline all the download intent's original extras.
							if(intent != null)
							{
								// The extras are copied first and the required ones are written
								// after, so AUTOPLAY and AUTOPLAY_INTENT reach the updater and
								// come back in its SAVED broadcast.
								intent2.putExtras(intent.getExtras());
							}
							// Then add/overwrite the required extras.
							intent2.putExtra("com.fennolor.kidsunited.extra.AUDIO_CACHE_FILENAME", filename);
							intent2.putExtra("com.fennolor.kidsunited.extra.KEY", key);
							intent2.putExtra("com.fennolor.kidsunited.extra.PATH", path);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent2);
						}
					}
				}
			}

			if("com.fennolor.kidsunited.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.fennolor.kidsunited.extra.FROM_URI");
				if((key != null) && (key.length() > 0) && (isCurrentFile || cacheMap.hasItem(key)))
				{
					long received = intent.getLongExtra("com.fennolor.kidsunited.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.fennolor.kidsunited.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.fennolor.kidsunited.extra.TO_PATH");
					// Display the name of the file itself...
					if(path != null)
					{
						// Keeps only the last path part, so "/data/x/a.mp3" becomes "a.mp3". A
						// backslash is tried when there is no slash.
						int index = path.lastIndexOf('/');
						if(index < 0)
						{
							index = path.lastIndexOf('\\');
						}
						if(index >= 0)
						{
							path = path.substring(index + 1);
						}
					}
					else
					{
						path = "";
					}
					Notification notification = getNotificationBuilder()
						.setContentText(path)
						.setProgress((int)total, (int)received, false)
						.build();
					// Uses the foreground notification's id, so the progress replaces it instead
					// of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if("com.fennolor.kidsunited.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.fennolor.kidsunited.extra.FROM_URI");
				if((key != null) && (key.length() > 0) && (isCurrentFile || cacheMap.hasItem(key)))
				{
					// The item is marked CANCELLED, but pending and count bookkeeping only applies
					// to the current file or to a key this instance has pending.
					cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

					// One less download active...
					if(isCurrentFile || isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

			if("com.fennolor.kidsunited.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.fennolor.kidsunited.extra.FROM_URI");
				if((key != null) && (key.length() > 0) && (isCurrentFile || cacheMap.hasItem(key)))
				{
					// A non-empty ERROR_MESSAGE is passed on with the key. Otherwise the generic
					// error is sent without any key.
					cacheMap.setStatus(key, CacheItem.Status.ERROR);

					String message = intent.getStringExtra("com.fennolor.kidsunited.extra.ERROR_MESSAGE");
					if((message != null) && (message.length() > 0))
					{
						Intent intent1 = new Intent();
						intent1.setAction("com.fennolor.kidsunited.AudioCache.broadcast.ERROR");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra("com.fennolor.kidsunited.extra.ERROR_MESSAGE", message);
						intent1.putExtra("com.fennolor.kidsunited.extra.FILE", key);
						localBroadcastManager.sendBroadcast(intent1);
					}
					else
					{
						broadcastError();
					}

					// One less download active...
					if(isCurrentFile || isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from the updater, which records downloads that belong to another cache file.
	 * Only keys still pending here lower the count. A SAVED result broadcasts DOWNLOADED whether
	 * or not its key was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.fennolor.kidsunited.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.fennolor.kidsunited.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.fennolor.kidsunited.extra.PATH");

					// AUTOPLAY and its PendingIntent came through the extras copied into the
					// updater request. A cancelled PendingIntent is ignored.
					boolean autoplay = intent.getBooleanExtra("com.fennolor.kidsunited.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent playIntent = intent.getParcelableExtra("com.fennolor.kidsunited.extra.AUTOPLAY_INTENT");
						if(playIntent != null)
						{
							try
							{
								playIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
							}
						}
					}

					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloadCount--;
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}

			if("com.fennolor.kidsunited.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.fennolor.kidsunited.extra.KEY");
				if(key != null && key.length() > 0)
				{
					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

			if("com.fennolor.kidsunited.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.fennolor.kidsunited.extra.KEY");
				if(key != null && key.length() > 0)
				{
					if(isPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * False for a null key or when nothing is pending.
	 */
	boolean isPending(String key)
	{
		return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
	}


	/**
	 * Only results for the file named in savingFileName count. Each outcome clears savingFileName
	 * so that file can be saved again, and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.fennolor.kidsunited.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
				if((filename != null) && filename.equals(savingFileName))
				{
					// For example, with a change at 100, a save starting at 200 and another change
					// at 250, lastSavedTime becomes 200 and the map still counts as changed.
					lastSavedTime = savingStartTime;
					Intent intent1 = new Intent();
					intent1.setAction("com.fennolor.kidsunited.AudioCache.broadcast.SAVED");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra("com.fennolor.kidsunited.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent1);

					savingFileName = "";
					// If a pending file was set then start loading it now...
					if((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if("com.fennolor.kidsunited.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
				if((filename != null) && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);

					savingFileName = "";
					// If a pending file was set then start loading it now...
					if((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if("com.fennolor.kidsunited.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
				if((filename != null) && filename.equals(savingFileName))
				{
					broadcastError();

					savingFileName = "";
					// If a pending file was set then start loading it now...
					if((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}


	/**
	 * Handles loader results. A LOADED result with MERGE_AND_DELETE folds another cache file into
	 * the current one. A plain LOADED result for the current file adopts the loaded map. Results
	 * for a file that is not loading are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.fennolor.kidsunited.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
				if((filename != null) && (filename.length() > 0))
				{
					if(intent.getBooleanExtra("com.fennolor.kidsunited.extra.MERGE_AND_DELETE", false))
					{
						// Merge the loaded map into the current one, then delete the loaded map's file.
						AudioCacheMap cache;
						boolean loaded = false;
						// Only another file's map is merged. The registry must already hold a map
						// for it, or nothing happens and LOADED is not broadcast.
						if((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName))
						{
							cache = getCacheMap(filename);
							if(cache != null)
							{
								if(cache != null)
								{
									cache.deleteCallback = deleteCallback;
									cache.statusListener = cacheItemListener;

									if((cache != cacheMap) && (cacheMap != null))
									{
										// The current items are merged into the loaded map, which
										// then becomes current and is registered under
										// currentFileName instead of its own name.
										cache.merge(cacheMap);
									}
									cacheMap = cache;
									registerCacheMap(currentFileName, cacheMap);
								}

								// The merged file is removed from app storage, marked not found so
								// requestMergeAndDelete will not ask for it again, and dropped
								// from the registry.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if(file.exists())
								{
									new FileDeleter(new FileDeleter.Callback()
									{
										@Override
										public final void onResult(final boolean success)
										{
											// The result of deleting the merged file is ignored.
										}
									}).execute(path);
								}

								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if((filename != null) && (filename.length() > 0) && (cacheMaps != null))
								{
									cacheMaps.remove(filename);
								}

								loaded = true;
							}
						}
						if(loaded)
						{
							// Stamped so the merged result counts as changed and is saved by the
							// next saveIfChanged.
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFileName))
					{
						// MERGE_AND_DELETE is false on this branch, so keepCurrentItems is true
						// and items gathered while loading are merged into the loaded map.
						changeCurrentFile(filename, !intent.getBooleanExtra("com.fennolor.kidsunited.extra.MERGE_AND_DELETE", false));

						if(filename.equals(pendingFileName))
						{
							pendingFileName = "";
						}

						lastChangedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Cleared only after changeCurrentFile, so its loadFile call for a file
						// with no registered map is skipped as already loading.
						loadingFileName = "";
					}
				}
			}
			if("com.fennolor.kidsunited.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
				if((filename != null) && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);

					loadingFileName = "";
				}
			}
			if("com.fennolor.kidsunited.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
				if(intent.getBooleanExtra("com.fennolor.kidsunited.extra.MERGE_AND_DELETE", false))
				{
					// A missing merge source is recorded so it is not requested again. No error is
					// broadcast for it.
					markNotFound(AudioCacheService.this, filename);
				}
				else if((filename != null) && filename.equals(loadingFileName))
				{
					broadcastError();

					loadingFileName = "";
				}
			}
			if("com.fennolor.kidsunited.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.fennolor.kidsunited.extra.FILENAME");
				// Errors from merge-and-delete loads are ignored. Only the file that is actually
				// loading reports an error.
				if(!intent.getBooleanExtra("com.fennolor.kidsunited.extra.MERGE_AND_DELETE", false))
				{
					if((filename != null) && filename.equals(loadingFileName))
					{
						broadcastError();

						loadingFileName = "";
					}
				}
			}
		}
	}


	/**
	 * A null filename is not accepted. Choosing the current name does nothing. With no current
	 * name, the current items are kept in the new file's map. Otherwise the current map is
	 * registered and saved under its own name before the switch, which drops its items.
	 */
	public void setCurrentFile(String filename)
	{
		if(filename.length() > 0)
		{
			if(cacheMap != null)
			{
				if(filename.equals(currentFileName))
				{
					return;
				}
				if((currentFileName == null) || (currentFileName.length() <= 0))
				{
					changeCurrentFile(filename, true);
					return;
				}
				// Save any changes to the current file before changing to the new file...
				registerCacheMap(currentFileName, cacheMap);
				// Must come before changeCurrentFile, because saveCache saves whatever cacheMap is
				// at that moment.
				saveCache(currentFileName);
			}

			// Also reached when no map exists, so that case switches without saving.
			changeCurrentFile(filename, false);
		}
	}

	/**
	 * Each accessor below returns false, "", CacheItem.empty() or does nothing when no map is
	 * adopted, for example after onDestroy.
	 */
	public boolean hasItem(String key)
	{
		return ((cacheMap != null) ? cacheMap.hasItem(key) : false);
	}

	public boolean isItemAvailable(String key)
	{
		return ((cacheMap != null) ? cacheMap.isAvailable(key) : false);
	}

	public void setItemProgress(String key, int percentComplete)
	{
		if(cacheMap != null)
		{
			cacheMap.setProgress(key, percentComplete);
		}
	}

	public void setItemProgressAndStatus(String key, int percentComplete, CacheItem.Status status)
	{
		if(cacheMap != null)
		{
			cacheMap.setProgressAndStatus(key, percentComplete, status);
		}
	}

	public void setItemStatus(String key, CacheItem.Status status)
	{
		if(cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public CacheItem getCacheItem(String key)
	{
		return ((cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty());
	}

	public String getItemPath(String key)
	{
		return ((cacheMap != null) ? cacheMap.getPath(key) : "");
	}

	public String getItemName(String key)
	{
		return ((cacheMap != null) ? cacheMap.getFileName(key) : "");
	}


	/**
	 * Asks the loader to load another cache file for merging, unless that file is the current one
	 * or was marked not found. The loader's LOADED or FILE_NOT_FOUND reply carries
	 * MERGE_AND_DELETE back to AudioCacheLoaderReceiver.
	 */
	public void requestMergeAndDelete(String filename)
	{
		if(filename.length() > 0)
		{
			boolean notFound = false;
			if(filename.length() > 0)
			{
				SharedPreferences prefs = this.getSharedPreferences(TAG, MODE_PRIVATE);
				if(prefs != null)
				{
					notFound = prefs.getBoolean("notfound_"+ filename, false);
				}
			}
			if(!notFound && !filename.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.fennolor.kidsunited.extra.FILENAME", filename);
				intent.putExtra("com.fennolor.kidsunited.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
}
