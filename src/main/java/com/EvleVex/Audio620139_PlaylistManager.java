/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in private shared preferences under "STATUS", so the static helpers can
 * read progress from any ContextWrapper without a service instance. A successful load or expand
 * replaces the static currentPlaylist, which expand and save then read, so those need an earlier
 * load or setCurrentPlaylist. Cancel requests arrive through onStartCommand on the main thread and
 * flag the running loader or expander, which the worker checks after each stage.
 */
package com.EvleVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620139_PlaylistManager extends IntentService
{
  public static String getPrefix()
  {
    return "com.EvleVex.Audio620139.PlaylistManager.";
  }

  /**
   * Static fields initialise in textual order, so this must stay above the action and broadcast
   * constants that concatenate it.
   */
  private static final String prefix = getPrefix();

  /**
   * Only the load action is public; the other actions are built only inside this class.
   */
  public static final String ACTION_LOAD    = prefix + "action.LOAD";
  private static final String ACTION_EXPAND = prefix + "action.EXPAND";
  private static final String ACTION_SAVE   = prefix + "action.SAVE";
  private static final String ACTION_CANCEL = prefix + "action.CANCEL";

  // Extras use a shorter prefix than actions and broadcasts
  private static final String ARG_FILES_RES_ID        = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
  private static final String ARG_TITLES_RES_ID       = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
  private static final String ARG_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String ARG_TRACK_TYPES_RES_ID  = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String ARG_FILENAME            = "com.EvleVex.PlaylistManager.extra.FILENAME";
  private static final String ARG_MAX_AGE_MILLISECS   = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String ARG_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String ARG_STATUS               = "com.EvleVex.PlaylistManager.extra.STATUS";
  private static final String ARG_PLAYLIST_ID          = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";

  public static final String BROADCAST_ERROR           = prefix + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED   = prefix + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED    = prefix + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by onStartCommand, and nothing here clears it, so it stays set for the life of this
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile so that a cancel made on the main thread is seen by the worker using the same object.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Assigned in onCreate; every broadcast helper sends through it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio620139_PlaylistManager()
  {
    // The name labels the IntentService worker thread.
    super("Audio620139_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which runs only when
   * maxAgeMillis > 0; an intent without this extra gets the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio620139_PlaylistManager.class);
    intent.putExtra(ARG_FILENAME, filename);
    intent.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, staleness, missing file or IOException, setting a matching
   * status in each case except cancel; only a fresh playlist is handed to
   * AudioService.onPlaylistLoaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      PlaylistStatus newStatus = null;
      try
      {
        // Taken before load so the file's timestamp is compared with the moment loading began.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed())
        {
          // A cancel leaves the status as LOADING; onHandleIntent sees the cancelled loader and
          // records CANCELLED_LOADING.
          if (!loader.isCancelled())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }

        // Example: maxAge 86400000, now 1000000000, timestamp 900000000 gives 100000000, above the
        // limit, so STALE; a negative age, a timestamp later than now, is stale too.
        final long millis = now - loader.timestamp;
        if (maxAgeMillis > 0 && (millis < 0 || millis > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        playlist = loader.getPlaylist(this);

        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        newStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after a caught exception, because every path through the try block returns.
      setStatus(newStatus);
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing is stored; otherwise parses the name written by persistStatus,
   * and valueOf throws IllegalArgumentException for a string matching no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.EvleVex.Audio620139.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio620139_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * error stays true unless the write finishes, so a null playlist, a null or empty filename or an
   * IOException all end as ERROR_SAVING with an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean error = true;

    if (playlist != null && filename != null && !"".equals(filename))
    {
      // Set before writing so isSaving reports true meanwhile and onDestroy leaves the loader
      // alone.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          error = false;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    if (error)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field feeds broadcastError and onDestroy; the stored copy feeds the static query helpers.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(ARG_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously on the calling thread, so a later getStatus already sees the new
   * value.
   */
  private void persistStatus(String key, PlaylistStatus status)
  {
    final SharedPreferences prefs = getSharedPreferences("com.EvleVex.Audio620139.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure occurred; filename and id
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(ARG_STATUS, status.name());
    if (filename != null)
      intent.putExtra(ARG_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(ARG_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Reports true for SAVING and also for EXPANDING.
   */
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained before any intent is handled, so the broadcast helpers never run without a manager.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is left running; the expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isRunning() || loader.isPending()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(ARG_FILENAME);
        // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
        final long maxAgeMillis = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, 86400000);

        // Status already reads LOADING, so it moves straight to ERROR_LOADING.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation wins over any result: the service flag, a cancelled loader or a cancelled
        // expander all end as CANCELLED_LOADING.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so a receiver calling getCurrentPlaylist gets the new
            // playlist.
            currentPlaylist = playlist;
            i.putExtra(ARG_FILENAME, filename);
            i.putExtra(ARG_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
          }
        }
        else
        {
          final Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
          // receivers can tell why nothing loaded.
          i.putExtra(ARG_STATUS, status.name());
          i.putExtra(ARG_FILENAME, filename);
          broadcastManager.sendBroadcast(i);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Read once, so the whole expansion works from one snapshot even if setCurrentPlaylist
        // runs meanwhile.
        final Playlist currentPlaylist = Audio620139_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String id = currentPlaylist.id;
        // Each id defaults to 0 when absent; getStringArray throws Resources.NotFoundException for
        // an id that names no resource.
        final int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(ARG_FILENAME);
        // False when the extra is absent; a null filename passes the empty check, and savePlaylist
        // then rejects it as ERROR_SAVING.
        final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false);

        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        }
        else if (currentPlaylist != null)
        {
          final Resources resources = getResources();
          if (resources != null)
          {
            // The expander copies folder, owner, shuffle and repeat settings from the current
            // playlist and adds tracks from four resource arrays matched by position.
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (expander != null)
            {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.folder = currentPlaylist.folder;
              expander.ownerClassName = currentPlaylist.ownerClassName;
              expander.shuffleMode = currentPlaylist.shuffleMode;
              expander.repeatMode = currentPlaylist.repeatMode;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Checked after build, so a cancel during expansion discards the built playlist.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        }
        else
        {
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              final Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              Audio620139_PlaylistManager.currentPlaylist = playlist;
              i.putExtra(ARG_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }

            // Runs after the expanded broadcast; savePlaylist then moves the status from EXPANDED
            // to SAVED or ERROR_SAVING.
            if (doSave)
              savePlaylist(playlist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; a null one ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(ARG_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled here on the main thread because onHandleIntent would receive it only after
    // the running request ends; the intent still goes to super, so it reaches the empty branch
    // later.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
