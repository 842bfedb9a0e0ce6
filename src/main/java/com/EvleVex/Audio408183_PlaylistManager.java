/*
 * Runs playlist load, expand and save requests one at a time on the worker thread that
 * IntentService provides, and reports each outcome through local broadcasts. onStartCommand
 * catches cancel requests on the calling thread as they arrive, so it can mark the running loader
 * or expander as cancelled while onHandleIntent is still busy with an earlier request. A loaded or
 * expanded playlist is published in the static sharedPlaylist, and later expand and save requests
 * read it as their source. Progress is recorded as a PlaylistStatus both in the volatile field and
 * in private shared preferences. Other components can then query it through readStatus and its
 * helpers without binding to the service.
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

//============================================================================
/** Playlist manager service intent.
 *
 *  Loads, saves or expands the audio playlist in a background thread,
 *  one request at a time.  When done, broadcast the given result, if any.
 */
public class Audio408183_PlaylistManager extends IntentService
{
    //------------------------------------------------------------------------
    /// playlist loader doing the actual loading or saving
    private volatile Playlist.PlaylistLoader   loader;
    /**
     * Expander built by the current EXPAND request. Like loader, it is kept in a volatile field so
     * that onStartCommand and onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never cleared here. After a cancel, every later LOAD or EXPAND
     * handled by this same instance reports cancellation.
     */
    private volatile boolean                   cancelRequested;
    /**
     * Last status set by this instance; broadcastError copies its name into the STATUS extra. It
     * starts as UNKNOWN, the same value readStatus returns when nothing is stored.
     */
    private volatile PlaylistStatus            status         = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, and every broadcast method sends through it, so no request may be
     * handled before onCreate has run.
     */
    private            LocalBroadcastManager   localBroadcaster;
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND store their result here, and
     * EXPAND and SAVE read it back as their source.
     */
    private static     Playlist                sharedPlaylist;

    //------------------------------------------------------------------------
    public Audio408183_PlaylistManager()
    {
        // The name passed to super is the name of the IntentService worker thread.
        super("Audio408183_PlaylistManager");
    }

    //------------------------------------------------------------------------
    public static String getActionPrefix()
    {
        // Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
        // broadcast.ERROR. Changing it changes what both senders and receivers must match.
        return "com.EvleVex.Audio408183.PlaylistManager.";
    }

    //------------------------------------------------------------------------
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    //------------------------------------------------------------------------
    static void setSharedPlaylist(Playlist playlist)
    {
        // Lets other classes replace the playlist that later EXPAND and SAVE requests use as their
        // source.
        Audio408183_PlaylistManager.sharedPlaylist = playlist;
    }

