/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome with app-local broadcasts. Every step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, and the static getStatus helpers read it from
 * there for other components. Loading and expanding replace the static currentPlaylist, which
 * expanding and saving then use as their input, so a load or a setCurrentPlaylist call must come
 * first. Cancel intents are caught in onStartCommand on the main thread, which flags the instance
 * and cancels whichever loader or expander the worker is using; this is why those fields are
 * volatile.
 */
package com.EvleVex;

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

public class Audioplayer_1610880512_71af386f73_PlaylistManager extends IntentService
{
  /**
   * Action and broadcast names share the prefix returned by getActionPrefix, while the extra keys
   * use a shorter, different prefix; PREF_KEY_STATUS is the key that setStatus writes.
   */
  public static final String ACTION_CANCEL = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.action.CANCEL",
                             ACTION_EXPAND = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.action.EXPAND",
                             ACTION_LOAD = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.action.LOAD",
                             ACTION_SAVE = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.action.SAVE",
                             ERROR = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.broadcast.ERROR",
                             PLAYLIST_EXPANDED = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                             PLAYLIST_LOADED = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.broadcast.PLAYLIST_LOADED",
                             PLAYLIST_NOT_LOADED = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                             PLAYLIST_SAVED = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.broadcast.PLAYLIST_SAVED",
                             PREF_NAME = "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager",
                             PREF_KEY_STATUS = "STATUS",
                             EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                             EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME",
                             EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                             EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                             EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
                             EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                             EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS",
                             EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                             EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Shared by every instance and by the static accessors; it is replaced after a successful load
   * or expansion and read as the input to expand and save.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set only by a cancel intent in onStartCommand and never cleared here, so every later check on
   * this instance sees it as cancelled.
   */
  private volatile boolean cancelled = false;
  /**
   * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
   * hence volatile; the loader field below serves both loading and saving.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name,
   * so it must be set before either one runs.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1610880512_71af386f73_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1610880512_71af386f73_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a load started by this intent
   * never ends STALE; an intent without the extra falls back to one day.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610880512_71af386f73_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  public static String getActionPrefix()
  {
    return "com.EvleVex.Audioplayer_1610880512_71af386f73.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN when no status was ever written. The stored text must name a PlaylistStatus
   * constant, because valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

    if ((pref != null) && (pref.contains(PREF_KEY_STATUS)))
      status = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  /**
   * Each of these helpers reads the persisted status afresh, so callers in other components see a
   * change as soon as setStatus has committed it.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only when the loader finished without cancel or failure and the stored
   * copy is young enough; every other path returns null. It leaves FRESH, STALE, NOT_FOUND or
   * ERROR_LOADING in the status, and sets nothing new on cancel. The loader is kept in the field
   * so that a cancel intent can reach it mid-load.
   */
  private Playlist loadPlaylist(String filename, long oldestDesired)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Taken before loading, so the age is measured from when the request started.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        // A cancelled or failed loader yields null. A failed one sets ERROR_LOADING; a cancelled
        // one leaves the status as it was, for the caller to report.
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // Example: with oldestDesired at one day (86400000) and loader.timestamp two days before
          // now, diff is 172800000, which is over the limit, so the result is STALE and null is
          // returned. A timestamp later than now gives a negative diff and is also STALE.
          long diff = now - loader.timestamp;

          // The stored playlist is older than the requested maximum age
          if ((oldestDesired > 0) && ((diff < 0) || (diff > oldestDesired)))
            setStatus(PlaylistStatus.STALE);
          else
          {
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist here, before onHandleIntent checks for
            // cancellation and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null
   * or empty filename, or an IOException instead ends in ERROR_SAVING with an error broadcast
   * carrying the filename, which may be null.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the shared loader field so that a cancel intent can reach it; onDestroy leaves
      // it running while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null)
        return;

      try
      {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);

        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the new status can be read through getStatus by the time this
   * returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    // This literal matches PREF_KEY_STATUS, the key that getStatus reads.
    putStatus("STATUS", status);
  }

