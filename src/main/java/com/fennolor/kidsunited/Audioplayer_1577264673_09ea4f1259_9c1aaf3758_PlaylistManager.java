/*
 * An IntentService that handles load, expand and save requests one at a time on its worker thread,
 * all acting on one static current playlist, and reports each outcome through local broadcasts.
 * Every step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static status helpers. Loading accepts a file only when
 * its timestamp is within a maximum age. Expanding merges string-array resources into the current
 * playlist and can then save it. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the running loader or expander while an earlier intent is still being handled.
 */
package com.fennolor.kidsunited;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager extends IntentService {
  /**
   * Action strings select the branch taken in onHandleIntent; ACTION_EXPAND is package-visible,
   * unlike the other three.
   */
  private static final String ACTION_LOAD = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
   * each with CATEGORY_DEFAULT.
   */
  public static final String BCAST_PLAYLIST_LOADED = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BCAST_PLAYLIST_NOT_LOADED = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BCAST_PLAYLIST_EXPANDED = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BCAST_PLAYLIST_SAVED = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BCAST_ERROR = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager.broadcast.ERROR";

  public static final String EXTRA_PLAYLIST_ID = "com.fennolor.kidsunited.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILENAME = "com.fennolor.kidsunited.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennolor.kidsunited.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennolor.kidsunited.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Carries a PlaylistStatus name(), which receivers can turn back into the enum with
   * PlaylistStatus.valueOf.
   */
  public static final String EXTRA_STATUS = "com.fennolor.kidsunited.PlaylistManager.extra.STATUS";
  /**
   * Expand intents need all four IDs: an absent extra reads as 0, and Resources.getStringArray
   * throws Resources.NotFoundException for ID 0.
   */
  protected static final String EXTRA_FILES_RES_ID = "com.fennolor.kidsunited.PlaylistManager.extra.FILES_RES_ID";
  protected static final String EXTRA_TITLES_RES_ID = "com.fennolor.kidsunited.PlaylistManager.extra.TITLES_RES_ID";
  protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennolor.kidsunited.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennolor.kidsunited.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000.
   */
  public static final long MILLISECONDS_IN_A_DAY             = 86400000l;
  /**
   * Used only when a load intent has no max-age extra; createLoadIntent always passes 0, which
   * turns the age check off.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS         = MILLISECONDS_IN_A_DAY;


  private static final String PREFS_NAME = "com.fennolor.kidsunited.Audioplayer_1577264673_09ea4f1259_9c1aaf3758.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Static, so the playlist outlives each service instance, which IntentService stops once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;

  /**
   * Returns PREFS_NAME followed by a single dot.
   */
  public static String getPrefix() { return PREFS_NAME + "."; }

  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent and never reset in this instance; it is checked after a load and before
   * an expansion.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;


  /**
   * Creates an intent that loads the given playlist file, whatever its age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Names this class explicitly so the intent starts this service; a max age of 0 makes
    // loadPlaylist accept any timestamp.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager() {
    super("Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast helper runs; onCreate always runs before onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // A save is not interrupted on destroy; only a loader that is still loading gets flagged as
    // cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isRunning() || loader.isPending())) {
        loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
    }
    if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        // Stored first so isLoadingOrExpanding reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        Playlist plist = null;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        // A null or empty filename ends as ERROR_LOADING, and the error broadcast then has no
        // filename extra.
        if ((filename != null) && !"".equals(filename)) {

          plist = loadPlaylist(filename, maxAgeMillisecs);

          // && binds tighter than ||, so any of the three counts: the service flag, the loader, or
          // an expander left over from an earlier expand.
          if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else if (plist != null) {

            if (plist != null) {

              // Broadcast an intent to let others know that the playlist has been loaded
              final Intent bcastIntent = new Intent();

              bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Set the current playlist before letting others know that it is ready.

              Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.currentPlaylist = plist;

              bcastIntent.putExtra(EXTRA_FILENAME, filename);
              bcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);

              broadcastManager.sendBroadcast(bcastIntent);
            }

          } else {
            // We could not load the playlist; the status set while loading tells why.

            // Broadcast an intent to let others know that the playlist couldn't be loaded
            final Intent bcastIntent = new Intent();

            // EXTRA_STATUS tells why, for example STALE, NOT_FOUND or ERROR_LOADING from
            // loadPlaylist, or still LOADING when the loader failed without throwing.
            bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(EXTRA_STATUS, status.name());
            bcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(bcastIntent);
          }

        } else {

          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Read once, so a later replacement of the static playlist does not change what this run
        // expands or reports.
        final Playlist currentList = Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.currentPlaylist;

        if (currentList != null) {

          final String plistId = currentList.id;
          Playlist plist = null;

          // Get the metadata (if available)
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only a non-empty filename reads the flag, but null passes because "".equals(null) is
          // false; savePlaylist then rejects the null name with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

          // Checked before an expander exists, so a cancel arriving earlier stops the run here
          // with the playlist id in the error broadcast.
          if (cancelled) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentList.id);
            return;

          } else if (currentList != null) {

            final Resources res = getResources();
            if (res != null) {
              // Create and initialise the main expander
              expander = new Playlist.PlaylistExpander(currentList.id, currentList.title);
              if (expander != null) {

                // Expand the current playlist with any available metadata
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);

                // Copies the current list's URL, path and zip fields onto the expander before
                // expand runs.
                expander.dURLs = currentList.dURLs;
                expander.fsURLs = currentList.fsURLs;
                expander.fsRootPath = currentList.fsRootPath;
                expander.fzipURL = currentList.fzipURL;
                // plist stays null when getResources returns null, which leads to ERROR_EXPANDING
                // below.
                plist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();

              }
            }
          }

          // Cancellation is checked before the result, so a cancelled expander is reported as
          // CANCELLED_EXPANDING even if it returned a playlist.
          if ((expander != null) && expander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plistId);

          } else if (plist != null) {

            setStatus(PlaylistStatus.EXPANDED);

            // AudioService hears about the new playlist before the static field is replaced and
            // before receivers are told.
            AudioService.onPlaylistExpanded(plist);

            if (plist != null) {
              // Broadcast an intent to let others know that the playlist is expanded
              final Intent bcastIntent = new Intent();

              bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Set the current playlist before letting others know that it is ready.

              Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.currentPlaylist = plist;

              bcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);

              broadcastManager.sendBroadcast(bcastIntent);
            }

            // Runs after the EXPANDED broadcast; savePlaylist then moves the stored status on to
            // SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(plist, filename);
            }

          } else {

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, plistId);
          }

        } else {

          // There is no current playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // With no playlist, the error broadcast has neither a filename nor a playlist id.
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {

        // Save the current playlist to the specified filename
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a missing filename ends as ERROR_SAVING inside savePlaylist.
        savePlaylist(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {

        // Cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // IntentService queues intents in super.onStartCommand, so acting here lets a cancel reach
    // work that is already running instead of waiting behind it.
    if (intent != null ){
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {

        cancelled = true;

        // Cancel any loading activity
        if (loader != null) {
          loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }

        // Cancel any expanding activity
        if (expander != null) {
          expander.cancel();
        }

        // Stops the service even with intents still queued, and onDestroy then repeats the
        // cancellation; the cancel intent still goes to super, and onHandleIntent ignores it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /*package*/ static Playlist getCurrentPlaylist() {
    return Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.currentPlaylist;
  }

  /*package*/ static void setCurrentPlaylist(Playlist playlist) {
    // Replaces the playlist that later expand and save requests act on.
    Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Loads the playlist from the given file, unless it is older than the given
   * maximum age (a maximum age of zero or less means any age).
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {

    Playlist plist = null;
    PlaylistStatus errorStatus = null;

    // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it during
    // load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {

        // Taken before the load, so the time spent reading does not add to the age.
        final long now = System.currentTimeMillis();
        loader.load(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.this, filename);
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            final long age = now - loader.timestamp;

            // With now 90,000,000 and timestamp 1,000,000, age is 89,000,000, over the one-day
            // default, so STALE; a negative age is rejected unless the limit is 0 or less.
            if ((maxAgeInMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeInMilliSecs))) {
              plist = loader.readPlaylist(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.this);
              setStatus(PlaylistStatus.FRESH);

              // AudioService is told only about fresh loads.
              AudioService.onPlaylistLoaded(plist);

            } else {
              setStatus(PlaylistStatus.STALE);
            }
          }
        }

      } catch (FileNotFoundException e) {

        // Caught before IOException, its superclass; the reverse order would not compile.
        errorStatus = PlaylistStatus.NOT_FOUND;

      } catch (IOException e) {

        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }

      // A cancelled or failed load sets no status here and leaves LOADING stored; onHandleIntent
      // detects the cancel itself.
      if (errorStatus != null) {
        setStatus(errorStatus);
      }
    }

    return plist;
  }


  private void setStatus(PlaylistStatus val) {
    status = val;
    // Every change is persisted at once; commit writes synchronously, so readStatus in another
    // component sees it on return.
    saveStatusPreference(STATUS_KEY, status);
  }

  private void saveStatusPreference(String key, PlaylistStatus val) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, val.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper cx) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = cx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_KEY)) {
      // Absent key gives UNKNOWN; a stored name matching no constant makes valueOf throw
      // IllegalArgumentException.
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  private void savePlaylist(Playlist plist, String filename) {

    // Starts true so every path that misses SAVED reports ERROR_SAVING: null playlist, null or
    // empty name, or IOException.
    boolean error = true;

    if ((plist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the field with a save loader, which onDestroy leaves alone while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(plist);
      if (loader != null) {

        try {

          loader.save(Audioplayer_1577264673_09ea4f1259_9c1aaf3758_PlaylistManager.this, filename);
          error = false;
          setStatus(PlaylistStatus.SAVED);

          // Broadcast an intent to let others know that the playlist has been saved
          broadcastPlaylistSaved(filename);

        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (error) {

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent bcastIntent = new Intent();

    bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    bcastIntent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(bcastIntent);
  }

  private void broadcastError(String filename, String plistId) {
    final Intent bcastIntent = new Intent();

    bcastIntent.setAction(BCAST_ERROR);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Uses the current status field, so callers set the status before calling this.
    bcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      bcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (plistId != null) {
      bcastIntent.putExtra(EXTRA_PLAYLIST_ID, plistId);
    }

    broadcastManager.sendBroadcast(bcastIntent);
  }

  static boolean isExpanding(ContextWrapper cx) {
    // The status stays stored until the next setStatus, so these helpers report the last stored
    // state even when no service instance is running.
    return (readStatus(cx) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper cx) {
    final PlaylistStatus status = readStatus(cx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cx) {
    final PlaylistStatus status = readStatus(cx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }


}
