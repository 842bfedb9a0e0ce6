/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * instance field and in private SharedPreferences. Because of that, the static readStatus,
 * isLoading, isExpanding and isSaving queries work from any component without a service instance.
 * A static field holds the latest playlist: a successful load or expansion sets it, and expand and
 * save read it. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * current loader and expander so the worker sees it.
 */
package com.EvleVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.EvleVex.Playlist.PlaylistExpander;
import com.EvleVex.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("ThrowableResultIgnored")
public
class Audio550315_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance in the process, so it survives between requests and service restarts;
   * within this class it is set only after a successful load or expansion, and it stays null until
   * then.
   */
  private static Playlist loadedPlaylist;
  /**
   * Holds the last value passed to setStatus; the broadcasts read it to report why a request
   * ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
   * replaces and reads these fields on the worker thread.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Set by a cancel request and never cleared in this class, so every later load or expand handled
   * by the same instance reports cancellation.
   */
  private volatile boolean cancelled;
  static final String ACTION_PREFIX = getActionPrefix();
  static final String ACTION_LOAD_PLAYLIST =
    ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND_PLAYLIST =
    ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE_PLAYLIST =
    ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";
  static final String BROADCAST_ACTION_PREFIX =
    getActionPrefix() + "broadcast.";
  static final String BROADCAST_ACTION_PLAYLIST_LOADED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_ACTION_PLAYLIST_SAVED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_ACTION_ERROR =
    BROADCAST_ACTION_PREFIX + "ERROR";
  static final String EXTRA_PREFIX =
    "com.EvleVex.PlaylistManager.extra.";
  static final String EXTRA_STATUS =
    EXTRA_PREFIX + "STATUS";
  static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_FILENAME =
    EXTRA_PREFIX + "FILENAME";
  /**
   * onHandleIntent reads this value as milliseconds and passes it to loadPlaylist as
   * maxAgeMillisecs; zero or less accepts a file of any age.
   */
  static final String EXTRA_MAX_AGE_SECS =
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * Honoured only when the expand intent's filename is not the empty string.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * Single preferences key under which the status enum name is stored.
   */
  private static final String STATUS_KEY = "STATUS";
  private static final String PREFS_NAME =
    "com.EvleVex.Audio550315.PlaylistManager";
  private LocalBroadcastManager broadcastManager;

  public
  Audio550315_PlaylistManager()
  {
    super("Audio550315_PlaylistManager");
  }

  /**
   * Supplies the prefix for every action and broadcast name declared here; BROADCAST_ACTION_PREFIX
   * calls it again rather than reusing ACTION_PREFIX.
   */
  public static
  String
  getActionPrefix()
  {
    return "com.EvleVex.Audio550315.PlaylistManager.";
  }

  /**
   * Builds an explicit intent for this service with max age 0, which loadPlaylist treats as no age
   * limit, so the file is accepted however old it is.
   */
  static
  Intent
  createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent(
      ACTION_LOAD_PLAYLIST, null, context, Audio550315_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_SECS, 0L);
    return intent;
  }

  static
  Playlist
  getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static
  void
  setLoadedPlaylist(final Playlist playlist)
  {
    Audio550315_PlaylistManager.loadedPlaylist = playlist;
  }

  /**
   * Reads the stored status rather than the instance field, so it can be called without a running
   * service; EXPANDING counts as loading too.
   */
  static
  boolean
  isLoading(final ContextWrapper context)
  {
    final PlaylistStatus status =
      Audio550315_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when nothing was stored. valueOf would throw IllegalArgumentException for text
   * that names no PlaylistStatus, but saveStatus writes only enum names.
   */
  static
  PlaylistStatus
  readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPrefs =
      context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      if (sharedPrefs.contains(STATUS_KEY))
      {
        final String statusText =
          sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusText);
      }
    }
    return status;
  }

  static
  boolean
  isExpanding(final ContextWrapper context)
  {
    return Audio550315_PlaylistManager.readStatus(context) ==
      PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as saving here.
   */
  static
  boolean
  isSaving(final ContextWrapper context)
  {
    final PlaylistStatus status =
      Audio550315_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

  @Override
  public
  void
  onCreate()
  {
    super.onCreate();
    // All replies from this service go through this manager, so they are delivered only inside the
    // app's own process.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public
  void
  onDestroy()
  {
    // A save runs through this.loader too, so the loader is not marked cancelled while status is
    // SAVING; otherwise a pending or running loader is cancelled by setting its state directly.
    // The expander is cancelled whatever the status.
    if (this.status != PlaylistStatus.SAVING)
      if (this.loader != null)
        if (this.loader.isPending() || this.loader.isRunning())
          this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
    if (this.expander != null)
      if (this.expander.isPending() || this.expander.isRunning())
        this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Returns the playlist only when the load was neither cancelled nor failed and the file is young
   * enough, with status FRESH. Other outcomes return null with STALE, NOT_FOUND or ERROR_LOADING.
   * A cancelled load sets no status here and leaves LOADING for the caller to replace.
   */
  private
  Playlist
  loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    Playlist newPlaylist = null;
    loader = new PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // File age is measured against the moment the load started, not when it finished.
        final long startTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!(this.loader.isCancelled()) && !(this.loader.isFailed()))
        {
          // Example: with maxAgeMillisecs 86,400,000 and a timestamp 3,600,000 ms before
          // startTime, fileAge is 3,600,000 and the result is FRESH; a timestamp after startTime
          // gives a negative age and STALE.
          final long fileAge = startTime - this.loader.timestamp;
          if (maxAgeMillisecs <= 0 ||
            (fileAge >= 0 && fileAge <= maxAgeMillisecs))
          {
            newPlaylist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(newPlaylist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (final FileNotFoundException fileNotFound)
      {
        // This catch must come before the IOException one because FileNotFoundException is a
        // subclass; Java rejects the reverse order as unreachable.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioError)
      {
        ioError.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }

  private
  void
  broadcastPlaylistSaved(final String filename)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Updates the field and the stored copy together, so the static queries and the broadcast extras
   * report the same status.
   */
  private
  void
  setStatus(final PlaylistStatus status)
  {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private
  void
  saveStatus(final String key, final PlaylistStatus status)
  {
    final SharedPreferences sharedPrefs =
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is current before any broadcast sent
        // next on this thread.
        editor.commit();
      }
    }
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast.
   * Otherwise it writes through a PlaylistLoader wrapping the playlist, ending in SAVED plus
   * PLAYLIST_SAVED, or in ERROR_SAVING plus an error broadcast when save throws IOException.
   */
  private
  void
  savePlaylist(final Playlist playlist, final String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // This replaces this.loader, which is why onDestroy checks for SAVING before cancelling it.
      this.loader = new PlaylistLoader(playlist);
      if (this.loader != null)
      {
        try
        {
          //noinspection ConstantIfStatement
          if (false)
            throw new IOException("TEST EXCEPTION");
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          // Returning here skips the error reporting below, which is reached only after an
          // IOException.
          return;
        }
        catch (final IOException ioError)
        {
          ioError.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Intents are handled one at a time in arrival order, so a load, expand and save sent together
   * run in sequence.
   */
  @Override
  protected
  void
  onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action))
      {
        // LOADING is set before the filename is checked, so even a rejected request passes briefly
        // through LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the limit defaults to 24 * 3600 * 1000 = 86,400,000 ms;
        // createLoadIntent always sends 0 instead.
        final long maxAgeSecs =
          intent.getLongExtra(EXTRA_MAX_AGE_SECS, 24 * 3600L * 1000L);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeSecs);
          // Cancellation takes priority over a result: a playlist that did load is dropped and
          // CANCELLED_LOADING is broadcast, although AudioService has already been given it.
          if (this.cancelled ||
            (this.loader != null && this.loader.isCancelled()) ||
            (this.expander != null && this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              final Intent replyIntent = new Intent();
              replyIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast, so a receiver that calls
              // getLoadedPlaylist sees the new one.
              Audio550315_PlaylistManager.setLoadedPlaylist(playlist);
              replyIntent.putExtra(EXTRA_FILENAME, filename);
              replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(replyIntent);
            }
          }
          else
          {
            // broadcast that the playlist was not loaded
            final Intent replyIntent = new Intent();
            replyIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
            replyIntent.putExtra(EXTRA_STATUS, this.status.name());
            replyIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(replyIntent);
          }
        }
      }
      else if (ACTION_EXPAND_PLAYLIST.equals(action))
      {
        // Expansion rebuilds the statically held playlist with tracks taken from four string-array
        // resources, whose ids arrive as extras.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist defaultPlaylist =
          Audio550315_PlaylistManager.getLoadedPlaylist();
        if (defaultPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          final String playlistId = defaultPlaylist.id;
          final int filesResId =
            intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
          final int titlesResId =
            intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
          final int descriptionsResId =
            intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId =
            intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so with the flag set savePlaylist still
          // runs and reports ERROR_SAVING.
          final boolean saveAfterExpanding =
            !("".equals(filename)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist newPlaylist = null;
          // A cancel that arrived before this point stops the expansion before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, defaultPlaylist.id);
            return;
          }
          else if (defaultPlaylist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new PlaylistExpander(
                defaultPlaylist.id, defaultPlaylist.name);
              if (this.expander != null)
              {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions =
                  resources.getStringArray(descriptionsResId);
                final String[] trackTypes =
                  resources.getStringArray(trackTypesResId);
                final PlaylistExpander expander = this.expander;
                // Folder, owner class, shuffle and repeat settings are copied from the loaded
                // playlist onto the expander before tracks are added and build() is called.
                expander.folder = defaultPlaylist.folder;
                expander.ownerClassName = defaultPlaylist.ownerClassName;
                expander.shuffleMode = defaultPlaylist.shuffleMode;
                expander.repeatMode = defaultPlaylist.repeatMode;
                newPlaylist = expander.addTracks(
                  files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checks the expander's own flag, which onStartCommand or onDestroy may set during
          // addTracks().
          if (this.expander != null && this.expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            // On success AudioService is told first, then the static playlist is replaced and
            // EXPANDED is broadcast; only after that does the optional save run, which broadcasts
            // its own result.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null)
            {
              final Intent replyIntent = new Intent();
              replyIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio550315_PlaylistManager.setLoadedPlaylist(newPlaylist);
              replyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              this.broadcastManager.sendBroadcast(replyIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(newPlaylist, filename);
          }
        }
      }
      else if (ACTION_SAVE_PLAYLIST.equals(action))
      {
        // Saves whatever playlist is held statically; savePlaylist reports ERROR_SAVING if no load
        // or expansion has succeeded yet.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist =
          Audio550315_PlaylistManager.getLoadedPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Each error broadcast carries the current status name, so receivers can tell which step failed;
   * filename and playlist id are added only when non-null.
   */
  private
  void
  broadcastError(final String filename, final String playlistId)
  {
    final Intent replyIntent = new Intent();
    replyIntent.setAction(BROADCAST_ACTION_ERROR);
    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    replyIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      replyIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(replyIntent);
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches work
   * already running in onHandleIntent instead of waiting behind it.
   */
  @Override
  public
  int
  onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        // The cancel intent is still passed to super and queued after this, and onHandleIntent
        // does nothing with it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
