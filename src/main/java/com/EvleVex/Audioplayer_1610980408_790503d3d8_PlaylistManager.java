/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks read from string-array resources, and saving it. onHandleIntent
 * dispatches on the intent action, and each job records its progress through setStatus. setStatus
 * keeps the status in a volatile field and also persists it to SharedPreferences, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can query it from other components.
 * Results go out as local broadcasts whose actions start with getActionPrefix(), and a loaded or
 * expanded playlist is kept in the static currentPlaylist that later EXPAND and SAVE requests work
 * on. A CANCEL request is handled in onStartCommand on the main thread, so it can flag the running
 * loader or expander without waiting in the queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audioplayer_1610980408_790503d3d8_PlaylistManager extends IntentService {
    /**
     * Static so that it outlives a service instance: IntentService stops itself once its queue
     * drains, and a later EXPAND or SAVE request reads the playlist set by an earlier LOAD, EXPAND
     * or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate; every broadcast helper uses it, so results reach only receivers registered
     * with the local broadcast manager in this process.
     */
    private LocalBroadcastManager broadcaster;

    // set by onStartCommand when a CANCEL action arrives
    private volatile boolean cancelled;

    // the jobs started by onHandleIntent, and the latest status
    private volatile Playlist.PlaylistLoader    loader;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistExpander  expander;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so the status must be set before either one runs.
     */
    private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;


    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string supplied to the super constructor is used to name the worker thread.
     */
    public Audioplayer_1610980408_790503d3d8_PlaylistManager() {
        super("Audioplayer_1610980408_790503d3d8_PlaylistManager");
    }

    /*
     * ---- METHODS FOR ISSUING ASYNCHRONOUS REQUESTS ----
     */

    /**
     * Creates an intent, with the required extras, to initiate an action to load a playlist
     * from a file.
     *
     * @param context   The application's environment.
     * @param filename  Name of the file containing the playlist.
     *
     * @return  An intent you can use to start the IntentService
     *          (start the task with {@link android.content.Context#startService(android.content.Intent)}).
     *
     * @see #loadPlaylist(String, long)
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Must equal the ACTION_LOAD literal compared in onHandleIntent, since each method
        // declares its own copy.
        final String ACTION_LOAD =
                "com.EvleVex.Audioplayer_1610980408_790503d3d8.PlaylistManager.action.LOAD";

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610980408_790503d3d8_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
        // Passing 0 overrides the one-day default that onHandleIntent applies when this extra is
        // absent. With 0, the "maxAgeMillisecs > 0" test in loadPlaylist fails, so loads started
        // through this intent never end as STALE.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
        		0L); // no age limit
        return intent;
    }

    /**
     * Loads a playlist from a file. Returns null if loading was cancelled or failed, or if
     * {@code maxAgeMillisecs} is positive and the file is older than that (status STALE).
     *
     * <p>This method is used internally by the IntentService in response to an Intent with the
     * ACTION_LOAD Intent action. Don't call it directly; call service.startService(intent).</p>
     *
     * @param filename        the filename from which to load the playlist.
     * @param maxAgeMillisecs the maximum age of the file, or 0 for no limit.
     * @return                the loaded playlist, or null.
     *
     * @see                   #createLoadIntent(Context, String)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark it
        // CANCELLED while load() is still running on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the age is measured against the moment loading started.
                long timestamp = System.currentTimeMillis();

                loader.load(this, filename);

                // A failure sets ERROR_LOADING; a cancel leaves the status unchanged here.
                // onHandleIntent decides between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return playlist;

                // For example, with maxAgeMillisecs 86400000 (one day) and a loader timestamp
                // 90000000 ms before the start time, the age is 90000000. That exceeds the limit,
                // so the status becomes STALE and null is returned.
                long    playlistAgeMillisecs = timestamp - loader.timestamp;

                // A negative age, meaning a timestamp later than the start time, also counts as
                // stale. When the limit is 0 or negative, the age is not checked at all.
                if (maxAgeMillisecs > 0  &&
                    (
                        playlistAgeMillisecs < 0  ||
                        playlistAgeMillisecs > maxAgeMillisecs
                    )
                ) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // recent enough, so read the playlist

                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // The playlist reaches AudioService here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of it; that order makes a missing file report NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Still null here on every path except the FRESH branch.
        return playlist;
    }

    /*
     * ---- METHODS FOR GETTING STATUS ----
     */

    /**
     * Returns the status of this service as saved in the SharedPreferences.
     *
     * @return  the latest saved status, or UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;

        // Must name the same preference file as saveStatus, or reads fall back to UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences("com.EvleVex.Audioplayer_1610980408_790503d3d8.PlaylistManager",
            Context.MODE_PRIVATE);

        // Only the "STATUS" key is read. PlaylistStatus.valueOf throws IllegalArgumentException if
        // the stored string is not a constant name.
        if (preferences != null  &&  preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Every action and broadcast action this class uses starts with this prefix, e.g. prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return "com.EvleVex.Audioplayer_1610980408_790503d3d8.PlaylistManager.";
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE request works on, without going through a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * ---- OVERRIDDEN METHODS ----
     */

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any job runs, because every broadcast helper dereferences it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING because savePlaylist reuses the loader field for the save job, and
        // flagging it here would mark a save as cancelled.
        if (status != PlaylistStatus.SAVING  &&  loader != null  &&
        	(loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null  &&  (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Initiate an asynchronous request to perform a task in an intent. Only one
     * job runs at a time.
     *
     * <p>This method is used internally by the IntentService. Don't call it directly; call
     * service.startService(intent).</p>
     *
     * @param intent  An intent specifying the task to do.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String ACTION_LOAD =
                "com.EvleVex.Audioplayer_1610980408_790503d3d8.PlaylistManager.action.LOAD";
        final String ACTION_EXPAND =
                "com.EvleVex.Audioplayer_1610980408_790503d3d8.PlaylistManager.action.EXPAND";
        final String ACTION_SAVE =
                "com.EvleVex.Audioplayer_1610980408_790503d3d8.PlaylistManager.action.SAVE";
        final String ACTION_CANCEL =
                "com.EvleVex.Audioplayer_1610980408_790503d3d8.PlaylistManager.action.CANCEL";

        // A null intent leaves status and broadcasts untouched.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoading reports true for the whole job, including
                // the filename check.
                setStatus(PlaylistStatus.LOADING);

                final String    filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
                // Without this extra the limit defaults to one day; createLoadIntent passes 0 to
                // turn the limit off.
                final long      maxAgeMillisecs = intent.getLongExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                    DateUtils.DAY_IN_MILLIS); // 24 hours
                if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist     playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation takes priority over the result. Even when loadPlaylist returned
                    // a playlist, which may already have been handed to AudioService, a CANCEL
                    // seen by now yields CANCELLED_LOADING and an ERROR broadcast instead of
                    // PLAYLIST_LOADED.
                    if (this.cancelled
                    		||
                        (loader != null && loader.isCancelled())
                    		||
                        (expander != null && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only on a successful load, so a stale, missing or
                                // failed load keeps the previous playlist for EXPAND and SAVE.
                                currentPlaylist = playlist;
                                // Add data to the intent, the receiver will do some action based on this.
                                intent2.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
                                // Only the id travels in the broadcast; the playlist object itself
                                // stays in currentPlaylist, readable through getCurrentPlaylist().
                                intent2.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                                broadcaster.sendBroadcast(intent2);
                            }
                        }
                        else {
                            Intent intent2 = new Intent(); // empty

                            // Separate from the ERROR broadcast. It marks a load that finished but
                            // gave no usable playlist, as opposed to an empty filename or a
                            // cancel.
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here STATUS is STALE, NOT_FOUND or ERROR_LOADING, as set by
                            // loadPlaylist().
                            intent2.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(intent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local copy shadows the static field, so the whole job works on one playlist
                // even if setCurrentPlaylist is called meanwhile.
                Playlist                currentPlaylist = Audioplayer_1610980408_790503d3d8_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String            playlistId = currentPlaylist.id;
                    // A missing resource-id extra yields 0, and Resources.getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int               filesResId      = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int               titlesResId     = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int               descriptionsResId
                                                            = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int               trackTypesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String            filenameForSaveAfterExpanding
                                                            = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
                    // Saving requires the flag and a filename that is not empty. A null filename
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean           saveAfterExpanding =
                                                  !"".equals(filenameForSaveAfterExpanding)
                                                  &&
                                                  intent.getBooleanExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                         false);
                    Playlist                expandedPlaylist;

                    // A CANCEL that arrived before this point ends the job before any resources
                    // are read.
                    if (this.cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        expandedPlaylist = null;
                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while addTracks and build are running.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                String[]    files = res.getStringArray(filesResId);
                                String[]    titles = res.getStringArray(titlesResId);
                                String[]    descriptions = res.getStringArray(descriptionsResId);
                                String[]    trackTypesStrings = res.getStringArray(trackTypesResId);

                                // copy over those 4 attributes
                                expander.folder = currentPlaylist.folder;
                                // Together with folder, these settings carry over from the current
                                // playlist, so the expanded playlist keeps them.
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;

                                expandedPlaylist = expander.
                                    addTracks(files, titles, descriptions, trackTypesStrings).
                                        build();
                            }
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // Checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and currentPlaylist get the expanded playlist before any
                        // save starts, so a later save failure does not undo the expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();

                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1610980408_790503d3d8_PlaylistManager.currentPlaylist = expandedPlaylist;
                            intent2.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcaster.sendBroadcast(intent2);
                        }

                        // The save runs as part of this same job on the worker thread, after the
                        // EXPANDED broadcast, and moves the status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameForSaveAfterExpanding);
                        }
                    }
                    else {
                        // Reached when getResources() returned null or build() produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first; savePlaylist checks its inputs and may turn it into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String    filename        = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds when this job runs; a null playlist results
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each startService call, before the intent is queued for
     * onHandleIntent. This lets a CANCEL take effect at once instead of waiting behind the running
     * job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            final String ACTION_CANCEL =
                    "com.EvleVex.Audioplayer_1610980408_790503d3d8.PlaylistManager.action.CANCEL";
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the currently running jobs.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The super call below still queues this CANCEL intent, and onHandleIntent then
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * ---- HELPER METHODS ----
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // Any missing input ends in ERROR_SAVING plus an ERROR broadcast, and nothing is written.
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
            	try {
                    loader.save(this, filename);

                    // SAVED is recorded only after save() returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            	catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
            	}
            }
        }
    }

    /**
     * Updates both the field and the preference, so checks inside this instance and readStatus
     * from elsewhere agree.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;

        saveStatus("STATUS", theStatus);
    }

    private void saveStatus(String key, PlaylistStatus theStatus) {
	    SharedPreferences preferences = getSharedPreferences("com.EvleVex.Audioplayer_1610980408_790503d3d8.PlaylistManager",
                                            Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, theStatus.name());
                // commit() writes synchronously, so a readStatus call made right after sees the
                // new value. The cost is that the calling thread blocks during the write.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filenameSaved) {
        Intent      intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                filenameSaved);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra carries the current status, so callers set the error status before calling
     * this. Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
       Intent      intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS",
            this.status.name());
        if (filename != null)
            intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus  status = readStatus(context);

        // EXPANDING also counts as loading here.
        if (status == PlaylistStatus.LOADING
            ||  status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus  status = readStatus(context);

        // EXPANDING counts as saving as well, since an expand may end with a save.
        if (status == PlaylistStatus.SAVING
            ||  status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }
}
