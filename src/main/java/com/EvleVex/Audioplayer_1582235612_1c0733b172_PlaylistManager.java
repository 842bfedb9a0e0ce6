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
 * An IntentService subclass for handling loading, expanding & saving playlists asynchronously.
 * <p/>
 */
public class Audioplayer_1582235612_1c0733b172_PlaylistManager extends IntentService {

    /**
     * String defining the prefix of actions performed by the {@link Audioplayer_1582235612_1c0733b172_PlaylistManager} service and broadcasts
     * received from it.
     */
    private static final String ACTION_PREFIX = "com.EvleVex.Audioplayer_1582235612_1c0733b172.PlaylistManager.";
    /**
     * String defining a action for the start command that will load a Playlist from default storage.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * String defining a action for the start command that will save a Playlist to default storage.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * String defining an action for the start command that will expand the currently loaded list of metadata file references.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * String defining an action to cancel loading or expanding.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * String defining an action for a broadcast indicating a Playlist was successfully loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * String defining an action for a broadcast indicating a Playlist was not loaded.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * String defining an action for a broadcast indicating a Playlist was successfully expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * String defining an action for a broadcast indicating a Playlist was successfully saved to default storage.
     */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * String defining an action for a broadcast indicating an error occurred--likely failed to load or save a Playlist.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * String defining an intent extra for passing a filename, relative to the storage dir.
     */
    private static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
    /**
     * String defining an intent extra for passing a current Playlist's {@link Playlist#id}.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * String defining an intent extra for passing a string resource ID of a list of audio file references, as declared in XML.
     */
    private static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
    /**
     * String defining an intent extra for passing a string resource ID of a list of track titles, as declared in XML.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * String defining an intent extra for passing a string resource ID of a list of track descriptions, as declared in XML.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * String defining an intent extra for passing a string resource ID of a list of track types, as delcared in XML.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * String defining an intent extra for passing the {@link PlaylistStatus} of a playlist before a broadcasted event.
     */
    private static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
    /**
     * String defining an intent extra for passing the maximum allowable offset between the last-modified date of a saved playlist & the
     * current time.
     * <p/>
     * If the last-modified date exceeds this threshold, then the stored playlist is considered stale & not loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * String defining an intent extra indicating whether a Playlist should be saved to default storage after it has been expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Shared preferences key under which the current status is stored.
     */
    private static final String STATUS = "STATUS";
    /**
     * Stores a reference to the currently loaded {@link Playlist}.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Manager used to send local broadcasts about the work performed by this service.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Stores a reference to the loader that reads or writes a playlist in storage.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Boolean indicating whether cancel has been requested and nothing should continue to be loaded or expanded.
     */
    private volatile boolean cancelled;
    /**
     * Stores a reference to the expander that builds a playlist from resources.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Current status of the work performed by this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Helper method to create the Intent that starts loading a Playlist.
     *
     * @param filename The name of the disk file storing the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent, and the action
        // string picks the branch in onHandleIntent.
        Intent serviceIntent = new Intent(Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1582235612_1c0733b172_PlaylistManager.class);
        serviceIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        serviceIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Loads a playlist from storage, provided it is not older than the given maximum age.
     * <p/>
     * Sets the status to {@link PlaylistStatus#FRESH}, {@link PlaylistStatus#STALE}, {@link PlaylistStatus#NOT_FOUND} or
     * {@link PlaylistStatus#ERROR_LOADING} depending on the outcome.
     *
     * @param filename     String giving the path to the file used in storage to hold the serialized Playlist.
     * @param maxAgeMillis The maximum difference in millisecs between a playlist stored on disk and the current date & time that should
     *                     make that playlist considered fresh enough to load; 0 or less disables the check.
     * @return The loaded Playlist, or null if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader is made for each load and kept in a field so onStartCommand and onDestroy
        // can cancel it while read is running.
        this.store = new Playlist.PlaylistLoader();

        if (this.store != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);

                // If the loader was cancelled, the status is left as the caller set it; if it failed
                // without throwing, the status becomes ERROR_LOADING. Either way null is returned.
                if (!this.store.isCancelled() && !this.store.isFailed()) {
                    // Example: timestamp 1000 ms before now gives an age of 1000.
                    long age = now - this.store.timestamp;

                    // A negative age (file modified after now) counts as stale. With maxAgeMillis
                    // 86400000, an age of 90000000 is STALE and an age of 3600000 is FRESH.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        playlist = this.store.getPlaylist(this);
                        Audioplayer_1582235612_1c0733b172_PlaylistManager.this.setStatus(PlaylistStatus.FRESH);
                        // Only a FRESH load reaches AudioService, and it does so before
                        // onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        Audioplayer_1582235612_1c0733b172_PlaylistManager.this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.store.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This is caught ahead of its superclass IOException, so a missing file becomes
                // NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // The result is null whenever the status did not end as FRESH.
        return playlist;
    }

    /**
     * Returns the value of a status indicator among the shared preferences.
     *
     * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one in storeStatus, or this read will never see
        // the stored status.
        SharedPreferences prefs = context
                .getSharedPreferences("com.EvleVex.Audioplayer_1582235612_1c0733b172.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(Audioplayer_1582235612_1c0733b172_PlaylistManager.STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so renaming a constant breaks values stored earlier.
            status = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1582235612_1c0733b172_PlaylistManager.STATUS, status.name()));
        }

        return status;
    }

    /**
     * Returns the part of action constants that is shared between them.
     *
     * @return String "com.EvleVex.Audioplayer_1582235612_1c0733b172.PlaylistManager."
     */
    public static String getActionPrefix() {
        return Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Gets the currently loaded playlist.
     *
     * @return A currently loaded playlist, if any, or null if none has been loaded.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives each service instance and is shared
        // between the worker thread and callers.
        return Audioplayer_1582235612_1c0733b172_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the currently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582235612_1c0733b172_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the field, so they reflect the last status
     * written even after the service is destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1582235612_1c0733b172_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1582235612_1c0733b172_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1582235612_1c0733b172_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Save a list of tracks.
     * <p/>
     * A {@link Audioplayer_1582235612_1c0733b172_PlaylistManager#ACTION_PLAYLIST_SAVED} broadcast is sent upon successful save, and an
     * ACTION_ERROR broadcast is sent if no playlist or filename is passed or an error occurs.
     */
    private void savePlaylist(Playlist tracks, String filename) {

        // A null playlist, or a null or empty filename, fails with ERROR_SAVING before anything is
        // written.
        if ((tracks == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy leaves the loader writing and
        // isSavingOrExpanding reports true.
        this.setStatus(PlaylistStatus.SAVING);

        try {
            // This replaces any loader left over from an earlier load.
            this.store = new Playlist.PlaylistLoader(tracks);

            if (this.store != null) {
                this.store.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that call getStatus already
                // see it.
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    /**
     * Sets the local status member variable and caches status in shared preferences.
     *
     * @param status The playlist status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds EXTRA_STATUS and onDestroy. The persisted copy serves the static status
        // queries made from other components.
        this.status = status;
        this.storeStatus(Audioplayer_1582235612_1c0733b172_PlaylistManager.STATUS, status);
    }

    /**
     * Convenience method to send a successful playlist save broadcast.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Convenience method to store a status in {@link SharedPreferences} synchronously.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this
                .getSharedPreferences("com.EvleVex.Audioplayer_1582235612_1c0733b172.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes before returning, so the status is stored before any broadcast
                // that follows. Blocking is acceptable because this runs on the IntentService
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Convenience method to send an error broadcast.
     * <p/>
     * Sends the current status in the {@link Audioplayer_1582235612_1c0733b172_PlaylistManager#EXTRA_STATUS}
     * extra.
     * <p/>
     * Sends the <code>filename</code> in the {@link Audioplayer_1582235612_1c0733b172_PlaylistManager#EXTRA_FILENAME} extra,
     * if the passed <code>filename</code> is not null.
     * <p/>
     * Sends the <code>playlistId</code> in the {@link Audioplayer_1582235612_1c0733b172_PlaylistManager#EXTRA_PLAYLIST_ID}
     * extra, if the passed <code>playlistId</code> is not null.
     *
     * @param filename   Nullable raw string of a relative path & filename.
     * @param playlistId Nullable raw string of a {@link Playlist#id}.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status the caller has just set, so callers must call setStatus before
        // broadcastError. Receivers get a name and must parse it with valueOf.
        broadcastIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Initializes a new {@link Audioplayer_1582235612_1c0733b172_PlaylistManager} objec.
     */
    public Audioplayer_1582235612_1c0733b172_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1582235612_1c0733b172_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay within the app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent handles intents one at a
        // time on the worker. Handling cancel here lets it reach a load or expand already running.
        // The flags it sets are volatile so the worker sees them.
        if ((intent != null) && Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The super call still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels running loaders.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left to finish writing.
        if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && (this.store.isRunning() || this.store.isPending())) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the status is not changed.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so isLoadingOrExpanding is true for the
            // whole request.
            this.setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_FILENAME);
            // Without this extra the default is 86400000 ms (24 h). createLoadIntent always passes
            // 0, which turns the age check off.
            long maxAgeMillis = intent.getLongExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if ((filename == null) || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

            // This check runs after the load whatever its result, so a cancel arriving after a
            // successful read still discards the playlist and reports CANCELLED_LOADING.
            if (this.cancelled || ((this.store != null) && this.store.isCancelled())
                    || ((this.expander != null) && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_PLAYLIST_ID,
                            playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status sent is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expand the current playlist from resources.
            Playlist original = Audioplayer_1582235612_1c0733b172_PlaylistManager.currentPlaylist;

            // Expanding needs a loaded playlist, because its id and metadata are reused.
            if (original == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            // The id is kept for the error broadcasts sent further down.
            String id = original.id;

            String[] files, titles, descriptions, types;
            Resources resources;
            int filesResId, titlesResId, descriptionsResId, typesResId;
            // A missing extra gives resource id 0, and getStringArray then throws
            // Resources.NotFoundException, which is not caught here.
            filesResId = intent.getIntExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            typesResId = intent.getIntExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename still passes here, and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean save = ("".equals(filename) ? false : intent
                    .getBooleanExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist playlist = null;

            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, original.id);
                return;
            } else {
                resources = this.getResources();

                if (resources != null) {
                    // The expander is kept in a field so onStartCommand and onDestroy can cancel
                    // it.
                    this.expander = new Playlist.PlaylistExpander(original.id, original.name);

                    if (this.expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        types = resources.getStringArray(typesResId);
                        // Folder, owner class and modes come from the original playlist.
                        // Only the tracks come from resources.
                        this.expander.folder = original.folder;
                        this.expander.ownerClassName = original.ownerClassName;
                        this.expander.shuffleMode = original.shuffleMode;
                        this.expander.repeatMode = original.repeatMode;
                        playlist = this.expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // Cancellation is checked before success, so a cancelled expand reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if ((this.expander != null) && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
                return;
            } else if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_PLAYLIST_ID,
                            playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving comes after the EXPANDED broadcast, so the status then moves on to SAVING
                // and ends as SAVED or ERROR_SAVING.
                if (save) {
                    this.savePlaylist(playlist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, id);
                return;
            }
        } else if (Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_SAVE.equals(action)) {
            // If no playlist is loaded, savePlaylist replaces this status with ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);

            this.savePlaylist(Audioplayer_1582235612_1c0733b172_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(Audioplayer_1582235612_1c0733b172_PlaylistManager.EXTRA_FILENAME));
        } else if (Audioplayer_1582235612_1c0733b172_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
}
