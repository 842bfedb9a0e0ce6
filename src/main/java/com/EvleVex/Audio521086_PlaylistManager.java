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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. To use, call the static create*Intent
 * functions to create an {@link Intent}. Then call
 * {@link Context#startService(Intent)} to send the intent to the
 * {@link IntentService} queue.
 */
public class Audio521086_PlaylistManager extends IntentService {

    /**
     * Cached copy of the last status passed to setStatus. getStatus reads the persisted copy
     * instead, so the two agree only while every change goes through setStatus.
     */
    private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * Shared by load and save. onStartCommand and onDestroy can cancel it from the main thread
     * while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private static final String PACKAGE_NAME = "com.EvleVex.Audio521086.PlaylistManager";

    private static final String PREFS_NAME = PACKAGE_NAME;

    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so the loaded playlist survives this service instance, which IntentService stops
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * 86,400,000 ms = 24 × 60 × 60 × 1000, one day. Used only when a LOAD intent has no max-age
     * extra.
     */
    private static final long DEFAULT_CACHED_CONTENT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Zero makes loadPlaylist ignore the file's age.
     */
    private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 0L;

    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    private static final String ACTION_PREFIX = getActionPrefix();

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String PACKAGE_PREFIX = "com.EvleVex.";

    /**
     * Extras use a different prefix from actions and broadcasts, so receivers must use these
     * constants rather than build keys from PACKAGE_NAME.
     */
    protected static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public Audio521086_PlaylistManager() {
        super("Audio521086_PlaylistManager");
    }

    /**
     * Creates a load intent that loads the playlist regardless of its age.
     * @param context
     *            the Context
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521086_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit zero replaces the one-day default that onHandleIntent uses when this extra
        // is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * Loads a Playlist from a local file.
     * @param filename
     *            the name of the file to load
     * @param maxAgeMillisecs
     *            the maximum age of the playlist file; if 0 ignore file
     *            modification time and load regardless of age
     * @return the loaded Playlist, or null if unsuccessful
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        // FileNotFoundException is a subclass of IOException, so its catch must stay first or
        // NOT_FOUND would never be set.
        if (loader != null)
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // file's age.
                long time = System.currentTimeMillis();
                // try to load from a local file
                loader.load(this, filename);
                // On cancellation no status is set here, so it stays LOADING. A loader error sets
                // ERROR_LOADING. Both return null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: timestamp 1,000 ms before time gives age 1,000. A negative age
                    // means a modification time in the future.
                    long age = time - loader.timestamp;
                    // maxAge ≤ 0 accepts any age. Otherwise a future timestamp or an age over the
                    // limit marks the file STALE.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // the offline playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // we don't yet have a local file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Returns the status saved in the shared preferences.
     * @return status the saved status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        if (preferences != null && preferences.contains(STATUS_PREF))
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Returns the currently loaded playlist.
     * @return the currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the currently loaded playlist.
     * @param playlist
     *            the playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Indicates whether this object is in the process of expanding a playlist.
     * @return true if this object is in the process of expanding a playlist,
     *         otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reflects the last persisted status, which only the next setStatus call replaces.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether this object is in the process of loading or expanding a
     * playlist.
     * @return true if this object is in the process of loading or expanding a
     *         playlist, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether this object is in the process of saving or expanding a
     * playlist.
     * @return true if this object is in the process of saving or expanding a
     *         playlist, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result and error path broadcasts
        // through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save in progress, so it is not marked cancelled.
        if (playlistStatus != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            // Intents are handled one at a time, in arrival order, on the IntentService worker
            // thread.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // main playlist will be loaded from this filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // discard offline playlist older than this
                long maxLoadAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHED_CONTENT_MAX_AGE_MILLISECS);
                // A missing or empty filename reports ERROR_LOADING. broadcastError leaves out the
                // null filename extra.
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxLoadAgeMillisecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading because onStartCommand can cancel while loadPlaylist runs.
                // The expander may remain from an earlier EXPAND.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when loading was not cancelled.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a cancel.
                        msg.putExtra(EXTRA_STATUS, playlistStatus.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(msg);
                    }
                } else {
                    // onHandleIntent cancelled during loadPlaylist()
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever an earlier LOAD or EXPAND left here. With none, the result is
                // ERROR_EXPANDING.
                Playlist toExpand = currentPlaylist;
                if (toExpand != null) {
                    // remember playlistId of playlist to be expanded
                    String fullPlaylistId = toExpand.id;
                    {
                        // load the list of files to add
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        // All four resource-id extras are required. A missing one defaults to 0,
                        // which getStringArray cannot resolve.
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        Resources res = getResources();
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs SAVE_AFTER_EXPANDING true and a filename other than "". A
                        // null filename passes here, but savePlaylist then reports ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // create playlist expander to do the work
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, toExpand.id);
                            playlist = null;
                            return;
                        } else if (toExpand != null) {
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                                if (expander != null) {
                                    // get the arrays of resource strings
                                    String[] urls = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.folder = toExpand.folder;
                                    expander.ownerClassName = toExpand.ownerClassName;
                                    expander.shuffleMode = toExpand.shuffleMode;
                                    expander.repeatMode = toExpand.repeatMode;
                                    // get expanded playlist
                                    playlist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // Cancellation is checked first, so a cancelled expansion is reported as
                        // cancelled even if expand returned a playlist.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, fullPlaylistId);
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent msg = new Intent();
                                msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(msg);
                            }
                            // Runs after the EXPANDED broadcast. The status then moves on to SAVED
                            // or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, fullPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Without a filename extra, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
                ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so CANCEL reaches a load or
            // expansion that is still running. The queued copy then does nothing in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts an error message with details of the current state of the
     * service.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so receivers can tell which step failed.
        msg.putExtra(EXTRA_STATUS, playlistStatus.name());
        if (filename != null)
            msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Save a PlayList to a file.
     * @param playlist
     *            the playlist to save
     * @param filename
     *            the name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader, so a later CANCEL acts on this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    // Status is SAVING during this call, which keeps onDestroy from marking the
                    // loader cancelled.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcast playlist saved.
     * @param filename
     *            the file that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Get shared preferences and if it has one, save the value of a String
     * property.
     * @param key
     *            the preference key to save
     * @param value
     *            the preference value to save
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // See if this app has shared preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // See if it can save a value
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name for getStatus to parse with valueOf. commit writes
                // synchronously, so the next getStatus sees it.
                editor.putString(key, value.name());
                // save value
                editor.commit();
            }
        }
    }

    /**
     * Saves the status of this service.
     * @param status
     *            the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting, so broadcasts that follow read the same status.
        this.playlistStatus = status;
        // save the status to shared preferences
        saveStatus(STATUS_PREF, status);
    }

}
