/*
 * A playlist is a record of public metadata strings plus an ordered list of AudioItem tracks.
 * PlaylistLoader writes and reads it as one JSON object, reaching the fields through reflection
 * over FIELDS. Its calls run in order: load, then readPlaylist, while save needs the playlist
 * given to the constructor. PlaylistExpander fills the track list from parallel arrays. Both
 * classes keep volatile running, finished and cancel flags that another thread can poll or set
 * while the work runs.
 */
package com.fennolor.kidsunited;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {

	public String id;
	public String title;
	public String description;
	public String artwork;
	public String author;
	public String category;
	public String dURLs;
	public String fsURLs;
	public String fsRootPath;
	public String fzipURL;
	/**
	 * The list itself is final; the loader and the expander append to it in place.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}


	/**
	 * Reads a playlist file of the app's files (load, then readPlaylist) or writes one (save). A
	 * file holds one JSON object: the time it was written, the playlist's fields and its tracks.
	 */
	public static class PlaylistLoader {

		/**
		 * cancelState is public and volatile, so another thread can set CANCELLED to stop load
		 * between reads.
		 */
		public enum CancelState { NONE, CANCELLED }

		/**
		 * Each name is looked up with Class.getField, which finds public fields only. A name with
		 * no matching field throws NoSuchFieldException, which is caught as
		 * ReflectiveOperationException.
		 */
		private static final String[] FIELDS = {"id", "title", "description", "artwork", "author",
				"category", "dURLs", "fsURLs", "fsRootPath", "fzipURL"};

		public volatile CancelState cancelState = CancelState.NONE;
		/**
		 * When the file was written, in milliseconds since the epoch; set by load.
		 */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * Volatile so a thread polling isRunning, isPending or hasFailed sees changes made by the
		 * thread doing the work.
		 */
		private volatile boolean running, finished, failed;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return cancelState == CancelState.CANCELLED;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			// Pending means neither load nor save has started. Once either has ended, finished
			// stays true.
			return !running && !finished;
		}

		/**
		 * Opens the file and reads the time it was written; a missing file throws
		 * FileNotFoundException, an unreadable one leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			running = true;
			try (InputStream in = context.openFileInput(filename)) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int count;
				// A cancel leaves json and timestamp as they were, so readPlaylist returns null.
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				if (!isCancelled()) {
					// The bytes are decoded as UTF-8, matching save. json is set before the
					// timestamp is read, so a missing or non-numeric "timestamp" leaves json set
					// but marks the loader failed, and readPlaylist checks for that.
					json = new JSONObject(bytes.toString("UTF-8"));
					timestamp = json.getLong("timestamp");
				}
			} catch (JSONException e) {
				// Only JSON errors are caught here. An IOException from opening or reading
				// propagates, and the finally block still marks the loader finished.
				failed = true;
			} finally {
				running = false;
				finished = true;
			}
		}

		/**
		 * The playlist that load read, or null if it read none.
		 */
		public Playlist readPlaylist(Context context) {
			// Returns null if load never parsed anything, was cancelled, or failed.
			if ((json == null) || isCancelled() || failed) {
				return null;
			}
			final Playlist result = new Playlist(null, null);
			try {
				for (String field : FIELDS) {
					// optString with a null fallback turns an absent key back into a null field.
					Playlist.class.getField(field).set(result, json.optString(field, null));
				}
				// A missing "tracks" array throws, which fails the whole read.
				final JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++) {
					final JSONObject item = items.getJSONObject(i);
					result.tracks.add(new AudioItem(item.optString("file", null), item.optString("title", null),
							item.optString("description", null), item.optString("trackType", null)));
				}
			} catch (JSONException | ReflectiveOperationException e) {
				// Any bad field or track discards the partly built playlist.
				failed = true;
				return null;
			}
			return result;
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			running = true;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				final JSONObject data = new JSONObject();
				data.put("timestamp", System.currentTimeMillis());
				for (String field : FIELDS) {
					// Putting a null value removes the key in org.json, so null fields are not
					// written and readPlaylist restores them as null.
					data.put(field, Playlist.class.getField(field).get(playlist));
				}
				final JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					// A null track value is likewise left out and read back as null.
					items.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				data.put("tracks", items);
				// Encoded as UTF-8, which load decodes.
				out.write(data.toString().getBytes("UTF-8"));
			} catch (JSONException | ReflectiveOperationException e) {
				failed = true;
				// The exception is wrapped so callers handle a single type, after the loader is
				// marked failed.
				throw new IOException(e);
			} finally {
				running = false;
				finished = true;
			}
		}
	}


	/**
	 * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and track
	 * types; the manager copies the playlist's other fields onto it first.
	 */
	public static class PlaylistExpander extends Playlist {

		/**
		 * cancelled is volatile so a cancel from another thread stops the loop at its next index.
		 */
		private volatile boolean running, finished, cancelled;

		public PlaylistExpander(String id, String title) {
			super(id, title);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			// The files array sets the track count; shorter parallel arrays are padded by at.
			for (int i = 0; (i < files.length) && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			running = false;
			finished = true;
			return this;
		}

		private static String at(String[] values, int i) {
			// Example: with titles of length 2, i = 2 gives "" instead of throwing.
			return (i < values.length) ? values[i] : "";
		}

		/**
		 * The expanded playlist, or null if the expansion was cancelled.
		 */
		public Playlist getPlaylist() {
			// Tracks added before the cancel stay in the list, but a cancelled expansion returns
			// null instead.
			return cancelled ? null : this;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !running && !finished;
		}
	}
}
