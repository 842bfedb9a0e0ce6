/*
 * Runs queued LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, and
 * reports each outcome as an app-local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences. The static helpers can therefore query progress through
 * any ContextWrapper without holding a service instance. The playlist itself is shared through the
 * static currentPlaylist: LOAD sets it, EXPAND reads it and replaces it with the expanded copy,
 * and SAVE writes it out, so a LOAD or setCurrentPlaylist call must come before EXPAND or SAVE.
 * CANCEL is caught in onStartCommand on the main thread, which flags the running loader or
 * expander while a request is still in progress.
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

// Service that loads, expands and saves playlists in the background

public class Audio521087_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, so it can only be used once the service has been created; every outcome
     * leaves the service through it as a local broadcast.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Kept equal to the value stored under PREFKEY_STATUS. It is volatile because onHandleIntent
     * writes it on the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save, so that onStartCommand and onDestroy can reach the current
     * instance from the main thread and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced on each expansion; it is cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request in onStartCommand, and checked by LOAD and EXPAND after their
     * long steps.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio521087_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio521087_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 overrides onHandleIntent's
     * one-day default and makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(IntentAction.LOAD, null, context, Audio521087_PlaylistManager.class);

        intent.putExtra(IntentExtra.FILENAME, playlistFilename);
        intent.putExtra(IntentExtra.MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, not found or hits an I/O error.
     * A failure sets ERROR_LOADING, a cancel leaves the status as it was, and the others record
     * theirs. On success AudioService is told before the caller sees the playlist.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist rawPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus newStatus = null;

            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long referenceTime = System.currentTimeMillis();

                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long playlistAge = referenceTime - playlistLoader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. Otherwise the age
                    // must lie in 0..maxAgeMillis. With the default of 86400000 ms, a file stamped
                    // 1000 ms before referenceTime is FRESH and one stamped 90000000 ms before is
                    // STALE. A timestamp in the future gives a negative age and is also STALE.
                    if ((maxAgeMillis <= 0L) || (playlistAge >= 0L && playlistAge <= maxAgeMillis)) {
                        rawPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // as currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(rawPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Stays null on the normal path, where the status was already set inside the try; only
            // the two catch blocks leave a status to write here.
            if (newStatus != null)
                setStatus(newStatus);
        }

        return rawPlaylist;
    }

    /**
     * Reads the value written by setStatus, so it reflects the last step of any instance of this
     * service. It returns UNKNOWN when nothing has been stored yet or the preferences are
     * unavailable.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFKEY_STATUS))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Preference file and key shared by storeStatus and readStatus; both must match for readers to
     * see what the service wrote.
     */
    static final String PREFS_NAME = "com.EvleVex.Audio521087.PlaylistManager";
    static final String PREFKEY_STATUS = "STATUS";

    /**
     * Actions accepted by onHandleIntent; CANCEL is also acted on in onStartCommand.
     */
    public static class IntentAction {
        public static final String PREFIX = "com.EvleVex.Audio521087.PlaylistManager.";
        public static final String LOAD = PREFIX + "action.LOAD";
        public static final String EXPAND = PREFIX + "action.EXPAND";
        public static final String SAVE = PREFIX + "action.SAVE";
        public static final String CANCEL = PREFIX + "action.CANCEL";
    }

    /**
     * FILENAME names the file to load or the save target. The four RES_ID extras are string-array
     * resource ids read by EXPAND, and MAX_AGE_MILLISECS bounds the age of a loaded file.
     */
    public static class IntentExtra {
        public static final String PREFIX = "com.EvleVex.PlaylistManager.extra.";
        public static final String FILENAME = PREFIX + "FILENAME";
        public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
        public static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
        public static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
    }

    /**
     * Actions of the local broadcasts sent back to receivers; ERROR and PLAYLIST_NOT_LOADED carry
     * the status name under BroadcastIntentExtra.STATUS.
     */
    public static class BroadcastIntentAction {
        public static final String PREFIX = IntentAction.PREFIX + "broadcast.";
        public static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
        public static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
        public static final String ERROR = PREFIX + "ERROR";
        public static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
    }

    public static class BroadcastIntentExtra {
        public static final String STATUS = IntentExtra.PREFIX + "STATUS";
        public static final String PLAYLIST_ID = IntentExtra.PREFIX + "PLAYLIST_ID";
    }

    public static String getActionPrefix() {
        return IntentAction.PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio521087_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than the field. Callers outside the service
     * therefore see the last recorded step even when no instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Every status change goes through here so that the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFKEY_STATUS, status);
   }

   private void storeStatus(String key, PlaylistStatus value) {
       SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       if (sharedPrefs != null) {
           SharedPreferences.Editor editor = sharedPrefs.edit();
           if (editor != null) {
               editor.putString(key, value.name());
               // commit writes synchronously, so a readStatus call made after setStatus returns
               // already sees the new value.
               editor.commit();
           }
       }
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: while the status is SAVING the loader is not
        // touched. A running or pending expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * The status extra carries the field's current value, so setStatus must be called before this
     * method for the broadcast to report the right cause; the filename and id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final String ACTION = BroadcastIntentAction.ERROR;

        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BroadcastIntentExtra.STATUS, this.status.name());

        if (filename != null)
            intent.putExtra(IntentExtra.FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(BroadcastIntentExtra.PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying the
     * filename. Success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean saveError = false;

        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            saveError = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException ex) {
                ex.printStackTrace();
                saveError = true;
            }
        }

        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        final String ACTION = BroadcastIntentAction.PLAYLIST_SAVED;

        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FILENAME, playlistFilename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. A LOAD queued before an
     * EXPAND has therefore set currentPlaylist by the time the EXPAND runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String ACTION = intent.getAction();

            if (IntentAction.LOAD.equals(ACTION)) {
                // LOADING is stored before the filename is checked, so status readers see the
                // request as started.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(IntentExtra.FILENAME);
                // Default maximum age is one day
                long maxAgeMillis = intent.getLongExtra(IntentExtra.MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag takes precedence over the load result, so a playlist loaded just
                // before a CANCEL is discarded and reported as CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    String broadcastAction;
                    if (playlist != null) {
                        broadcastAction = BroadcastIntentAction.PLAYLIST_LOADED;

                        Intent localIntent = new Intent();
                        localIntent.setAction(broadcastAction);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the one that EXPAND and SAVE work on.
                        currentPlaylist = playlist;
                        localIntent.putExtra(IntentExtra.FILENAME, filename);
                        localIntent.putExtra(BroadcastIntentExtra.PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(localIntent);
                    }
                    return;
                }

                // Reached for stale, not-found and I/O-error loads, and the status extra tells
                // which. A loader failure gives ERROR_LOADING.
                Intent localIntent = new Intent();
                localIntent.setAction(BroadcastIntentAction.PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(BroadcastIntentExtra.STATUS, this.status.name());
                localIntent.putExtra(IntentExtra.FILENAME, filename);

                broadcaster.sendBroadcast(localIntent);
            }
            else if (IntentAction.EXPAND.equals(ACTION)){
                // EXPANDING is stored before the current playlist is checked, so a missing
                // playlist still passes through this status before ERROR_EXPANDING.
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(IntentExtra.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(IntentExtra.TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(IntentExtra.DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(IntentExtra.TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(IntentExtra.FILENAME);
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than the
                    // empty string. A null filename also passes this test and is then turned into
                    // ERROR_SAVING by savePlaylist.
                    boolean savePlaylist = (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(IntentExtra.SAVE_AFTER_EXPANDING, false));

                    // Checked before any work, so a CANCEL received earlier stops the expansion
                    // and reports the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // The expander copies the current playlist's id, name, folder,
                                // owner class, shuffle mode and repeat mode, and then adds tracks
                                // from the four resource arrays before building.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.folder = playlist.folder;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }

                   // A cancel during addTracks or build is reported even when a playlist was
                   // built.
                   if (playlistExpander != null && playlistExpander.isCancelled()) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, playlist.id);
                       return;
                   }
                   else if (expandedPlaylist != null) {
                        // AudioService is told first, then currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent. The save runs only after that, so it writes
                        // the expanded copy.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final String ACTION_PLAYLIST_EXPANDED = BroadcastIntentAction.PLAYLIST_EXPANDED;

                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(BroadcastIntentExtra.PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(localIntent);
                        }

                        if (savePlaylist)
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                    }
                    else {
                        // Reached when getResources returned null or the build produced no
                        // playlist.
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Error
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (IntentAction.SAVE.equals(ACTION)) {
                // Set here as well as inside savePlaylist, so a save rejected for a missing
                // playlist or filename still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String playlistFilename = intent.getStringExtra(IntentExtra.FILENAME);
                savePlaylist(playlist, playlistFilename);
            }
            else if (IntentAction.CANCEL.equals(ACTION)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag the worker while onHandleIntent is busy; the
        // volatile fields make those flags visible to the worker thread.
        if (intent != null) {
            final String ACTION = intent.getAction();

            // Handled here because onHandleIntent processes queued intents one at a time
            if (IntentAction.CANCEL.equals(ACTION)) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
