/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist, EXPAND builds
 * a larger playlist from string-array resources, and SAVE writes the playlist held in the static
 * loadedPlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static status checks. Each step
 * reports its outcome as a local broadcast whose action is getPrefix() plus a broadcast name.
 * Queued requests run one at a time, but CANCEL is caught in onStartCommand, which marks the live
 * loader and expander cancelled, and the worker checks those marks after loading or building.
 */
package com.EvleVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521080_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance of the service and by callers of getLoadedPlaylist; a successful,
   * uncancelled LOAD or EXPAND replaces it, and both SAVE and EXPAND read it.
   */
  static private Playlist loadedPlaylist;
  /**
   * Set by a CANCEL request and never reset, so once set, any later LOAD in the same service
   * instance ends as CANCELLED_LOADING and any later EXPAND as CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
   * its name into their intents.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The current expander and loader are kept in fields, written on the worker thread, so that
   * onStartCommand and onDestroy, which run on the main thread, can cancel them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;

  /**
   * Broadcast actions are this prefix followed by names such as broadcast.ERROR, so receivers must
   * register for the same prefixed actions.
   */
  public static String getPrefix()
  {
    return "com.EvleVex.Audio521080.PlaylistManager.";
  }

  /**
   * Passes a maximum age of 0, which loadPlaylist treats as no age limit, so a saved playlist of
   * any age is accepted.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.EvleVex.Audio521080.PlaylistManager.action.LOAD", null, context, Audio521080_PlaylistManager.class);
    intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    // These checks read the status from SharedPreferences rather than from a service instance, so
    // any component with a context can call them; a status never written reads as UNKNOWN and
    // makes each check false.
    PlaylistStatus savedStatus = readStatus(wrapper);
    return savedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
   * failed read sets ERROR_LOADING; a cancelled read sets no status, so the status stays LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // A new loader per request replaces any earlier one, so a later cancel marks only this load.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before loading, so age is measured from when the load began. Example:
        // with maxAgeMillis 1000 and a saved timestamp 2000 ms before now, age is 2000, so the
        // status becomes STALE and null is returned.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects saved playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService learns of the new playlist before onHandleIntent broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled load reaches here with a null playlist and no status change.
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers can tell
        // the two cases apart.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips saving and falls through to ERROR_SAVING
    // with an error broadcast; an IOException during the save ends the same way after its stack
    // trace is printed.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        // The status is set before the broadcast, so a receiver that polls the status sees SAVED.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.EvleVex.Audio521080.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return savedStatus;
  }

  private void saveStatusPreference(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.EvleVex.Audio521080.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit finishes the write before returning, so the static status checks see the new
        // value as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // Callers must set the status before calling broadcastError, which reads this field.
    this.status = newStatus;
    saveStatusPreference("STATUS", newStatus);
  }

  public Audio521080_PlaylistManager()
  {
    super("Audio521080_PlaylistManager");
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast needs this manager, and IntentService calls onCreate before any
    // onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader in use while SAVING is not marked cancelled, so a save under way continues; any
    // running or pending expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.EvleVex.Audio521080.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoadingOrExpanding stays true for the whole load until a
        // later status overwrites it.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
        // When the extra is absent the default age limit applies; createLoadIntent always sets the
        // extra to 0.
        long maxAgeMillis = intent.getLongExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // The playlist is dropped if a CANCEL request, the loader or the expander shows
        // cancellation, even when loading itself succeeded.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced only after a successful, uncancelled load.
              loadedPlaylist = playlist;
              loadedIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
            return;
          }
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.EvleVex.Audio521080.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND needs a playlist already in loadedPlaylist; with none, it ends as ERROR_EXPANDING
        // with an error broadcast that carries neither a file name nor an id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          boolean saveAfterExpanding = false;
          // Each resource id defaults to 0 when its extra is absent; the four arrays are handed to
          // addTracks together.
          int filesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, and savePlaylist later rejects it with
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A CANCEL that arrived before expansion starts stops here, before anything is built.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                // The expanded playlist keeps the folder, owner class and modes of the
                // current one.
                currentExpander.folder = currentPlaylist.folder;
                currentExpander.ownerClassName = currentPlaylist.ownerClassName;
                currentExpander.shuffleMode = currentPlaylist.shuffleMode;
                currentExpander.repeatMode = currentPlaylist.repeatMode;
                expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // This cancel check follows the build because onStartCommand can mark the expander while
          // addTracks or build runs.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // On success AudioService is notified, loadedPlaylist becomes the expanded playlist
            // and PLAYLIST_EXPANDED is broadcast before any save, so the save writes the expanded
            // playlist and SAVED replaces EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.EvleVex.Audio521080.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes whatever loadedPlaylist holds when the request runs; with none, it ends as
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.EvleVex.Audio521080.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  // Cancellation is handled here so it takes effect at once instead of waiting in the work queue
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The CANCEL intent is still passed to super and queued, but onHandleIntent takes no action
    // for it.
    if ((intent != null) && ("com.EvleVex.Audio521080.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The worker thread reads these marks when its current step returns.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