    //------------------------------------------------------------------------
    static Intent createLoadIntent(Context context,
                                   String  fileName)
    {
        // Builds an explicit intent aimed at this service; the extra keys used here are the same
        // ones onHandleIntent reads back.
        Intent i = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio408183_PlaylistManager.class);
        i.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist accept the stored data however old it is. Without this
        // extra, onHandleIntent would apply its one-day default instead.
        i.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    //------------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than checking a live service, so the answer reflects
        // the last setStatus call made by any instance.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING  ||
                status == PlaylistStatus.EXPANDING;
    }

    //------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    //------------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING   ||
                status == PlaylistStatus.EXPANDING;
    }

    //------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any request is handled, since every broadcast goes through
        // localBroadcaster.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    //------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // A loader that is still running or pending is marked cancelled when the service is
        // destroyed. The exception is while the status is SAVING, when the saving loader is left
        // untouched.
        if (status != PlaylistStatus.SAVING  &&
                loader != null    &&
                (loader.isRunning()  ||  loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null  &&
                (expander.isRunning()  ||  expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    //------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Assigned only in the EXPAND branch, where it decides whether the expanded playlist
            // is also written to fileName.
            boolean saveAfterExpanding;
            String  action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is set before any check, so isLoadingOrExpanding reports true for the
                // whole request, including the empty-name error path.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(
                        "com.EvleVex.PlaylistManager.extra.FILENAME");

                // When the sender gave no max age, this defaults to one day: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms. createLoadIntent always supplies 0 instead.
                long   maxAge = intent.getLongExtra(
                        "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24L * 60L * 60L * 1000L);

                // A null or empty name ends the request as ERROR_LOADING without creating a
                // loader.
                if (fileName == null  ||  "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is reported as cancelled rather than
                    // published.
                    if (cancelRequested  ||
                            (loader != null && loader.isCancelled())  ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Announce success.
                            Intent message =
                                    new Intent();
                            message.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers calling
                            // getSharedPlaylist see the new playlist.
                            sharedPlaylist = playlist;

                            message.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                                    fileName);
                            message.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            localBroadcaster.sendBroadcast(message);
                        }
                    }
                    else
                    {
                        // Report the error.
                        Intent message =
                                new Intent();
                        // Reached when loadPlaylist returned null without any cancel;
                        // status.name() tells receivers which failure applied.
                        message.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        message.putExtra("com.EvleVex.PlaylistManager.extra.STATUS",
                                status.name());
                        message.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                                fileName);

                        localBroadcaster.sendBroadcast(message);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // EXPANDING makes isLoadingOrExpanding, isExpanding and isSavingOrExpanding all
                // report true until the request ends.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setSharedPlaylist cannot change the
                // source partway through the request.
                Playlist sourcePlaylist = sharedPlaylist;

                if (sourcePlaylist == null)
                {
                    // Nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Kept for the cancel and error broadcasts below, which report the source
                    // playlist's id.
                    String  playlistId = sourcePlaylist.id;

                    Playlist playlist    = null;

                    // The four resource ids are handed to getStringArray, and the resulting arrays
                    // are passed to addTracks in this order: files, titles, descriptions, track
                    // types.
                    int    filesResId  = intent.getIntExtra(
                            "com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int    titlesResId = intent.getIntExtra(
                            "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int    descriptionsResId = intent.getIntExtra(
                            "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int    trackTypesResId = intent.getIntExtra(
                            "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileName = intent.getStringExtra(
                            "com.EvleVex.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a name that is not "". A null name passes
                    // this test, but savePlaylist later rejects it with ERROR_SAVING and an ERROR
                    // broadcast.
                    saveAfterExpanding = ! "".equals(fileName)  &&
                            intent.getBooleanExtra(
                                    "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A cancel that arrived before expansion started ends the request here, and
                    // the return skips all result handling below.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander is stored in the field before the arrays are read, so a
                            // CANCEL arriving now can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (expander != null)
                            {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes the source playlist's folder, owner and modes before
                                // addTracks() receives the arrays from resources.
                                expander.folder = sourcePlaylist.folder;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                // build() produces the playlist that replaces the shared one,
                                // unless a cancel is seen below.
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build takes precedence over any playlist
                    // already built, and that playlist is dropped.
                    if (expander != null  &&  expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            // Announce success.
                            Intent message =
                                    new Intent();
                            message.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_EXPANDED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            message.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            localBroadcaster.sendBroadcast(message);
                        }

                        // The save runs on this same worker thread after the broadcast. It moves
                        // the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        // Report the error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whichever playlist was last published by LOAD, EXPAND or
                // setSharedPlaylist; a null one yields ERROR_SAVING.
                Playlist sourcePlaylist = getSharedPlaylist();

                String fileName = intent.getStringExtra(
                        "com.EvleVex.PlaylistManager.extra.FILENAME");
                savePlaylist(sourcePlaylist, fileName);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Ignore already handled in onStartCommand().
            }
        }
    }

    //------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent,
                              int    flags,
                              int    startId)
    {
        // Runs on the main thread as each intent arrives, before the intent is queued for
        // onHandleIntent. This is why a cancel can reach a request that is already being handled.
        if (intent != null)
        {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelRequested = true;

                if (loader != null)
                {
                    // Setting the state directly lets the loader see the cancel during load();
                    // loadPlaylist then leaves the status at LOADING for onHandleIntent's own
                    // cancel check.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf() without an id stops the service even if requests are still queued,
                // and onDestroy then cancels whatever is still running.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, which queues it; onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    //------------------------------------------------------------------------
    private Playlist loadPlaylist(String fileName,
                                  long   maxAgeMillisecs)
    {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        // The loader is stored in the field before load(), so a CANCEL or onDestroy can mark it
        // cancelled while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age below is measured from when the
                // request started.
                long loadFrom = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled load leaves newStatus null, so the status stays LOADING until
                // onHandleIntent reports CANCELLED_LOADING.
                if (loader.isCancelled()  ||  loader.isFailed())
                {
                    if (loader.isFailed())
                    {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
                else
                {
                    // If data is too old, don't use it
                    // When cache value < 0, it's invalid
                    long age = loadFrom - loader.timestamp;

                    // Example: with the one-day default, data stamped 90,000,000 ms before
                    // loadFrom gives an age of 90,000,000, which exceeds 86,400,000, so it is
                    // STALE. A timestamp later than loadFrom gives a negative age, which is also
                    // STALE unless the max age is 0 or less.
                    if (maxAgeMillisecs <= 0L  ||
                            (age >= 0L  &&  age <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about FRESH data; STALE data is never handed
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                // This catch must come before the IOException one, its superclass, for a missing
                // file to be reported as NOT_FOUND.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // FRESH and STALE are set inline above; only the error cases go through newStatus.
            if (newStatus != null)
            {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    //------------------------------------------------------------------------
    private void savePlaylist(Playlist sourcePlaylist,
                              String   fileName)
    {
        PlaylistStatus newStatus = null;

        // A null source, a null name or an empty name skips the loader entirely and ends as
        // ERROR_SAVING.
        if (sourcePlaylist == null  ||
                fileName       == null  ||
                ""             .equals(fileName))
        {
            newStatus = PlaylistStatus.ERROR_SAVING;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so a CANCEL now marks the saving loader cancelled.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(sourcePlaylist);

            if (loader != null)
            {
                try
                {
                    // Keeps the IOException handler valid for the compiler.
                    if (false)
                    {
                        throw (IOException) null;
                    }
                    loader.save(this, fileName);
                    // SAVED and its broadcast follow only when save() returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException ioEx)
                {
                    ioEx.printStackTrace();
                    newStatus = PlaylistStatus.ERROR_SAVING;
                }
            }
        }

        if (newStatus != null)
        {
            setStatus(newStatus);
        }

        // The error is broadcast after the status is stored, so the ERROR broadcast, which reads
        // the field, carries ERROR_SAVING.
        if (newStatus == PlaylistStatus.ERROR_SAVING)
        {
            broadcastError(fileName, null);
        }
    }

    //------------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status1  = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistPrefs = context.getSharedPreferences(
                "com.EvleVex.Audio408183.PlaylistManager", Context.MODE_PRIVATE);

        if (playlistPrefs != null)
        {
            if (playlistPrefs.contains("STATUS"))
            {
                // valueOf throws IllegalArgumentException if the stored string is not a constant
                // name. UNKNOWN is returned only when the key is absent.
                status1 = PlaylistStatus.valueOf(playlistPrefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status1;
    }

    //------------------------------------------------------------------------
    private void setStatus(PlaylistStatus status)
    {
        // The field and the stored copy are updated together: the field feeds broadcastError,
        // while the preferences feed readStatus.
        this.status = status;
        putStatus("STATUS", status);
    }

    //------------------------------------------------------------------------
    private void putStatus(String         key,
                           PlaylistStatus value)
    {
        SharedPreferences playlistPrefs = getSharedPreferences(
                "com.EvleVex.Audio408183.PlaylistManager", Context.MODE_PRIVATE);

        if (playlistPrefs != null)
        {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before the worker thread
                // moves on.
                editor.commit();
            }
        }
    }

    //------------------------------------------------------------------------
    private void broadcastError(String name,
                                String playlistId)
    {
        Intent message = new Intent();
        message.setAction(getActionPrefix() + "broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the error status before calling
        // this.
        message.putExtra("com.EvleVex.PlaylistManager.extra.STATUS",
                status.name());

        // FILENAME and PLAYLIST_ID are added only when given, so receivers must allow for either
        // being absent. LOAD and SAVE errors pass the name, and EXPAND errors pass the id.
        if (name != null)
        {
            message.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                    name);
        }

        if (playlistId != null)
        {
            message.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        localBroadcaster.sendBroadcast(message);
    }

    //------------------------------------------------------------------------
    private void broadcastPlaylistSaved(String name)
    {
        // Announce success.
        Intent message = new Intent();
        message.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                name);

        localBroadcaster.sendBroadcast(message);
    }

}
//============================================================================
