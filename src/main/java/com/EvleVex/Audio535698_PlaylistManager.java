package com.EvleVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate handler thread.
 */
public class Audio535698_PlaylistManager extends IntentService
{

    /**
     * Send a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcasts depending on success / failure with the name of the file.
     */
    static final String ACTION_LOAD = "com.EvleVex.Audio535698.PlaylistManager.action.LOAD";
    /**
     * Expand a given playlist, and then send a PLAYLIST_EXPANDED or ERROR broadcasts depending on success / failure
     */
    static final String ACTION_EXPAND = "com.EvleVex.Audio535698.PlaylistManager.action.EXPAND";
    /**
     * Save a given playlist into a specific file, and then send a PLAYLIST_SAVED or ERROR broadcasts depending on success / failure with the name of the file
     */
    private static final String ACTION_SAVE = "com.EvleVex.Audio535698.PlaylistManager.action.SAVE";
    /**
     * Cancel whatever task is running
     */
    private static final String ACTION_CANCEL = "com.EvleVex.Audio535698.PlaylistManager.action.CANCEL";
    /**
     * Broadcast sent when a playlist was loaded
     */
    private static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast sent when no playlist could be loaded
     */
    private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast sent when a playlist was saved
     */
    private static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast sent when a playlist was expanded
     */
    private static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * The name of the playlist file. It can be absent from error broadcasts
     */
    private static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
    /**
     * The playlist id. It can be null
     */
    private static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The status, it's the value returned by {@link PlaylistStatus#name()}.
     */
    private static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
    /**
     * If a playlist is too old, it won't be loaded
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Save a playlist after expanding it. It should be used with {@link #ACTION_EXPAND}
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * the constant for the resource holding filenames of the tracks, which should be expanded
     */
    private static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
    /**
     * the constant for the resource holding titles of the tracks, which should be expanded
     */
    private static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * the constant for the resource holding descriptions for the tracks, which should be expanded
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * the constant for the resource holding the types for the tracks, which should be expanded
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;
    /**
     * The current playlist manager status. It is also stored in the shared preferences,
     * where {@link #readStatus(android.content.ContextWrapper)} reads it
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether the manager was cancelled. Volatile so that it will be noticed by the various threads immediately
     */
    private volatile boolean cancelled;
    /**
     * The loader for loading / writing playlists
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander for loading expanding playlists
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Sends the local broadcasts
     */
    private android.support.v4.content.LocalBroadcastManager mgr;

    public Audio535698_PlaylistManager()
    {
        super("Audio535698_PlaylistManager");
    }

