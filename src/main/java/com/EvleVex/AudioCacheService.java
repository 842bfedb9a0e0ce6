/*
 * Runs an Android service that keeps one audio cache map as the current cache, tied to a named
 * cache file, and drives downloading, saving, loading and merging through other services. Requests
 * arrive as start-service intents or as direct calls through the binder. Each request hands work
 * to FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and their results
 * come back as local broadcasts to the four inner receivers. The receivers update item states in
 * the current map and re-announce the results as AudioCache broadcasts. A counter of active
 * downloads keeps the service in the foreground with a progress notification, and change and save
 * timestamps decide when the current map is written back.
 */
package com.EvleVex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.EvleVex.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession over the current map. Most public accessors forward to currentCache and
 * return an empty value when it is null, which in this class happens only after onDestroy.
 */
public class AudioCacheService extends Service
    implements CacheSession
{
    /**
     * Receives AudioCacheUpdater results, which record a finished download in a cache file other
     * than the current one. The download is matched by its KEY extra, the URI it was started with.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.EvleVex.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.EvleVex.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.EvleVex.extra.PATH");
                    // Autoplay is fired before any bookkeeping. A cancelled PendingIntent is
                    // swallowed, so the rest of the handling still runs and only the playback is
                    // lost.
                    if (intent.getBooleanExtra("com.EvleVex.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.EvleVex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) { }
                    }
                    // Only a URI still in pendingDownloads holds a foreground slot, so a slot is
                    // released only then. In both branches listeners hear DOWNLOADED with the path
                    // the updater reported.
                    if (isPending(key))
                    {
                        // The set is dropped once it empties, and isPending and addPending treat
                        // null as an empty set. Every removal site below follows the same pattern.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        releaseDownloadSlot();
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // CANCELLED and ERROR only free the download's slot. Unlike SAVED, they send no
            // AudioCache broadcast.
            if ("com.EvleVex.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.EvleVex.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Same steps as releaseDownloadSlot: clamp the count at zero, start a save if
                    // anything changed, and leave the foreground once no download remains.
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        return;
                    }
                }
            } else
            if ("com.EvleVex.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.EvleVex.extra.KEY");
                // Same handling as CANCELLED. A key that is not pending leaves the counter
                // untouched.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. A plain load matters only while its file is still the
     * current one. A MERGE_AND_DELETE load folds another cache file into the current map and then
     * removes that file.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.EvleVex.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                    if (intent.getBooleanExtra("com.EvleVex.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // A file never merges into itself. With currentFile and fileName both
                        // "music", nothing is merged, deleted or broadcast.
                        if (fileName.length() > 0 && !fileName.equals(currentFile))
                        {
                            // The merge uses whatever map the registry holds under fileName. If
                            // there is none, the file is neither merged nor deleted, and no LOADED
                            // is sent.
                            AudioCacheMap loadedCache = getCache(fileName);
                            if (loadedCache != null)
                            {
                                if (loadedCache != null)
                                {
                                    // The loaded map becomes the current one, so it must carry
                                    // this service's listeners. The old current map's items are
                                    // merged into it before the swap.
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusForwarder;
                                    if (loadedCache != currentCache && currentCache != null)
                                        loadedCache.merge(currentCache);
                                    currentCache = loadedCache;
                                    // Registered under currentFile, not fileName, because the
                                    // merged content now belongs to the current cache file.
                                    registerCache(currentFile, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File cacheFile = getFileStreamPath(fileName);
                                String absolutePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                    (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                        @Override
                                        public final void onResult(boolean deleted)
                                        {
                                        }

                                    })).execute(new String[] {
                                        absolutePath
                                    });
                                // Recorded in preferences so later mergeAndDelete calls for this
                                // name are skipped. It is also dropped from the registry so the
                                // stale map can no longer be found by name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // Counts as a change, so the next saveIfChanged writes the merged
                            // content to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else
                    if (fileName.equals(currentFile))
                    {
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFile))
                            queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                return;
            }
            if ("com.EvleVex.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
                // Results for any file other than loadingFile are stale and ignored.
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else
            if ("com.EvleVex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
                // For a merge, a missing file is only recorded as not found so mergeAndDelete
                // stops asking for it. A plain load of the file being loaded reports a generic
                // error.
                if (intent.getBooleanExtra("com.EvleVex.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                    return;
                }
            } else
            if ("com.EvleVex.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.EvleVex.extra.MERGE_AND_DELETE", false))
            {
                String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                    return;
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results for the file named in savingFile. On every outcome the save
     * slot is freed and a load waiting in queuedFile is started.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.EvleVex.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    // lastSaveTime is taken when the save completes. hasUnsavedChanges compares
                    // lastChangeTime against it.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        // loadFile clears queuedFile itself when the names match. Clearing it
                        // again here also covers the case where loadFile skipped the request
                        // because that file was already loading.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.EvleVex.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else
            if ("com.EvleVex.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. A broadcast applies to the current map when the download
     * was started for currentFile or when the current map already lists that URI; all others are
     * ignored. DOWNLOADED for another cache file is also forwarded to that file.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.EvleVex.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for the currently selected cache file
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFile);
            // The item is marked DOWNLOADING and added to pendingDownloads. enqueueDownload
            // usually added it already, and the set ignores duplicates.
            if ("com.EvleVex.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.EvleVex.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.containsItem(uri)))
                {
                    String path = intent.getStringExtra("com.EvleVex.extra.TO_PATH");
                    currentCache.setItemStatus(uri, CacheState.DOWNLOADING);
                    addPending(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.EvleVex.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.EvleVex.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || currentCache.containsItem(uri))
                    {
                        String path = intent.getStringExtra("com.EvleVex.extra.TO_PATH");
                        // Both the downloaded flag and the state are set. deleteCached later
                        // checks the flag, while listeners see the state change.
                        currentCache.setItemDownloaded(uri, true);
                        currentCache.setItemStatus(uri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.EvleVex.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.EvleVex.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) { }
                        }
                        // Read before the URI leaves the set. Afterwards isPending would be false
                        // and the slot would never be released.
                        boolean wasPending = isCurrent || isPending(uri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        if (wasPending)
                        {
                            releaseDownloadSlot();
                        }
                    }
                    // Runs even when the branch above already updated the current map. So a
                    // download started for another cache file that the current map also lists is
                    // recorded in both.
                    if (!isCurrent)
                    {
                        // Record the download in the cache file it was started for
                        String path = intent.getStringExtra("com.EvleVex.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                        {
                            // All downloader extras are copied first. The cache file name, KEY and
                            // PATH are then put on top, replacing any copied values with the same
                            // names.
                            Intent updaterIntent = new Intent("com.EvleVex.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.EvleVex.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.EvleVex.extra.KEY", uri);
                            updaterIntent.putExtra("com.EvleVex.extra.PATH", path);
                            // Started with startForegroundService, which the platform requires to
                            // call startForeground promptly once it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.EvleVex.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.EvleVex.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.containsItem(uri)))
                {
                    long progressBytes = intent.getLongExtra("com.EvleVex.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.EvleVex.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.EvleVex.extra.TO_PATH");
                    String fileName = "";
                    if (path != null)
                    {
                        // Takes the last path segment. "/data/audio/a.mp3" gives "a.mp3",
                        // "c:\\x\\b.mp3" falls back to the backslash and gives "b.mp3", and a path
                        // with neither separator is used whole.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0)
                            separator = path.lastIndexOf('\\');
                        if (separator >= 0)
                            fileName = path.substring(separator + 1);
                        else
                            fileName = path;
                    }
                    // The single builder is reused, so each update replaces the text and progress
                    // of the same notification id that startForeground uses. Byte counts are
                    // narrowed to int, and missing extras read as 0.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.EvleVex.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.EvleVex.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.containsItem(uri)))
                {
                    // A cancel sends no AudioCache broadcast; listeners learn of it through the
                    // STATUS_CHANGE from the state update.
                    currentCache.setItemStatus(uri, CacheState.CANCELLED);
                    if (isCurrent || isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        releaseDownloadSlot();
                    }
                }
                return;
            }
            if ("com.EvleVex.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.EvleVex.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.containsItem(uri)))
                {
                    currentCache.setItemStatus(uri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // The downloader's message travels in the FILE extra of an ERROR
                        // broadcast. Without a message, the generic error with an empty FILE is
                        // sent instead.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.EvleVex.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.EvleVex.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    // As with DOWNLOADED, a download started for the current file releases a slot
                    // even when it is no longer in the set.
                    if (isCurrent || isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        releaseDownloadSlot();
                    }
                }
            }
        }
    }


    /**
     * The four receivers are created and registered once in onCreate and unregistered and nulled
     * in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of foreground slots held. startForegroundNotification adds one and
     * releaseDownloadSlot takes one off.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download was started but has not yet finished, been cancelled or failed. Null
     * stands for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file the current map belongs to, set by switchCache and empty before that.
     * Downloads carry it as AUDIO_CACHE_FILENAME so their results can be matched back.
     */
    private String currentFile;
    /**
     * Wall-clock milliseconds of the last completed save of any file.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last item state change or merge in the current map.
     */
    private long lastChangeTime;
    /**
     * File being saved, or empty when idle. A second request for the same name is skipped while it
     * is set.
     */
    private String savingFile;
    /**
     * File being loaded, or empty when idle. loadFile skips a repeat request for the same name.
     */
    private String loadingFile;
    /**
     * Load to run after the current save ends. The saver receiver starts it on success, cancel or
     * error.
     */
    private String queuedFile;
    /**
     * Static registry of maps by file name, shared by every service instance and reachable through
     * getCache. It is created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheMap currentCache;
    private CacheSession.StatusListener listener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Passed to every map made current. It turns each map's delete result into a DELETED broadcast
     * or an error broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String uri, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(uri, path);
                return;
            } else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, new Object[] {
                    path
                }));
                return;
            }
        }

    };
    /**
     * Attached to every map made current. Each item state change counts as an unsaved change, is
     * re-broadcast as STATUS_CHANGE with the enum name, and is then passed on to listener when one
     * is set.
     */
    private CacheSession.StatusListener statusForwarder = new CacheSession.StatusListener() {

        @Override
        public final void onStatusChanged(String uri, CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.EvleVex.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.EvleVex.extra.STATUS", state.name());
            intent.putExtra("com.EvleVex.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(uri, state);
        }

    };

    /**
     * Field initializers run before this body, so deleteListener already exists when the first map
     * is built. The status listener is attached later, in onCreate.
     */
    public AudioCacheService()
    {
        currentFile = "";
        queuedFile = "";
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * The size value given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    private void startForegroundNotification(Notification notification)
    {
        // Each call adds one to activeDownloads. Each finished, cancelled, failed or unstarted
        // download takes one off, and the service leaves the foreground only when the count is
        // back to zero.
        activeDownloads = activeDownloads + 1;
        // Posting with the same id each time keeps a single notification, updated in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Counterpart of startForegroundNotification. Clamping at zero keeps extra releases from
     * driving the count negative. When the last slot frees, unsaved changes are written and the
     * notification is removed.
     */
    private void releaseDownloadSlot()
    {
        activeDownloads = activeDownloads - 1;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The broadcast helpers send through the app-local LocalBroadcastManager with
     * CATEGORY_DEFAULT. Per-URI results carry FROM_URI and TO_PATH, and per-file results carry
     * FILENAME.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.extra.FROM_URI", uri);
        intent.putExtra("com.EvleVex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.extra.FROM_URI", uri);
        intent.putExtra("com.EvleVex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.extra.FROM_URI", uri);
        intent.putExtra("com.EvleVex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.extra.FROM_URI", uri);
        intent.putExtra("com.EvleVex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is an empty string, so receivers get no file name with a generic error.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the failing item in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.EvleVex.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null or empty names are ignored, and a null map removes the name instead. These checks keep
     * null keys and values away from ConcurrentHashMap, which rejects them.
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(fileName, cache);
                    return;
                } else
                {
                    cacheMaps.remove(fileName);
                    return;
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unused name, or before anything was
     * registered.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
            if (cacheMaps != null)
                return cacheMaps.get(fileName);
            else
                return null;
        return null;
    }

    /**
     * Built once and reused; callers change only its content text and progress. The "audio_cache"
     * channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Persists a flag under "notfound_" plus the name, for example "notfound_old.cache", in the
     * private "AudioCacheService" preferences. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean((new StringBuilder("notfound_")).append(fileName).toString(), true);
                    editor.apply();
                    return;
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound. Null or empty names, and names never marked, give
     * false.
     */
    private static boolean isNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return preferences != null && preferences.getBoolean((new StringBuilder("notfound_")).append(fileName).toString(), false);
    }

    /**
     * Skips only when the same name is already saving. Saving another name replaces savingFile, so
     * the saver receiver then ignores results for the earlier file. The map is registered first
     * because the saver intent carries only the file name.
     */
    private void startSaving(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.EvleVex.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Writes the current map to currentFile only when a change is newer than the last save.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            long now = System.currentTimeMillis();
            startSaving(currentFile, currentCache);
        }
    }

    /**
     * Registers the current map under currentFile before saving, so the name resolves to the map
     * being left.
     */
    private void saveCurrent()
    {
        registerCache(currentFile, currentCache);
        saveFile(currentFile);
    }

    /**
     * Always pairs the given name with the current map. A SAVE_CACHE for another name writes the
     * current contents under that name.
     */
    private void saveFile(String fileName)
    {
        startSaving(fileName, currentCache);
    }

    /**
     * With no registered map, a fresh empty map becomes current at once and a disk load starts;
     * the LOADED handler later calls this again with merge set. With a registered map, merge folds
     * the old current items into it before it takes over. currentFile changes on both paths.
     */
    private void switchCache(String fileName, boolean merge)
    {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusForwarder;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        } else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusForwarder;
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentFile = fileName;
    }

    /**
     * For example, with lastChangeTime 1500 and lastSaveTime 1200 this is true. Both start at 0,
     * so nothing counts as unsaved until a change happens.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on demand because empty sets are replaced by null.
     */
    private void addPending(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * sets the state and frees the slot, so nothing changes here directly.
     */
    public final void cancelDownload(String uri)
    {
        if (currentCache != null && uri != null && uri.length() > 0)
        {
            CacheState state = currentCache.getItemStatus(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.EvleVex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.EvleVex.extra.FROM_URI", uri);
                intent.putExtra("com.EvleVex.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.EvleVex.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Accessors below read the current map only, so the answers change when selectFile or a merge
     * switches maps.
     */
    public final String getCacheDirectory()
    {
        if (currentCache != null)
            return currentCache.getBasePath();
        else
            return "";
    }

    public final String getFilePath(String uri)
    {
        if (currentCache != null)
            return currentCache.getFilePath(uri);
        else
            return "";
    }

    /**
     * With no current map, CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getCacheItem(String uri)
    {
        if (currentCache != null)
            return currentCache.getCacheItem(uri);
        else
            return CacheItem.empty();
    }

    public final String getTempPath(String uri)
    {
        if (currentCache != null)
            return currentCache.getTempPath(uri);
        else
            return "";
    }

    public final boolean isDownloaded(String uri)
    {
        if (currentCache != null)
            return currentCache.isDownloaded(uri);
        else
            return false;
    }

    /**
     * Skips null, empty, or the file already loading. A load for the queued file clears the queue
     * so the saver receiver does not start it twice.
     */
    final void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.EvleVex.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * Skips names already known to be missing and the current file itself. The loader is told to
     * merge and delete, and the loader receiver does the rest.
     */
    public final void mergeAndDelete(String fileName)
    {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.EvleVex.extra.FILENAME", fileName);
            intent.putExtra("com.EvleVex.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final boolean containsItem(String uri)
    {
        if (currentCache != null)
            return currentCache.containsItem(uri);
        else
            return false;
    }

    /**
     * Returns true once the delete is under way, before the async task finishes. The result
     * arrives as DELETED or an error broadcast. Returns false when caching is off, the key is
     * empty or the item is not marked downloaded.
     */
    public final boolean deleteCached(final String key)
    {
        if (currentCache != null && key != null && key.length() > 0 && CachePrefs.isCacheEnabled() && currentCache.isDownloaded(key))
        {
            final String path = currentCache.getFilePath(key);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                    (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                        @Override
                        public final void onResult(boolean deleted)
                        {
                            if (deleted)
                            {
                                currentCache.setItemDownloaded(key, false);
                                currentCache.setItemStatus(key, CacheState.READY);
                                broadcastDeleted(key, path);
                                return;
                            } else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, new Object[] {
                                    path
                                }));
                                return;
                            }
                        }

                    })).execute(new String[] {
                        path
                    });
                else
                {
                    currentCache.setItemDownloaded(key, false);
                    currentCache.setItemStatus(key, CacheState.READY);
                }
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Shortcut for a plain download with no overwrite and no autoplay.
     */
    public final boolean download(String uri)
    {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * A key already pending returns true at once and takes no second slot. Otherwise one slot is
     * held until the downloader reports back, or released right away when the file is already
     * cached or the download cannot start; only that last case returns false.
     */
    public final boolean enqueueDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(key))
        {
            return true;
        } else
        {
            // The slot is taken before any check, so every early exit below must release it.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            if (currentCache != null && key != null && key.length() > 0)
            {
                // Without overwrite, an item marked downloaded whose file still exists is reported
                // as ALREADY_IN_CACHE. If the file was removed, the download starts again.
                if (!overwrite && currentCache.isDownloaded(key))
                {
                    String path = currentCache.getFilePath(key);
                    if ((new File(path)).exists())
                    {
                        currentCache.setItemStatus(key, CacheState.READY);
                        broadcastAlreadyInCache(key, path);
                        releaseDownloadSlot();
                        return true;
                    }
                }
                if (CachePrefs.isCacheEnabled())
                {
                    currentCache.setItemStatus(key, CacheState.QUEUED);
                    (new File(currentCache.getBasePath())).mkdirs();
                    String path = currentCache.generateFilePath(key);
                    currentCache.setFilePath(key, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.EvleVex.extra.FROM_URI", key);
                    intent.putExtra("com.EvleVex.extra.TO_PATH", currentCache.getFilePath(key));
                    intent.putExtra("com.EvleVex.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.EvleVex.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.EvleVex.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.EvleVex.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader always gets OVERWRITE false; the caller's flag only decides
                    // whether the cached-copy check above runs.
                    intent.putExtra("com.EvleVex.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.EvleVex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);
                    // Added after the downloader starts; the DOWNLOADING broadcast adds it again
                    // harmlessly.
                    addPending(key);
                    return true;
                }
            }
            releaseDownloadSlot();
            return false;
        }
    }

    /**
     * Reselecting the current file does nothing. The first selection merges items gathered before
     * any file was chosen into that file's map. Later selections save the current file first and
     * switch without merging.
     */
    public final void selectFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (currentCache != null)
            {
                if (fileName.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(fileName, false);
        }
    }

    /**
     * The setters below forward to the current map and do nothing when it is null. The map's
     * status listener then reports each change.
     */
    public final void setItemDownloaded(String uri, boolean downloaded)
    {
        if (currentCache != null)
            currentCache.setItemDownloaded(uri, downloaded);
    }

    public final void setItemProgress(String uri, int progress)
    {
        if (currentCache != null)
            currentCache.setItemProgress(uri, progress);
    }

    public final void setItemProgressStatus(String uri, int progress, CacheState state)
    {
        if (currentCache != null)
            currentCache.setItemProgressStatus(uri, progress, state);
    }

    public final void setItemStatus(String uri, CacheState state)
    {
        if (currentCache != null)
            currentCache.setItemStatus(uri, state);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binders hand clients this service so they can call its CacheSession methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Download progress makes no sound and is hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The default map built in the constructor is kept, and a null or EMPTY map is replaced.
        // Either way it gets the status forwarder.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        currentCache.statusListener = statusForwarder;
        // Each receiver is registered only if not yet created, so repeated onCreate calls on one
        // instance add no duplicates.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.EvleVex.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.EvleVex.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.EvleVex.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.EvleVex.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.EvleVex.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.EvleVex.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.EvleVex.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.EvleVex.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting savingFile and loadingFile clears any stale busy name, so the first
                // save or load is not skipped.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.EvleVex.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.EvleVex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.EvleVex.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.EvleVex.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.EvleVex.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.EvleVex.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.EvleVex.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so a save started here completes without this
        // instance hearing the result. It must run before currentCache is nulled, because
        // startSaving reads it.
        saveIfChanged();
        if (currentCache != null)
        {
            // Detaching the listeners stops the map, which stays in the static registry, from
            // calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // No cache memory is released here; the registry keeps every map.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START only starts the service and runs no action of its own.
        String action = intent.getAction();
        if (!action.equals("com.EvleVex.AudioCache.action.START"))
        {
            if (action.equals("com.EvleVex.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
                // A SAVE_CACHE or LOAD_CACHE without a file name falls back to currentFile. With
                // ONLY_IF_CHANGED set, a save runs only when hasUnsavedChanges is true.
                if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;
                if (!intent.getBooleanExtra("com.EvleVex.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                    saveFile(fileName);
            } else
            if (action.equals("com.EvleVex.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;
                loadFile(fileName);
            } else
            if (!action.equals("com.EvleVex.AudioCache.action.SET_ITEM"))
            {
                if (action.equals("com.EvleVex.AudioCache.action.DOWNLOAD"))
                    enqueueDownload(intent.getStringExtra("com.EvleVex.extra.FROM_URI"), intent.getBooleanExtra("com.EvleVex.extra.OVERWRITE", false), intent.getBooleanExtra("com.EvleVex.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.EvleVex.extra.AUTOPLAY_INTENT"));
                else
                if (action.equals("com.EvleVex.AudioCache.action.DELETE"))
                    deleteCached(intent.getStringExtra("com.EvleVex.extra.FROM_URI"));
            }
        }
        // A killed service is not restarted until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        // Removing the app's task stops nothing here; downloads and saves keep running.
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the platform to call onRebind when clients bind again.
        return true;
    }
}
