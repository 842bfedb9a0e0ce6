/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores its progress as a status name in private
 * shared preferences, so the static helpers can answer from any component. A load reads a file
 * through a PlaylistLoader and, if it is fresh enough, keeps the result in the static
 * loadedPlaylist. An expand builds a new playlist from that stored one plus four string-array
 * resources and can then save it, while a save writes loadedPlaylist to a file. A cancel intent is
 * acted on in onStartCommand, before it is queued: it flags the service and the current loader or
 * expander, then stops the service.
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

public class Audio408177_PlaylistManager extends IntentService {
    /**
     * File and key (STATUS below) that hold the status as the enum constant's name. readStatus and
     * putStatus both use this pair, so changing either one makes values written earlier
     * unreadable.
     */
    public static final String PREFS_NAME = "com.EvleVex.Audio408177.PlaylistManager";
    public static final String STATUS = "STATUS";

    // Actions that trigger new tasks 
    public static final String ACTION_EXPAND = "com.EvleVex.Audio408177.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.EvleVex.Audio408177.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.EvleVex.Audio408177.PlaylistManager.action.SAVE";

    // Action that cancels current task
    public static final String ACTION_CANCEL = "com.EvleVex.Audio408177.PlaylistManager.action.CANCEL";

    // Parameters 
    public static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
    /**
     * Only the load action reads this. Zero or less accepts a file of any age, and
     * createLoadIntent always sends zero.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The following are parameters when ACTION_EXPAND is used:

    // Resource ids of the playlist data arrays
    public static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Playlist expansion options
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Status broadcast provides a status value
    public static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";

    // Playlist broadcasts provide a playlist id
    public static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";

    // Action that indicates an attempt to load a playlist from a file has completed successfully 
    public static final String ACTION_PLAYLIST_LOADED = "com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Action that indicates an attempt to load a playlist from a file did not complete successfully 
    // NOTE: This playlist broadcast provides the filename that was not loaded
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Action that indicates a playlist expansion has completed successfully 
    // NOTE: This playlist broadcast provides the playlist id of the new playlist
    public static final String ACTION_PLAYLIST_EXPANDED = "com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Action that indicates an attempt to save the playlist to a file has completed successfully 
    public static final String ACTION_PLAYLIST_SAVED = "com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Action that indicates an attempt to load, expand, save or cancel a playlist failed 
    public static final String ACTION_ERROR = "com.EvleVex.Audio408177.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance. A successful load or expand replaces it,
     * setLoadedPlaylist sets it from outside, and ACTION_SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * In-memory copy of the stored status. broadcastError and the not-loaded broadcast read this
     * field, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand on the main thread and read by onHandleIntent
     * on the worker thread, hence volatile. Nothing in this class resets it, so it stays set for
     * the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current task's loader and expander in fields so that onStartCommand and onDestroy
     * can cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set in onCreate, and every broadcast goes through it, so broadcasts reach only receivers
     * inside this app.
     */
    private LocalBroadcastManager broadcaster;

    public Audio408177_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio408177_PlaylistManager");

    }

    /**
     * Builds an intent addressed explicitly to this service for startService. It carries the
     * filename and a zero max age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio408177_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Max age currently ignored
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null for a cancelled, failed, stale or missing file and on IOException. A failed
     * read sets ERROR_LOADING; a cancelled read sets no status, so the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist p = null;
        try {
            playlistLoader = new Playlist.PlaylistLoader();

            if (playlistLoader != null) {
                // Taken before load runs, so the time spent reading the file is not counted into
                // the age.
                long now = System.currentTimeMillis();

                // Read failures arrive as the exceptions caught below. A cancel from
                // onStartCommand changes the loader's state, which is checked next.
                playlistLoader.load(this, filename);

                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    // Example: with max_age 3600000 and a timestamp 1000 ms before now, age is
                    // 1000 and the playlist is FRESH. A timestamp later than now gives a negative
                    // age, which is STALE unless max_age is zero or less.
                    long age = now - playlistLoader.timestamp;

                    // A playlist is good if the caller hasn't supplied a max age
                    // or if the file is not older than the supplied max age.
                    if (max_age <= 0L || (age >= 0L && age <= max_age)) {
                        p = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // Caught before IOException because it is a subclass of it; the reverse order would
            // not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returned when nothing has been stored yet, for example before any task has run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS)) {

            String status = settings.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name());

            // The stored text is always an enum name written by putStatus, so valueOf maps it
            // straight back.
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    /**
     * Matches the start of the action strings above but not the extra keys, which begin
     * differently.
     */
    public static String getPrefix() {
        return "com.EvleVex.Audio408177.PlaylistManager.";
    }

    /**
     * ACTION_SAVE writes whatever was last set here or by a load or expand.
     */
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast that carries the filename. Success sets SAVED and sends
     * ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean good = false;

        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader. While status is SAVING, onDestroy leaves this loader
            // running.
            playlistLoader = new Playlist.PlaylistLoader(p);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    good = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // good stays false when a precondition failed or save threw.
        if (!good) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal. Other
     * components see only the stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * most setStatus calls.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            android.content.SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * A null filename or id is left out of the intent. The status extra is whatever setStatus
     * stored last, which tells receivers why the task failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These three helpers read the stored status rather than the field. They work without a
     * service instance and reflect the last value written by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Has to be set before any intent is handled because every broadcast uses it;
        // IntentService calls onCreate before onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a load is cancelled, by setting the loader's
        // state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // createLoadIntent always supplies this extra, so the default applies only to
                // intents built another way.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, max_age);

                    // Checked before the result, so a cancel is reported as CANCELLED_LOADING even
                    // when a playlist was read.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (p != null) {
                        if (p != null) {
                            // Broadcast success
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that a receiver calling
                            // getLoadedPlaylist gets this playlist.
                            loadedPlaylist = p;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Broadcast error
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty filename is an error. When it was null, the error broadcast
                    // carries no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;

                // Read once into a local so the whole expansion works from one base playlist even
                // if setLoadedPlaylist runs meanwhile.
                final Playlist basePlaylist = loadedPlaylist;
                String playlistId = null;

                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the task before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // The new playlist keeps the base playlist's id and name, and the
                            // lines below copy its folder, owner class, shuffle and repeat modes.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
                                    basePlaylist.name);

                            if (playlistExpander != null) {
                                final String[] tracksArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(track_typesResId);

                                // Add this copy of tracks and other info to the initial playlist items
                                playlistExpander.folder = basePlaylist.folder;

                                playlistExpander.ownerClassName = basePlaylist.ownerClassName;
                                playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                                playlistExpander.repeatMode = basePlaylist.repeatMode;

                                // addTracks takes the arrays in the order files, titles,
                                // descriptions, track types. A null from build is reported below
                                // as ERROR_EXPANDING.
                                p = playlistExpander.addTracks(tracksArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel during building takes precedence over a built playlist.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and loadedPlaylist is then
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {
                            // Broadcast success
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = p;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        // Runs after the expanded broadcast, so receivers get EXPANDED first and
                        // then a separate saved or error broadcast.
                        if (save_after_expanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves the static playlist, which is null until a load, an expand or
                // setLoadedPlaylist provides one. A null playlist leads to ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore this action unless sent via startService()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker thread would reach this intent
            // only after the running task finishes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The service is stopped after the running tasks have been flagged.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, and onHandleIntent ignores it when it
        // gets there.
        return super.onStartCommand(intent, flags, startId);
    }
}