  /**
   * Receivers tell the kind of error from EXTRA_STATUS, the current status name. The filename and
   * playlist ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();

    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);

    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();

    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * IntentService calls this on its worker thread with one queued intent at a time, so load,
   * expand and save never overlap within one instance.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        Playlist playlist = null;

        // Persisted before the filename check, so isLoadingOrExpanding reports true for the whole
        // load.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An intent without the max-age extra treats anything older than a day as stale.
        long interval = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if ((filename != null) && (!"".equals(filename)))
        {
          playlist = loadPlaylist(filename, interval);

          // Cancellation wins over the result: a playlist loaded just before a cancel is still
          // reported as CANCELLED_LOADING, although AudioService has already received it.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loaded = new Intent();

              loaded.setAction(PLAYLIST_LOADED);
              loaded.addCategory(Intent.CATEGORY_DEFAULT);

              // Only a successful load replaces the shared playlist.
              currentPlaylist = playlist;

              loaded.putExtra(EXTRA_FILENAME, filename);
              loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              this.broadcastManager.sendBroadcast(loaded);
            }
          }
          else
          {
            Intent notLoaded = new Intent();

            notLoaded.setAction(PLAYLIST_NOT_LOADED);
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);

            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING (also if
            // the loader failed).
            notLoaded.putExtra(EXTRA_STATUS, status.name());
            notLoaded.putExtra(EXTRA_FILENAME, filename);

            this.broadcastManager.sendBroadcast(notLoaded);
          }
        }
        else
        {
          // Reached for a null or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;

        // Expanding needs a playlist from an earlier load or setCurrentPlaylist call.
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
        else
        {
          String playlistID,
                 filename;
          Playlist expandedPlaylist = null;
          Resources resources;
          int filesArrayResourceID,
              titlesArrayResourceID,
              descriptionsArrayResourceID,
              trackTypesArrayResourceID;
          boolean saveAfterExpanding;

          playlistID = playlist.id;

          // A missing resource extra yields 0, which names no resource, so all four array IDs must
          // be supplied for getStringArray to succeed.
          filesArrayResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesArrayResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsArrayResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesArrayResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so saving can still be requested;
          // savePlaylist then ends in ERROR_SAVING.
          saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) == true);

          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);
            return;
          }
          else if ((playlist != null) && ((resources = getResources()) != null))
          {
            // The expander gets the original's id and name here and its folder, owner class,
            // shuffle and repeat modes below, so the built playlist keeps those settings.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesArrayResourceID),
                       titles = resources.getStringArray(titlesArrayResourceID),
                       descriptions = resources.getStringArray(descriptionsArrayResourceID),
                       trackTypes = resources.getStringArray(trackTypesArrayResourceID);

              Playlist.PlaylistExpander expander;

              expander = this.expander;
              expander.folder = playlist.folder;
              expander.ownerClassName = playlist.ownerClassName;
              expander.shuffleMode = playlist.shuffleMode;
              expander.repeatMode = playlist.repeatMode;

              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }

          // Here expander is the field, because the local declared above is out of scope; a cancel
          // sent through onStartCommand during the build is caught by this check.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistID);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the expanded playlist before the broadcast and before
            // currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
              Intent expanded = new Intent();

              expanded.setAction(PLAYLIST_EXPANDED);
              expanded.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = expandedPlaylist;

              expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              this.broadcastManager.sendBroadcast(expanded);
            }

            // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistID);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        Playlist source = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(source, filename);
      }
      // Cancelling is handled in onStartCommand
      else if (ACTION_CANCEL.equals(action))
        ;
    }
  }

  /**
   * Writes the status name under the given key. A null prefs or editor skips the write without
   * notice, leaving the stored status as it was.
   */
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Runs on the main thread when the intent arrives, before IntentService queues it, so a cancel
   * reaches a request that is already being handled. The cancel intent is still passed on and
   * later ignored by onHandleIntent, and stopSelf ends the service, which leads to onDestroy.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startID)
  {
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;

      // The loader is stopped by setting its state directly.
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (this.expander != null)
        this.expander.cancel();

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startID);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is still running or pending is cancelled, except while saving, so a save in
    // progress is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();

    super.onDestroy();
  }
}
