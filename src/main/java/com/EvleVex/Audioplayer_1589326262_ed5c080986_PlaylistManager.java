/*
 * Loads, expands and saves one playlist on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome as a local broadcast. Every status change goes
 * through setStatus, which keeps it in a volatile field and commits it to private shared
 * preferences, so the static readStatus, isLoading, isSaving and isExpanding can query it from any
 * context. The parsed playlist lives in the static loadedPlaylist: LOAD replaces it on success,
 * EXPAND reads it and replaces it with the expanded copy, and SAVE writes it out, so EXPAND and
 * SAVE need an earlier load or setLoadedPlaylist. Cancel intents are caught in onStartCommand on
 * the main thread, which flags and cancels the current loader or expander while onHandleIntent
 * checks those afterwards.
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

public class Audioplayer_1589326262_ed5c080986_PlaylistManager extends IntentService {

    /**
     * Base of every action and broadcast string here; getActionPrefix exposes it so receivers can
     * match the broadcasts.
     */
    private static final String ACTION_PREFIX = "com.EvleVex.Audioplayer_1589326262_ed5c080986.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.EvleVex.Audioplayer_1589326262_ed5c080986.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
     * nothing in this class clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with setLoadedPlaylist and
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Replaced on each load and each save, so a cancel or onDestroy acts on whichever of those ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1589326262_ed5c080986_PlaylistManager() {
        super("Audioplayer_1589326262_ed5c080986_PlaylistManager");
        // Only the in-memory copy starts UNKNOWN; the preferences keep their last committed value
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as accepting a playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589326262_ed5c080986_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the file loads and is young enough; otherwise returns
     * null. A failed loader sets ERROR_LOADING; when it reports cancelled, status is left
     * untouched, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before the load, so age is measured from when loading began; for
                // example, a timestamp 1,000 ms earlier with a max age of 500 gives age 1,000 and
                // STALE, while a timestamp later than now gives a negative age that is rejected
                // unless the max age is non-positive.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A non-positive max age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        // AudioService is told about the playlist before setStatus records FRESH
                        // below.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise maps the stored enum name written by
     * writeStatusPref back to the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Status starts as ERROR_SAVING, so a null playlist or a null or empty filename skips the save
     * and ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader now wraps the playlist being saved, so onStartCommand's cancel targets
            // it; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                newStatus = PlaylistStatus.SAVED;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_SAVING;
            }
        }

        // Status is set before broadcasting because broadcastError copies the current status into
        // EXTRA_STATUS.
        setStatus(newStatus);

        if (saved) {
            broadcastPlaylistSaved(filename);
        } else {
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together so readers in other components see the same
     * value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatusPref(final String key, final PlaylistStatus statusValue) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so once setStatus returns readStatus already sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first; the filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * For example, a stored EXPANDING makes isExpanding, isLoading and isSaving all true.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent, since every broadcast method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, while the expander is cancelled
        // through cancel() even while saving.
        if (status != PlaylistStatus.SAVING) // Don't interrupt an ongoing save
        {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is committed first so isLoading reports true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist newPlaylist = null;

                // A null or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before success, so a playlist that finished loading
                    // just before a cancel is discarded; an expander left from an earlier EXPAND
                    // also counts when it was cancelled.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // loadedPlaylist changes only on a successful load; failures keep the
                            // previous playlist.
                            loadedPlaylist = newPlaylist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on whatever loadedPlaylist holds, failing with ERROR_EXPANDING when
                // there is none.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist unexpandedPlaylist = loadedPlaylist;
                String unexpandedPlaylistId = null;
                Playlist newPlaylist = null;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    unexpandedPlaylistId = unexpandedPlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent and is passed as-is
                    // to getStringArray.
                    final int fileSourceResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleSourceResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionSourceResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeSourceResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final Resources resources;

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel already received stops here with CANCELLED_EXPANDING before any
                    // expander is built.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist == null
                            || (resources = getResources()) == null)
                    {
                        newPlaylist = null;
                    } else {
                        // The expander keeps the original id and name and copies folder, owner
                        // class name, shuffle and repeat mode, then adds the tracks read from the
                        // four resource arrays.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander == null) {
                            newPlaylist = null;
                        } else {
                            final String[] fileSource = resources.getStringArray(fileSourceResId);
                            final String[] titleSource = resources.getStringArray(titleSourceResId);
                            final String[] descriptionSource = resources.getStringArray(descriptionSourceResId);
                            final String[] trackTypeSource = resources.getStringArray(trackTypeSourceResId);
                            expander.folder = unexpandedPlaylist.folder;
                            expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                            expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                            expander.repeatMode = unexpandedPlaylist.repeatMode;
                            newPlaylist = expander.addTracks(fileSource, titleSource, descriptionSource, trackTypeSource).build();
                        }
                    }

                    // Catches a cancel that arrived while tracks were being added or built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notified with the expanded playlist before loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The broadcast carries the new playlist's id, and loadedPlaylist now
                            // holds the expanded playlist.
                            loadedPlaylist = newPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs in the same worker call, so status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING, with a second broadcast after the expanded
                        // one.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its arguments, so onDestroy will not
                // cancel the loader during this save.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever loadedPlaylist holds; when it is null the result is ERROR_SAVING
                // and an error broadcast.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy; the
        // intent still goes to super and reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() with no id stops the service whether or not other intents are queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
