/*
 * Runs as an IntentService that loads, expands and saves a playlist on a worker thread. It reports
 * each outcome through local broadcasts and through a status kept both in a field and in private
 * SharedPreferences. A load stores its result in the static currentPlaylist, which an expand reads
 * and replaces and a save writes out. ACTION_CANCEL is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander and stops the service, so the worker
 * checks those flags after each long step. Static readers let other components query the stored
 * status.
 */
package com.fennolor.kidsunited;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577263768_546e0ce442_658307c8ff_PlaylistManager extends IntentService {
	/**
	 * These are volatile because onStartCommand and onDestroy flag them from the main thread while
	 * the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The same text also serves as the SharedPreferences file name in readStatus and
	 * putStatusPref.
	 */
	private static final String ACTIONPREFIX = "com.fennolor.kidsunited.Audioplayer_1577263768_546e0ce442_658307c8ff.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTIONPREFIX.concat(".action.LOAD");
	public static final String ACTION_EXPAND = ACTIONPREFIX.concat(".action.EXPAND");
	public static final String ACTION_SAVE = ACTIONPREFIX.concat(".action.SAVE");
	public static final String ACTION_CANCEL = ACTIONPREFIX.concat(".action.CANCEL");
	public static final String BROADCAST_ERROR = ACTIONPREFIX.concat(".broadcast.ERROR");
	public static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX.concat(".broadcast.PLAYLIST_LOADED");
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX.concat(".broadcast.PLAYLIST_NOT_LOADED");
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX.concat(".broadcast.PLAYLIST_EXPANDED");
	public static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX.concat(".broadcast.PLAYLIST_SAVED");
	
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so getActionPrefix does not match
	 * them.
	 */
	private static final String EXTRA_PREFIX = "com.fennolor.kidsunited".concat(".PlaylistManager").concat(".extra");
	public static final String EXTRA_FILE_NAME = EXTRA_PREFIX.concat(".FILENAME");
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat(".FILES_RES_ID");
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat(".TITLES_RES_ID");
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat(".DESCRIPTIONS_RES_ID");
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat(".TRACK_TYPES_RES_ID");
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat(".SAVE_AFTER_EXPANDING");
	public static final String EXTRA_STATUS = EXTRA_PREFIX.concat(".STATUS");
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat(".MAX_AGE_MILLISECS");
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat(".PLAYLIST_ID");
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value written by setStatus, and the broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request on the main thread and read by the worker before it reports a load
	 * or starts an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared with other classes in the
	 * package through the accessor and setter below.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; Enum.valueOf throws if the stored text
	 * names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper _context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = _context.getSharedPreferences("com.fennolor.kidsunited.Audioplayer_1577263768_546e0ce442_658307c8ff.PlaylistManager", MODE_PRIVATE);

		if ((preferences != null) && (preferences.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	static boolean isExpanding(ContextWrapper _context) {
		return readStatus(_context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading as well, so callers see one busy state until the playlist is
	 * fully built.
	 */
	static boolean isLoading(ContextWrapper _context) {
		PlaylistStatus status = readStatus(_context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper _context) {
		PlaylistStatus status = readStatus(_context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public Audioplayer_1577263768_546e0ce442_658307c8ff_PlaylistManager() {
		super(Audioplayer_1577263768_546e0ce442_658307c8ff_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * The trailing dot makes the result a prefix of every ACTION_ and BROADCAST_ string.
	 */
	public static String getActionPrefix() {
		return ACTIONPREFIX + '.';
	}
	
	// Load a playlist
	static Intent createLoadIntent(Context _context, String _fileName) {
		Intent result = new Intent(ACTION_LOAD, null, _context, Audioplayer_1577263768_546e0ce442_658307c8ff_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILE_NAME, _fileName);
		// A max age of 0 turns off the age check in loadPlaylist, while an intent without this
		// extra falls back to one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}
	
		@Override
		public void onCreate() {
			super.onCreate();
			// Broadcasts depend on this field, and onCreate runs before any intent reaches
			// onHandleIntent.
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}
	
	// Load the playlist stored in the specified file.
	// If a positive maximum age in milliseconds is given and the file is older than that (or dated in the future),
	// the status becomes STALE and nothing is loaded.
	private Playlist loadPlaylist(String _fileName, long _maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();

				loader.load(this, _fileName);
				
				// If the loader was cancelled or failed without throwing, the result stays null
				// and the status stays at LOADING, as set by the caller.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with maxAge 86400000 and a file saved two hours before the
					// start, fileAge is 7200000 and the playlist is read; a timestamp after the
					// start makes fileAge negative, so the status becomes STALE.
					long fileAge = startTime - loader.timestamp;
					
					if ((_maxAge <= 0) || ((fileAge >= 0) && (fileAge <= _maxAge))) {
					
						result = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
					// This is caught before IOException because FileNotFoundException is a
					// subclass, so a missing file gives NOT_FOUND rather than ERROR_LOADING.
					setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist _playlist, String _fileName) {
		// A null playlist, a null or empty name, or a failed write all fall through to
		// ERROR_SAVING and an error broadcast; only success returns early.
		if ((_playlist != null) && (_fileName != null) && (!"".equals(_fileName))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(_playlist);

			if (loader != null) {
				try {
					loader.save(this, _fileName);

					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(_fileName);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(_fileName, null);
	}
	
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		
		// commit writes synchronously, so a readStatus call made right after this already sees the
		// new value.
		putStatusPref("STATUS", _status);
	}

	private void putStatusPref(String _key, PlaylistStatus _status) {
		SharedPreferences preferences = getSharedPreferences("com.fennolor.kidsunited.Audioplayer_1577263768_546e0ce442_658307c8ff.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(_key, _status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist _playlist) {
		currentPlaylist = _playlist;
	}
	
	private void broadcastError(String _fileName, String _playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status set just before this call travels with the broadcast, letting receivers tell
		// the kinds of failure apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (_fileName != null) {
			intent.putExtra(EXTRA_FILE_NAME, _fileName);
		}
		
		if (_playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String _fileName) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILE_NAME, _fileName);
		
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish, while pending or running
		// loads and expansions are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent _intent) {
		if (_intent != null) {
			final String action = _intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = _intent.getStringExtra(EXTRA_FILE_NAME);
				// Defaults to one day
				long maxAge = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty file name skips loading and is reported as ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)){
				
					Playlist playlist = loadPlaylist(fileName, maxAge);
									
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist was read, and currentPlaylist is then left unchanged.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist == null) {
							Intent intent = new Intent();
		
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// Here the status is whatever loadPlaylist left, such as NOT_FOUND,
							// STALE or ERROR_LOADING, or still LOADING after a silent failure.
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILE_NAME, fileName);
		
							broadcastManager.sendBroadcast(intent);
						} else {
							if (playlist != null) {
								Intent intent = new Intent();
		
								intent.setAction(BROADCAST_PLAYLIST_LOADED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is set before the broadcast so that receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								
								intent.putExtra(EXTRA_FILE_NAME, fileName);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
								broadcastManager.sendBroadcast(intent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

					return;				
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					// The id is captured before playlist can be set to null, so the error
					// broadcasts below can still name it.
					String playlistId = playlist.id;

					// Each id must name a string-array resource, and the four arrays read from
					// them are handed together to expander.expand.
					int filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					String fileName = _intent.getStringExtra(EXTRA_FILE_NAME);
					// A missing file name passes this test, because null is not equal to the empty
					// string; savePlaylist then rejects it, and the status ends as ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(fileName)) && _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Stop here if a cancel request has already arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

						playlist = null;

						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);

									String[] titles = resources.getStringArray(titlesResId);

									String[] descriptions = resources.getStringArray(descriptionsResId);

									String[] trackTypes = resources.getStringArray(trackTypesResId);
										
									// Metadata from the loaded playlist is copied onto the
									// expander, since its constructor takes only the id and title.
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.category = playlist.category;									
									playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
					
					// Cancellation is checked only after expand returns, so a playlist built by a
					// cancelled expander is thrown away.
					if ((expander != null && expander.isCancelled())) {
						playlist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is told before currentPlaylist is replaced and the
							// EXPANDED broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent intent = new Intent();

								intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(intent);
							}

							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast, so the status then
								// moves on to SAVING and ends as SAVED or ERROR_SAVING.
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// When no playlist has been loaded, savePlaylist moves this status on to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, _intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running; the cancel intent is still queued by super but does nothing in
		// onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which repeats the cancellation checks for
			// the loader and expander.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