    /**
     * Create an intent that loads the playlist stored in the given file, without checking its age
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio535698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist previously saved and return it if possible. Note that it won't load if the file doesn't exist or it is too old (if specified).
     *
     * @param filename            the filename where the playlist is stored
     * @param maxAgeMilliseconds  the maximum age in milliseconds for the playlist to be considered. If zero or negative, it won't check how old the file is.
     * @return the loaded playlist, or null if too old or an error happened
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // Kept in the field so onDestroy and a CANCEL start command can mark this load cancelled
        // while it runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus eMessage;
            long now;
            try
            {
                now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null. The caller then sees loader.isCancelled() and
                // reports CANCELLED_LOADING.
                if (loader.isCancelled())
                    return null;
                if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                final long difference = now - loader.timestamp;
                // The age check applies only when maxAgeMilliseconds is positive. A negative
                // difference, meaning a timestamp later than now, also counts as outdated.
                // Example: max age 86 400 000 and timestamp 90 000 000 ms before now gives STALE.
                final boolean fileOutdated = maxAgeMilliseconds > 0 && (difference < 0 || difference > maxAgeMilliseconds);

                if (fileOutdated)
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // try to load the playlist
                playlist = loader.getPlaylist(this);
                // The status is FRESH before AudioService gets the playlist. currentPlaylist
                // itself is set only by the caller, after its cancel check.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // A missing file is not logged. It reports NOT_FOUND and null is returned.
                eMessage = PlaylistStatus.NOT_FOUND;
                setStatus(eMessage);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                eMessage = PlaylistStatus.ERROR_LOADING;
                setStatus(eMessage);
            }

        }
        // Null on every failure path. The status field tells the caller which one happened.
        return playlist;
    }

    /**
     * Read the status the playlist manager was left
     *
     * @param context a {@link ContextWrapper}
     * @return the {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name and key as saveStatus.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.EvleVex.Audio535698.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant. When nothing has been stored yet, the result is UNKNOWN.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public static String getActionPrefix()
    {
        // Prefix shared by all broadcast actions. Receivers must register with exactly these
        // strings.
        return "com.EvleVex.Audio535698.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // The static field outlives each service instance, so later EXPAND and SAVE intents work
        // on whatever was set here or by the last successful load or expand.
        Audio535698_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save a playlist in a disk.
     *
     * @param playlist the playlist to be saved
     * @param filename the file name
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename reports ERROR_SAVING. The error broadcast
        // carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field for onDestroy, which leaves the loader alone while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Every status change is persisted, so readStatus in other components sees it even when the
     * service is not running.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Notify that a playlist was saved
     */
    private void sendPlaylistSaved(String filename)
    {
        final Intent success = new Intent();
        success.setAction(PLAYLIST_SAVED_ACTION);
        success.addCategory(Intent.CATEGORY_DEFAULT);
        success.putExtra(EXTRA_FILENAME, filename);
        mgr.sendBroadcast(success);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.EvleVex.Audio535698.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    private void sendError(String filename, String playlistId)
    {
        final Intent success = new Intent();
        success.setAction(getActionPrefix() + "broadcast.ERROR");
        success.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status, so callers set the status before calling
        // this.
        success.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            success.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            success.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        mgr.sendBroadcast(success);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These read the persisted status, not the field, so a status stays until the next
        // setStatus.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, and every broadcast here goes through it.
        mgr = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled and runs to the end. Loads and expansions are marked
        // cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        if (intent != null)
        {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to one day: 24*60*60*1000 = 86 400
                // 000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename))
                {
                    // Set before sendError so the broadcast carries ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after the load, so a cancel that arrives during loading discards the
                // loaded playlist and no PLAYLIST_LOADED is sent.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent success;
                        success = new Intent();
                        success.setAction(PLAYLIST_LOADED_ACTION);
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous one for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        success.putExtra(EXTRA_FILENAME, filename);
                        success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mgr.sendBroadcast(success);
                    }
                }
                else
                {
                    Intent failure;
                    failure = new Intent();
                    failure.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    failure.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    failure.putExtra(EXTRA_STATUS, status.name());
                    failure.putExtra(EXTRA_FILENAME, filename);
                    mgr.sendBroadcast(failure);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist fadeInPlaylist = null;
                Playlist loadedPlaylist = currentPlaylist;

                // EXPAND works on the playlist from the last successful load or expand. Without
                // one, it fails at once.
                if (loadedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                final String playlistId = loadedPlaylist.id;
                // All four resource ids are needed. getStringArray throws
                // Resources.NotFoundException for id 0.
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test when saving is requested. savePlaylist
                // then reports ERROR_SAVING.
                final boolean shouldSave = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // When cancelled before expanding, no expander is built.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null)
                {
                    String[] files, titles, descriptions, types;
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // Kept in the field so onDestroy and a CANCEL command can cancel it while
                        // addTracks runs.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null)
                        {
                            files = res.getStringArray(fileResId);
                            titles = res.getStringArray(titleResId);
                            descriptions = res.getStringArray(descriptionResId);
                            types = res.getStringArray(typesResId);

                            // build the expander based on the loaded playlist
                            expander.folder = loadedPlaylist.folder;
                            // These copy the loaded playlist's path, owner, save name and extras
                            // onto the expander.
                            expander.ownerClassName = loadedPlaylist.ownerClassName;
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
                            expander.repeatMode = loadedPlaylist.repeatMode;

                            fadeInPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel during addTracks wins over its result, and currentPlaylist stays on the
                // loaded playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (fadeInPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(fadeInPlaylist);

                    if (fadeInPlaylist != null)
                    {
                        Intent success;
                        success = new Intent();
                        success.setAction(PLAYLIST_EXPANDED_ACTION);
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = fadeInPlaylist;
                        success.putExtra(EXTRA_PLAYLIST_ID, fadeInPlaylist.id);
                        mgr.sendBroadcast(success);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVED or the save error.
                    if (shouldSave)
                    {
                        savePlaylist(fadeInPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. savePlaylist reports an error when it is
                // null.
                Playlist loadedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // already cancelled at launch time
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents
        // one at a time and would see it only after the running task ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // cancel pending operations
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
