/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome through LocalBroadcastManager. Every status change goes through setStatus,
 * which keeps the volatile field and a SharedPreferences entry in step, so other components can
 * read the status through the static getters without holding this instance. The static
 * currentPlaylist is the shared state: a successful LOAD or EXPAND replaces it, and EXPAND and
 * SAVE read it, so EXPAND or SAVE only has something to work on after a LOAD or
 * setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, and the
 * worker checks the flags it sets after a load or expansion.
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

public class Audio589019_PlaylistManager extends IntentService {
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.EvleVex.Audio589019.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.EvleVex.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The preferences file and key under which setStatus stores the status enum's name() for the
     * static getStatus readers.
     */
    private static final String PREFERENCES_NAME = "com.EvleVex.Audio589019.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio589019_PlaylistManager () {
        super(Audio589019_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check; an intent without this extra would get
     * the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio589019_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, or when the loader ends up
     * cancelled or failed. A failed loader sets ERROR_LOADING; a cancel leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.playlistLoader;
        if (loader != null) {
            try {
                // The time is taken before load(), so the time spent opening does not count toward
                // the age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: timeNow 1,000,000 and timestamp 900,000 give timeSince 100,000,
                    // which passes a maxAge of 86,400,000; a timestamp later than timeNow gives a
                    // negative value, which is also treated as STALE.
                    final long timeSince = timeNow - loader.timestamp;
                    if (maxAge <= 0) {
                        // Not checking playlist age
                    } else if (timeSince < 0 || timeSince > maxAge) {
                        // Playlist too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context and
     * after the service has stopped; it returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper, PlaylistStatus.UNKNOWN);
    }

    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper,
            final PlaylistStatus defaultValue) {
        PlaylistStatus status = defaultValue;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf needs the stored string to be an exact PlaylistStatus constant name, which
            // putStatus provides by writing status.name().
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader holds the playlist being written and is not marked
        // cancelled; the expander is cancelled in every state.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this instance, so a later LOAD ends as
                // CANCELLED_LOADING and an EXPAND ends as CANCELLED_EXPANDING.
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check so isLoadingOrExpanding reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null here means the status is already STALE, NOT_FOUND or ERROR_LOADING, or that
                // the load was cancelled.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so even a playlist that loaded completely is
                // dropped and reported as CANCELLED_LOADING.
                if (
                    this.cancelled ||
                        (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Storing the result makes it the input for later EXPAND and SAVE intents.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // EXTRA_STATUS here is STALE, NOT_FOUND, or ERROR_LOADING (also when the
                    // loader failed without throwing).
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // If nothing has been loaded or set, every step below is skipped, playlist stays
                // null and the request ends as ERROR_EXPANDING with no playlist id.
                final Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist playlist = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // A missing resource-id extra leaves 0, which Resources.getStringArray rejects
                    // with Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing (null) filename keeps the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String [] files = resources.getStringArray(filesResId);
                                final String [] titles = resources.getStringArray(titlesResId);
                                final String [] descriptions = resources.getStringArray(descriptionsResId);
                                final String [] trackTypes = resources.getStringArray(trackTypesResId);
                                // Folder, owner class and shuffle and repeat modes are copied over
                                // so the expanded playlist keeps the unexpanded one's settings.
                                this.playlistExpander.folder = unexpandedPlaylist.folder;
                                this.playlistExpander.ownerClassName = unexpandedPlaylist.ownerClassName;
                                this.playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                this.playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked after build() so that a cancel arriving during the expansion discards
                // the result instead of publishing it.
                if (unexpandedPlaylist != null && this.playlistExpander != null
                        && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which also replaces currentPlaylist
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs in the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast; only a successful save returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so an onDestroy during SAVING finds it and leaves
            // it alone.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is used in broadcast extras, and the preference is used by the static getters;
     * setting both keeps the two views the same.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFERENCE, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void putStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences preferences =
            getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current field, so callers call setStatus before this method;
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
