/*
 * Keeps one cache file's download items in an access-ordered LinkedHashMap. The setters create an
 * item on first use, reads give an empty item for unknown keys, and setStatus reports to
 * statusListener. save and load write and read the whole map in LRU order, so a loaded map evicts
 * in the same order as the saved one.
 */
package com.fennolor.kidsunited;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the URL of the file), least recently used first. Past its size the map
 * drops its least recently used item, deletes that item's file and reports the result through
 * deleteCallback. The saver and updater threads use a map while the main thread changes it, so
 * every access to the items is synchronized on the map.
 */
public class AudioCacheMap
{
	public interface Callback
	{
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * A shared empty map. Its size is zero, so it never keeps an item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Called by setStatus after the lock is released. When it is null, no one is told.
	 */
	AudioCacheEvents.StatusListener statusListener;
	/**
	 * Read when a delete finishes, not when it starts. Null, as in EMPTY and in maps from load,
	 * skips the report.
	 */
	Callback deleteCallback;
	private final LinkedHashMap<String, CacheItem> items;


	public AudioCacheMap(final int maxSize, Callback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		// In access order, so the first item is the least recently used one.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Example: with maxSize 3, the put of a fourth distinct key makes the size 4, so
				// the least recently used item is dropped. With maxSize 0, every item is dropped
				// at once.
				if(size() <= maxSize)
				{
					return false;
				}
				// Only a downloaded item has a file to delete; other items are dropped without
				// touching the disk.
				if(eldest.getValue().downloaded)
				{
					deleteFile(eldest.getKey(), getCachePath() + "/" + eldest.getValue().fileName);
				}
				return true;
			}
		};
	}


	private void deleteFile(final String key, final String path)
	{
		new FileDeleter(new FileDeleter.Callback()
		{
			@Override
			public void onResult(boolean success)
			{
				// Read when the file is gone: AudioCacheService detaches its callback in onDestroy.
				if(deleteCallback != null)
				{
					deleteCallback.onDeleteResult(key, path, success);
				}
			}
		}).execute(path);
	}


	/**
	 * Android sets java.io.tmpdir to the app's cache folder before any of its components is
	 * created, so the path needs no Context.
	 */
	public String getCachePath()
	{
		return System.getProperty("java.io.tmpdir") + "/audio";
	}


	/**
	 * The key's file name: a hash of the whole key, then the last segment of its path.
	 */
	public String generateFileName(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		return Integer.toHexString(key.hashCode()) + "_" + ((name != null) ? name : "").replaceAll("[^A-Za-z0-9._-]", "_");
	}


	/**
	 * Takes in the other map's items; they replace this map's items of the same keys.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		// The other map is copied under its own lock, and that lock is released before this one is
		// taken, so the two locks are never held together.
		synchronized(other)
		{
			// The copy is insertion-ordered in the other map's LRU order, so after putAll the
			// other map's most recent item is also this map's most recent. The CacheItem objects
			// are shared, not copied.
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized(this)
		{
			// putAll can push this map past maxSize, which evicts items and deletes the files of
			// downloaded ones.
			items.putAll(otherItems);
		}
	}


	/**
	 * Not synchronized itself, because every caller already holds the map's lock.
	 */
	private CacheItem putItem(String key)
	{
		// This get also marks the key as recently used.
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}


	public synchronized boolean hasItem(String key)
	{
		// Unlike get, containsKey does not change the access order.
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// The read marks the key as recently used. A missing key gives an empty item that is not
		// added to the map.
		return ((item != null) ? item : CacheItem.empty());
	}

	public synchronized boolean isAvailable(String key)
	{
		return getItem(key).downloaded;
	}

	public synchronized CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	public synchronized String getFileName(String key)
	{
		return getItem(key).fileName;
	}

	/**
	 * Empty for an item without a file name.
	 */
	public synchronized String getPath(String key)
	{
		String fileName = getFileName(key);
		// Example: the file name "1a2b_song.mp3" gives the tmpdir path followed by
		// "/audio/1a2b_song.mp3".
		return ((fileName.length() > 0) ? getCachePath() + "/" + fileName : "");
	}

	public synchronized void setFileName(String key, String fileName)
	{
		putItem(key).fileName = fileName;
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		putItem(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int percentComplete)
	{
		putItem(key).progress = percentComplete;
	}

	/**
	 * The listener is called outside the lock, as it sends a broadcast.
	 */
	public void setStatus(String key, CacheItem.Status status)
	{
		synchronized(this)
		{
			putItem(key).status = status;
		}
		// The listener is told on the caller's thread, even when the status did not change.
		if(statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
	}

	public void setProgressAndStatus(String key, int percentComplete, CacheItem.Status status)
	{
		// Progress is set first, so a listener told of the status already reads the new progress.
		setProgress(key, percentComplete);
		setStatus(key, status);
	}


	/**
	 * Writes the map into the app's file of this name, in the format load reads: the item count,
	 * then for each item, least recently used first, its key, file name, downloaded flag, status
	 * name and progress.
	 */
	synchronized void save(Context context, String filename) throws IOException
	{
		// MODE_PRIVATE replaces any earlier file of that name.
		try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			// Iterating the entries does not change the access order, so saving leaves the LRU
			// order as it was.
			out.writeInt(items.size());
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				// writeUTF throws an IOException for a string over 65535 encoded bytes.
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.downloaded);
				// Stored by constant name and read back with valueOf, so renaming a Status
				// constant makes older files unreadable.
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
	}


	/**
	 * Reads the app's file of this name, as save writes it. A missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		// The loaded map has no delete callback. If the file holds more items than
		// defaultCacheSize, the oldest are evicted while loading, and the files of downloaded ones
		// are deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			// A count of zero or less reads no items.
			for(int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem();
				String key = in.readUTF();
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				// Putting the items in file order restores the saved LRU order.
				map.items.put(key, item);
			}
		}
		return map;
	}
}
