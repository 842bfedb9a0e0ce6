/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in the same process through LocalBroadcastManager. A load
 * reads a file, turns it down if it is older than a given age, and keeps the result in the static
 * loadedPlaylist. An expand builds a new playlist from that stored one plus four string-array
 * resources, and may then save it. A save writes the stored playlist to a file. Each step records
 * a PlaylistStatus both in a field and in SharedPreferences, so static helpers can check progress
 * without a service instance, while cancel intents are handled in onStartCommand by flagging the
 * running loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist tasks that
 * load, expand and save a playlist.
 */
public class Audio408196_PlaylistManager extends IntentService {
    /**
     * A preferences file of its own, whose only key here is PREFS_STATUS.
     */
    private static final String PREFS_NAME = "com.EvleVex.Audio408196.PlaylistManager";
    private static final String ACTION_PREFIX = "com.EvleVex.Audio408196.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.EvleVex.PlaylistManager";

    /**
     * Every broadcast action below is built from ACTION_PREFIX plus ".broadcast", so each one
     * begins with the value getActionPrefix returns.
     */
    private static final String ACTION_BROADCAST = ACTION_PREFIX + ".broadcast";
    private static final String ACTION_BROADCAST_ERROR =     ACTION_BROADCAST + ".ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =     ACTION_BROADCAST + ".PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =     ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =     ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =     ACTION_BROADCAST + ".PLAYLIST_SAVED";

    /**
     * onHandleIntent dispatches on these request actions, but CANCEL takes effect in
     * onStartCommand, before it reaches the worker queue.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Maximum file age in milliseconds; zero or less turns the staleness check off, and a missing
     * extra means 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Set in onCreate, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These are volatile because the worker thread assigns them and the main thread reads them in
     * onStartCommand and onDestroy to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent it is never cleared in this instance, so any later load queued
     * to the same instance reports cancellation and any later expand returns early.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a service instance; LOAD and EXPAND replace it, EXPAND and SAVE read
     * it, and other code reaches it through the static accessors.
     */
    private static Playlist loadedPlaylist;
    
    
//-------------------------------------------------------------------------
	
    public Audio408196_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio408196_PlaylistManager");
    }
//-------------------------------------------------------------------------

    /**
     * Creates an intent that starts this service to load the playlist from the given file.
     */
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio408196_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns the age check off, so a file loaded through this intent is accepted however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the load finishes without being cancelled or failing and the
     * file is within the age limit; otherwise it returns null and leaves STALE, NOT_FOUND or
     * ERROR_LOADING as the status, or leaves the status unchanged on cancellation.
     */
    private Playlist loadPlaylist(String filename, long ageInMilliSecsTest) {
        Playlist playlist = null;
        try {
            // The clock is read before loading, so time spent reading the file does not count
            // toward its age.
            long timeNow = System.currentTimeMillis();

            // Kept in the field so that a cancel request or onDestroy can mark this loader
            // cancelled while it runs.
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                loader.load(Audio408196_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with the 24-hour default of 86,400,000 ms and a file stamped 25
                    // hours ago, the age is 90,000,000 ms, which exceeds the limit, so the status
                    // becomes STALE and null is returned; a stamp in the future gives a negative
                    // age and is also treated as stale.
                    long ageInMilliSecs = timeNow - loader.timestamp;

                    // If too old, mark it as stale.
                    if (ageInMilliSecsTest > 0 && (ageInMilliSecs < 0 || ageInMilliSecs
                                                                            > ageInMilliSecsTest)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(Audio408196_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                                                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        // The trailing dot lets callers match every action of this service, broadcasts included,
        // by prefix.
        return ACTION_PREFIX + ".";
    }
//-------------------------------------------------------------------------

    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces what later SAVE and EXPAND requests work on.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING; the error
        // broadcast then carries no playlist ID.
        if (playlist == null || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This loader wraps the given playlist for writing, and it is kept in the field while
        // status is SAVING, which is the state in which onDestroy leaves it alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(Audio408196_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
//-------------------------------------------------------------------------

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting every change keeps readStatus and the static is… helpers in step with the
        // worker thread.
        saveStatus(PREFS_STATUS, status);
    }
//-------------------------------------------------------------------------

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        // An intent matches only filters that list all of its categories, so receivers must
        // include CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
//-------------------------------------------------------------------------

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so once setStatus returns, readStatus on any thread
                // sees the new value.
                edit.commit();
            }
        }
    }
//-------------------------------------------------------------------------

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of failure apart by this status name, since every error shares
        // one action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }
//-------------------------------------------------------------------------

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
//-------------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper context) {
        // Based on the persisted status, so any component can call it whether or not the service
        // is running.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
//-------------------------------------------------------------------------

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
//-------------------------------------------------------------------------

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
//-------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load is cut short.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        Playlist playlist = null;
        String filename;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            long ageInMilliSecsTest = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked only after the load returns, so a cancel that arrives during
            // the load turns even a successful result into CANCELLED_LOADING.
            playlist = loadPlaylist(filename, ageInMilliSecsTest);

            // If cancelled, report the cancellation instead of the result.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
                                                                        && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so a receiver that calls
                    // getLoadedPlaylist gets the new one.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }  else {

                // Loading of the playlist file did not complete successfully.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A resource ID missing from the intent reads as 0, and getStringArray throws
            // Resources.NotFoundException for an ID with no array, so callers must supply all
            // four.
            int filesResId = 0, titlesResId = 0, descriptionsResId = 0,
                    trackTypesResId = 0;

            // Expanding needs a playlist already in memory from an earlier load or from
            // setLoadedPlaylist.
            Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistID = sourcePlaylist.id;

            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    (!"".equals(filename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypeStrs = resources.getStringArray(trackTypesResId);

                        // The folder, owner class name and shuffle and repeat modes are copied, so
                        // the expanded playlist keeps the source's settings.
                        expander.folder = sourcePlaylist.folder;
                        expander.ownerClassName = sourcePlaylist.ownerClassName;
                        expander.shuffleMode = sourcePlaylist.shuffleMode;
                        expander.repeatMode = sourcePlaylist.repeatMode;

                        playlist = expander.addTracks(fileNames, titles,
                                                         descriptions, trackTypeStrs).build();
                    }
                }
            }

            // If cancelled there is nothing to do.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);

                // Cancelled expanders are not saved to a file.
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then loadedPlaylist is replaced, so later SAVE
                // requests write the expanded version.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Only save an expanded playlist to a file if saveAfterExpanding is true.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);

            } else {

                // Expansion failed.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever playlist is stored at this moment; if none is, savePlaylist
            // reports ERROR_SAVING.
            playlist = loadedPlaylist;

            filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
//-------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This runs on the main thread while the worker may be busy, so it flags the live
                // loader and expander directly instead of waiting in the queue.
                cancelled = true;
                if (null != loader)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The intent is still passed on and queued; for CANCEL, onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
//-------------------------------------------------------------------------

}
