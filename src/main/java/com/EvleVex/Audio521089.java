/*
 * Runs a playlist screen: a RecyclerView of tracks plus a transport bar, backed by a bound
 * AudioService for playback and a bound AudioCacheService for downloads. onCreate either builds
 * the Playlist straight from resource arrays or asks the Audio521089_PlaylistManager service to
 * load or expand it. The manager's local broadcasts land in PlaylistManagerReceiver, which
 * installs the result, reconciles it with the service's playlist and redraws the list. onStart
 * binds both services and registers three local receivers, and onStop cancels the cache sync,
 * unbinds the services and unregisters the receivers. Playback changes flow back through
 * AudioServiceReceiver and a one-second progress poll, while context-menu actions drive ringtone
 * setting behind a two-step permission flow, sharing, track-info dialogs and cache operations.
 */
package com.EvleVex;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the PlaylistAdapter's click and context-menu listener and as the transport bar's click
 * handler, so row taps reach onItemClick, long presses reach onCreateItemContextMenu and button
 * presses reach onClick.
 */
public class Audio521089 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" key.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lowercases the activity type before adding the suffix, so the result is "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing.
     * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether to
     * overwrite it, and it is carried across recreation in the instance bundle.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Resolved through AppConfig in onCreate while still -1, then used as the app-name fallback in
     * shared text.
     */
    int appNameId = -1;
    /**
     * Holds the ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step;
     * together with pendingRequestTrack, the playlist row, it stays set while a dialog, the
     * write-settings screen or a system permission request is open, and -1 in either means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Local broadcasts stay inside the app process; the three receivers are registered on it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created on first use by showToast and reused, so a quick run of mode changes updates one
     * toast's text rather than making a new toast each time.
     */
    private Toast toast = null;
    /**
     * Placeholder colours until applyThemeColors runs: accentColor marks the transport controls
     * and active modes, tintColor marks inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested covers the gap between
     * bindService and that callback so onStart and playTrack do not bind twice. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The list the screen shows. onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, after which changes made here act on the service's
     * copy too.
     */
    private Playlist playlist;
    /**
     * Feature switches checked both when building a row's context menu and when handling the
     * chosen item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set only for a fresh launch that did not come from a notification; whichever of refreshList
     * or onServiceConnected first has both a playlist and a service consumes it, starting track 0
     * if the service is free.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Records a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists and saved in the
     * instance bundle.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Flipped by BlinkCallback on each run and used as the current-time view's next visibility.
     */
    private boolean titleVisible = false;
    /**
     * Started by blinkPausedTime when playback pauses on this playlist and stopped by
     * startTitleBlink for the other states.
     */
    private final BlinkTimer blinker = new BlinkTimer(new BlinkCallback());

    /**
     * Alternates the current-time view between visible and invisible so a paused position flashes;
     * it does nothing until that view has been looked up.
     */
    final class BlinkCallback implements Runnable {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist row with the files on disk and with
     * the playback service's state, off the main thread. It reports whether any record changed so
     * onPostExecute redraws the list once instead of per row. The activity field must be set
     * before execute, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio521089 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // autoCache decides whether a download record may stay marked downloaded;
                // autoRemove decides whether queued records have their download started again
                // below.
                boolean autoCache = CachePrefs.isCacheEnabled();
                boolean autoRemove = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // True only when the service is on this same playlist; the live-state update
                    // at the end of the loop depends on it.
                    boolean isCurrentAudio = activity.playlist.isSameAs(audioService.getPlaylist());
                    // sameTrack is only used together with isCurrentAudio, so when the service
                    // holds another playlist no row can count as the current track, whatever
                    // areSame() returns for the empty item.
                    AudioItem currentItem = (isCurrentAudio ? audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every pass so cancel(true) from onStop ends the
                    // scan between rows.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String source = item.uri;
                        boolean sameTrack = AudioItem.areSame(item, currentItem);
                        if (activity.audioCacheService.containsItem(source)) {
                            CacheItem download = activity.audioCacheService.getCacheItem(source);
                            // A record marked downloaded is demoted unless caching is on and its
                            // file still exists, for example when the cached file has been
                            // removed.
                            if (download.downloaded) {
                                if (!(autoCache && activity.isCachedFileAvailable(download.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(source, false);
                                    changed = true;
                                }
                            } else if (download.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.isCachedFileAvailable(download.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(source, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState downloadState = download.state;
                            // With auto download on, a queued item that is cacheable and not a
                            // live stream has its download started.
                            if (autoRemove && downloadState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if ((downloadState == CacheItem.CacheState.PLAYING ||
                                    downloadState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentAudio || !sameTrack)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track on this playlist is set to STOPPED,
                                // clearing a leftover playing indicator.
                                activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves the record
                        // as it was.
                        if (isCurrentAudio && sameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String source = item.uri;
                        if (activity.audioCacheService.containsItem(source)) {
                            CacheItem download = activity.audioCacheService.getCacheItem(source);
                            if (download.downloaded) {
                                if (autoCache && activity.isCachedFileAvailable(download.fileName))
                                    continue;
                                activity.audioCacheService.setItemDownloaded(source, false);
                            } else {
                                if (download.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (autoCache && activity.isCachedFileAvailable(download.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(source, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean here and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Skips the redraw when the task was cancelled, when nothing changed or when the list view
         * is gone.
         */
        @Override
        protected final void onPostExecute(Object returnValue) {
            Boolean changed = (Boolean) returnValue;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Most recently started sync, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looks the view up lazily; when the layout has no such view the text is dropped.
     * setTotalTimeText follows the same pattern.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null)
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so saved state and the no_track
     * comparisons see it even when the view is missing.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    // Stops the paused-time blinking and leaves the current time visible.
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the flashing of the current time; called when the service reports Paused on this
     * playlist.
     */
    private void blinkPausedTime() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Returns the bar and the current-time label to zero, looking the bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both mode indicators from getShuffleMode and getRepeatMode, which read saved
     * preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track; callers pass the
     * same object already stored in playlist. When the service's list does not match, it is
     * replaced only if isSameAs says it is the same playlist. The current index is taken from the
     * service list, or, when that index is -1 or no longer points at the service's current item,
     * found in newPlaylist by item and then by uri. Example: service index 3 holds a different
     * item than getCurrentItem, which sits at index 5 in newPlaylist, so newPlaylist's index
     * becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A different playlist is playing: leave the service untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new playlist carries it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; startPosition is reset to 0 at
            // every hand-over, as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * to the JSON file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast in
     * PlaylistManagerReceiver, which stops the refresh animation started at the end here.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.EvleVex.Audio521089.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio521089_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio521089/playlist_24";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The template playlist goes into the manager's static slot before startService, so it is
        // in place when the EXPAND action is handled.
        Audio521089_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521089_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521089_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521089_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521089_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                "Audio521089_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list, creating the adapter on the first call and swapping its playlist
     * afterwards, then restores the saved scroll position and consumes any pending auto-play.
     * Auto-play starts only when the service is stopped, or paused on a different playlist.
     * Example: launched with AutoPlayTrack 4 and a stopped service, track 4 starts and
     * autoPlayIndex returns to -1; with the service already playing this playlist nothing starts,
     * but the request is still cleared. Without a playlist or a service both requests stay for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio521089));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the
     * activity-private file that saveListPosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because loadSavedRepeatMode returns null only when getPrefs does, the saved preference,
     * defaulting to OFF, normally decides; the playlist, then the service, then OFF are fallbacks
     * for that case alone. getShuffleMode follows the same order with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and persists the
     * mode so later getRepeatMode calls return it; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Applies the mode to both playlists, redraws the indicator, persists it and optionally shows
     * a toast. Turning shuffle on reorders the activity's playlist; turning it off only records
     * SEQUENTIAL and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's playlist is shuffled again only when hasSameOrder() reports it differs from the
        // activity's playlist, which was already shuffled above. This avoids a second shuffle when
        // both hold the same list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = false;
                if (playlist != null)
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                else
                    shuffle = true;
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored name must be a RepeatMode constant, since Enum.valueOf throws
     * IllegalArgumentException for any other string; a missing key yields OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same as loadSavedRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the row index saved by saveListPosition from the activity-private preferences, 0 when
     * none was saved, and scrolls the list to it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int index = 0;
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, turning -1 (no fully visible row, as with an empty list)
     * into 0, plus the playlist's player state and current track index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist as this screen, whatever its
     * playback state; the receivers, seek bar and buttons use it to ignore a service busy with
     * another playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null)
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                return playlist.isSameAs(servicePlaylist);
            }
        return false;
    }

    /**
     * Write-settings access needs Settings.System.canWrite from API 23 (M) on; before that the
     * check is skipped and the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise PHONE_TYPE_NONE, as on
     * devices without a phone radio, means no service, which hides and blocks the ringtone option.
     */
    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets progressPending
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Collapses the action view if present and clears the pending flag in every case, so a stale
     * request is not replayed by the next menu build.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the whole transport bar from the service; the seek bar is fetched again each time
     * because onStop clears it. Without a service, or with the service on another playlist, the
     * bar resets to an idle state showing no_track. Otherwise it shows duration, position and
     * title, restarts the one-second poll while playing and reattaches the seek listener.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The service's now-playing text replaces the title only when none is shown or it
            // reads no_track, so an error or broadcast text already on screen stays.
            if (titleView == null || statusText == null) {
                setTrackTitle(audioService.getNowPlayingText());
            } else if (statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String positionTimeText;
            // -1 means the service has no position yet; it is shown as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                positionTimeText = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                positionTimeText = "0:00";
            }
            setCurrentTimeText(positionTimeText);
            int totalTime = audioService.getDuration();
            String totalTimeText;
            if (totalTime != -1) {
                totalTimeText = TimeFormat.format(totalTime);
            } else {
                totalTimeText = "0:00";
            }
            setTotalTimeText(totalTimeText);
            if (audioService.isPlaying()) {
                // progressRunnable reposts itself every second for as long as the service keeps
                // playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * SHUFFLE only recolours the current drawable with the accent; SEQUENTIAL and any other value
     * reload the shuffle drawable and apply tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the accent; OFF and ALL_TRACKS use the
     * plain repeat drawable, in tintColor for OFF and accentColor for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Writes the current playlist to the JSON file through the manager service, placing it in the
     * manager's static slot before startService as expandPlaylist does.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.EvleVex.Audio521089.PlaylistManager.action.SAVE", null, this,
                        Audio521089_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                "Audio521089_playlist.json");
        Audio521089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts trackIndex through the service. The playlist's current index is set first, even when
     * the adapter cannot supply an item, in which case nothing is sent. recyclerView must be
     * non-null here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Forces setTrackTitle to look the view up again and makes refreshPlaybackUi treat the
            // title as unset, so it writes the new track's now-playing text.
            titleView = null;
            // When unbound, the UI refresh happens in onServiceConnected once this bind completes.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Second step of the ringtone flow, after write-settings access. With storage permission
     * already granted it sets the sound at once and clears the pending request; otherwise it asks
     * the system, first through a confirmation dialog when a rationale should be shown. The
     * ringtone type doubles as the request code, so onRequestPermissionsResult can switch on 1, 2
     * or 3 and use pendingRequestTrack for the row.
     */
    private void requestStoragePermissionFor(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingRequestTrack = index;
        final int permission = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted = true;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio521089.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        if (granted) {
            // Maps the menu's type codes to RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm.
            switch (ringtoneType) {
                case 1:
                    setRingtoneOf(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOf(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOf(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * First step of the ringtone flow when Settings.System.canWrite is false: a confirmation
     * dialog opens the write-settings screen for the app's package with request code 50, and
     * onActivityResult continues from there; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingRequestTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData(Uri.parse("package:" + "com.EvleVex"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, that index names an item, that the item is
     * not a live stream and, for TYPE_RINGTONE only, that the device has phone service, showing a
     * long toast and stopping at the first failure. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type. Example: an index that isValidIndex rejects gives
     * the could-not-get-item toast, while a null playlist gives the no-playlist toast.
     */
    private void setRingtoneOf(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            boolean valid = playlist.isValidIndex(index);
            if (valid)
                audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            if (playlist == null)
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        boolean phone = hasCellularService();
        if (!phone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for anything else.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Builds the share text for an item. With a title, any non-empty artist, album and year go in
     * brackets after it, comma-separated, and a remote item's uri is appended after a space;
     * without a title the uri alone is used. Example: title "Song", empty artist, album "LP", year
     * "1999" gives "Song (LP, 1999)". The result always passes through the listening_to format
     * string, also for a null item.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            boolean validTitle = false;
            String title = item.title;
            if (title != null && title.length() > 0)
                validTitle = true;
            if (validTitle) {
                boolean validArtist = false;
                String artist = item.artist;
                if (artist != null && artist.length() > 0)
                    validArtist = true;
                boolean validAlbum = false;
                String album = item.album;
                if (album != null && album.length() > 0)
                    validAlbum = true;
                boolean validYear = false;
                String year = item.year;
                if (year != null && year.length() > 0)
                    validYear = true;
                String detailText = "";
                if (validArtist || validAlbum || validYear) {
                    detailText = title + " (";
                    if (validArtist) {
                        detailText = detailText + artist;
                        if (validAlbum)
                            detailText = detailText + ", " + album;
                        if (validYear)
                            detailText = detailText + ", " + year;
                    }
                    else
                    if (validAlbum) {
                        detailText = detailText + album;
                        if (validYear)
                            detailText = detailText + ", " + year;
                    }
                    else if (validYear)
                        detailText = detailText + year;
                    detailText = detailText + ")";
                } else
                    detailText = title;
                label = detailText;
                if (item.isRemote()) {
                    if (label.length() > 0)
                        label = label + " ";
                    label = label + item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0)
                    label = item.uri;
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing ageMillis as MAX_AGE_MILLISECS;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long ageMillis) {
        Intent intent = new Intent("com.EvleVex.Audio521089.PlaylistManager.action.LOAD", null,
                this, Audio521089_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521089_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * Shows pause and hides play only when playingState is true and the service is on this
     * playlist; in every other case play shows and pause hides, so exactly one of the two is
     * visible once both views exist.
     */
    private void updatePlayPauseButtons(boolean playingState) {
        boolean playingMatch = playingState && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingMatch)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingMatch)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts only to user drags while a service is bound: the service seeks only when it is on
     * this playlist, while the current-time label follows the drag either way.
     */
    final class SeekBarChangeListener
            implements android.widget.SeekBar.OnSeekBarChangeListener {
        @Override
        public final void onProgressChanged(SeekBar s,
                                            int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isCurrentPlaylistPlaying())
                    audioService.seekTo(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar s) {}

        @Override
        public final void onStopTrackingTouch(SeekBar s) {}
    }


    /**
     * Compared against a live stream's uri before stream info is fetched and kept across
     * recreation under LAST_BAD_HTML_KEY; declared volatile for visibility across threads.
     */
    volatile String lastBadUrl;

    /**
     * False for a null argument and for a value equal to lastBadUrl; with lastBadUrl null, any
     * non-null uri counts as different.
     */
    private boolean isDifferentFromLast(String html) {
        boolean different = false;
        if (html != null) {
            different = !html.equals(lastBadUrl);
        }
        return different;
    }

    /**
     * Row to auto-play, taken from the AutoPlayTrack intent extra; -1 means none, and it returns
     * to -1 once consumed.
     */
    private int autoPlayIndex = -1;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and onCreate restores
     * it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset reapplied when the info dialog is prepared; showTrackInfo resets it to 0 for a
     * fresh result.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; set before the progress dialog opens, cleared when the
     * result is shown, and saved in the bundle so a recreated screen knows a fetch was pending.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask infoTask;

    private CacheSession cacheSession;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one means state saved under
     * the old key is no longer found.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Turns a fetched result into the info dialog. The work is posted to handler, created with the
     * activity on its main thread, so the dialog calls run there whichever thread delivers the
     * result. The progress dialog is removed, the title and stream statistics are built, artist,
     * album and year are cleared so their sections hide, and DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(AudioItem audioItem, TrackInfo2 result) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            final TrackInfo2 info = result;
            final AudioItem item = audioItem;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    String shoutcastInfo = "";
                    // A null or empty result keeps just the item's title and an empty statistics
                    // text, which hides that section.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        final String separator = System.getProperty("line.separator");
                        String shoutcastTitle = info.getSongTitle();
                        // A stream song title goes below the item title after a blank line: item
                        // title "Station" and song "Tune" give "Station", an empty line, then
                        // "Tune".
                        if (shoutcastTitle.length() > 0) {
                            String currentTitle = item.title;
                            trackInfoTitle = currentTitle + separator + separator + shoutcastTitle;
                        } else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        shoutcastInfo =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                        + separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    private final Handler handler = new Handler();


    /**
     * Request code 50 is the return from the write-settings screen. The result code is not used;
     * canWrite is checked again, and when access was granted the pending ringtone request moves on
     * to the storage step with the same type and row.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case 50: {
                boolean havePermission = canWriteSettings();
                if (havePermission) {
                    if (pendingRequestCode != -1 && pendingRequestTrack != -1)
                        requestStoragePermissionFor(pendingRequestCode, pendingRequestTrack);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport-bar and indicator clicks. Play hands the service this playlist and its current
     * index. Prev and next go through the service only when it is on this playlist; otherwise they
     * move the list's current index locally and redraw it, or toast when there is no playlist. The
     * shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Index 0 is sent when there is no playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The info dialog's scroll offset is read live from its scroll view, so the restored dialog
     * reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingInfoItem != null)
            state.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        // lastBadUrl is saved even when null; onCreate reads it back with getString.
        state.putString(LAST_BAD_HTML_KEY, lastBadUrl);
        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view =
                    trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        // Refresh-menu and expandable flags travel with the bundle, so a recreated screen that
        // finds the manager still working keeps its refresh item and pending animation.
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * A swatch of -1 leaves the control bar's background alone; the palette colour, or the theme
     * colour when it is -1, then recolours the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(paletteColor);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Context-menu actions: the item id carries the playlist row and the group picks the action;
     * id -1 and unknown groups go to the base class. Groups 1 to 3 set a ringtone, notification or
     * alarm sound through the write-settings then storage permission steps, 4 shares, 6 opens
     * track info, 11 and 12 download with and without playing, 13 cancels a download, 14 and 15
     * play, 16 and 17 pause and stop, 18 resets progress and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = true;
        int index = item.getItemId();
        if (index == -1)
            selected = super.onContextItemSelected(item);
        else {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access comes first; without it the request detours
                        // through the settings screen and reaches requestStoragePermissionFor from
                        // onActivityResult.
                        boolean permission = canWriteSettings();
                        if (permission)
                            requestStoragePermissionFor(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        boolean permission = canWriteSettings();
                        if (permission)
                            requestStoragePermissionFor(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        boolean permission = canWriteSettings();
                        if (permission)
                            requestStoragePermissionFor(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String subject = buildTrackLabel(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            AppConfig.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // starts the actual fetch.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download-then-play: builds a PLAY intent for AudioService carrying the row,
                // player type, playlist id, manager prefix, title and a PendingIntent that reloads
                // the playlist JSON, wraps it in a PendingIntent and passes it with the download
                // request, straight to a bound cache service or inside a DOWNLOAD intent with
                // AUTOPLAY set otherwise. Live streams and non-cacheable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // Two separate request codes from IdGenerator.next() keep the play
                            // and load PendingIntents apart. PendingIntents for the same component
                            // with equal intents and the same code would resolve to one instance.
                            int requestCode = IdGenerator.next();
                            Playlist playlistValue = playlist;
                            String trackTitle = audioItem.title;
                            Intent startIntent = new Intent("com.EvleVex.audio.action.PLAY", null,
                                    this, AudioService.class);
                            startIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                            if (playlistValue != null)
                                startIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID",
                                        playlistValue.id);
                            startIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio521089_PlaylistManager.prefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startIntent.putExtra("com.EvleVex.extra.TITLE", trackTitle);
                            }
                            final String playlistFilename =
                                    "Audio521089_playlist.json";
                            Intent loadIntent =
                                    Audio521089_PlaylistManager.buildLoadIntent(this, playlistFilename);
                            int loadCode = IdGenerator.next();
                            // FLAG_IMMUTABLE keeps the wrapped intent from being filled in or
                            // changed by whoever sends it.
                            int loadFlags = PendingIntent.FLAG_IMMUTABLE;
                            PendingIntent loadSender =
                                    PendingIntent.getService(this, loadCode, loadIntent, loadFlags);
                            startIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                    loadSender);
                            int playCode = requestCode;
                            int playFlags = PendingIntent.FLAG_IMMUTABLE;
                            PendingIntent playSender =
                                    PendingIntent.getService(this, playCode, startIntent, playFlags);
                            if (playSender != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, playSender);
                                } else {
                                    Context context = getApplicationContext();
                                    Intent cacheIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                            null,
                                            context, AudioCacheService.class);
                                    cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", playSender);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with no auto-play; sent by intent when the cache service is not
                // bound, so it works before the binding completes.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                Context context = getApplicationContext();
                                Intent cacheIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                        null,
                                        context, AudioCacheService.class);
                                cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else
                                audioCacheService.download(audioItem.uri);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the current track of the playlist the service holds;
                // other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean editable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (editable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Same rule as pause, sending the stop action instead.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean editable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (editable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Resets the row's stored progress to 0; for the service's current track it also
                // seeks playback to 0. The list redraws whenever something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded = false;
                        boolean editable = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (editable) {
                            updateNeeded = true;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String source = playlist.getUri(index);
                                audioCacheService.setItemProgress(source, 0);
                            }
                        } else if (audioCacheService != null) {
                            String source = playlist.getUri(index);
                            audioCacheService.setItemProgress(source, 0);
                            updateNeeded = true;
                        }
                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly through a bound cache service or through a
                // DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Context context = getApplicationContext();
                                Intent cacheIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null,
                                        context, AudioCacheService.class);
                                cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else
                                audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                    break;
                default:
                    selected = super.onContextItemSelected(item);
                    break;
            }
        }
        return selected;
    }

    /**
     * Builds the row's context menu with the row index as every item's id, so
     * onContextItemSelected can find the track. Track info is offered only when the item exists,
     * and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            boolean validIndex = playlist.isValidIndex(index);
            if (validIndex) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneEnabled && hasCellularService())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static final boolean displayConfigureButton = false;

    /**
     * One-second position poll started by refreshPlaybackUi. Each run updates the bar and label
     * and reposts itself only while the service is playing, so the loop ends by itself when
     * playback stops or pauses or when onStop clears seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int barValue = audioService.getCurrentPosition();
                String time = null;
                if (barValue != -1) {
                    seekBar.setProgress(barValue);
                    time = TimeFormat.format(barValue);
                }
                else {
                    seekBar.setProgress(barValue);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521089_activity_title);
    }

    /**
     * Pins the share item to the action bar with its icon, or removes it when disabled. The
     * refresh item stays only when refreshNeeded is set; its reference is kept for the animation
     * helpers, and an animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu,
                displayConfigureButton);
    }

    private int rotation = -1;

    /**
     * True when the track resources describe a playlist needing expansion; such playlists go
     * through the manager service, are saved on stop and reloaded on restart, while others are
     * built straight from resources in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * On connection it takes the service from the binder, refreshes the controls and starts the
     * paused blink when the service is paused on this playlist. A service already holding the same
     * non-empty playlist has its instance adopted here and in the adapter; a service with no or an
     * empty playlist is given ours, and one on another playlist is left alone. Pending auto-play
     * then runs under the canStart rule, and the mode icons are redrawn.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {
                    final ServiceBinder binder = (ServiceBinder)service;
                    audioService = (AudioService)binder.serviceRef.get();
                    serviceBound = true;
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        blinkPausedTime();
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            boolean samePlaylist =
                                    playlist.isSameAs(servicePlaylist);
                            if (samePlaylist) {
                                playlist = servicePlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(servicePlaylist);
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        }
                        // Example: service paused on another playlist with autoPlayIndex 2:
                        // canStart is true and track 2 starts; paused on this playlist: nothing
                        // starts, but both auto-play requests are cleared.
                        boolean canStart = audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                        if (autoPlayIndex >= 0) {
                            if (canStart)
                                playTrack(autoPlayIndex);
                            autoPlayIndex = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            if (canStart)
                                playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    updateModeIcons();
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, passed as the maximum playlist age when
     * loading.
     */
    private static final long MIN_PLAYLIST_TTL = 1000L * 60 * 60 * 24;

    private AudioService audioService;

    /**
     * On connection the shared cache file is selected, the older file is handed to mergeAndDelete,
     * and only then does a CacheSyncTask read the records. Disconnection clears cacheBound so the
     * next onStart binds again.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {
                    final ServiceBinder binder = (ServiceBinder)service;
                    audioCacheService = (AudioCacheService)binder.serviceRef.get();
                    cacheBound = true;
                    audioCacheService.selectFile(NEW_CACHE_FILENAME);
                    audioCacheService.mergeAndDelete(PREV_CACHE_FILENAME);
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Audio521089.this;
                    cacheTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    cacheBound = false;
                    cacheSession = null;
                }
            };

    /**
     * The shared cache file, and the older file passed to mergeAndDelete when the cache service
     * connects.
     */
    private static final String NEW_CACHE_FILENAME = "audio_cache.dat";
    private static final String PREV_CACHE_FILENAME = "Audio521089_cache.dat";


    /**
     * Fills managed dialogs each time they are shown. For DIALOG_TRACK_INFO each section's
     * heading, rule and text are visible only when its text is non-empty, and the title falls back
     * to track_has_no_title. For DIALOG_PROGRESS_TRACK_INFO it starts the fetch for
     * pendingInfoItem: RemoteInfoTask for live streams, AssetInfoTask for asset items and
     * StreamInfoTask for the rest, each reporting through its callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // trackInfoScrollY is the saved offset after recreation and 0 for
                                // a fresh result.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_TRACK_INFO: {
                AudioItem audioItem = pendingInfoItem;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Audio521089$19(this));
                    }
                } else {
                    final AudioItem item = audioItem;
                    if (item.source.isLiveStream()) {
                        // A live stream is fetched only when its source differs from lastBadUrl.
                        // Otherwise the dialog opens with the empty result and shows the title
                        // alone.
                        if (isDifferentFromLast(item.uri)) {
                            pendingInfoItem = item;
                            StreamInfoCallback callback =
                                    new StreamInfoCallback(this, item);
                            RemoteInfoTask streamTask = new RemoteInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        AssetInfoCallback cb =
                                new AssetInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(cb);
                            infoTask = assetTask;
                            try {
                                String source = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                final String path = playlist != null ? playlist.folder : null;
                                if (path != null) {
                                    if (!"".equals(path)) {
                                        source = path + '/' + source;
                                    }
                                }
                                AssetFileDescriptor afd =
                                        this.getAssets().openFd(source);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetInfoFailure(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(cb);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks the shuffle and repeat sub-menu entries matching the current modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selectedId = -1;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    selectedId = R.id.shuffle_mode_off;
                else
                    selectedId = R.id.shuffle_mode_on;
                item = subMenu.findItem(selectedId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type set in requestStoragePermissionFor, and a granted
     * first result sets that sound for pendingRequestTrack. The pending request is cleared after
     * every result, granted or not, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Picks the accent colour from the argument or, when it is -1, from the toolbar theme's
     * primary colour, keeping the old accent if the theme does not resolve. tintColor starts as
     * the accent and is replaced by ThemeUtils.getSecondaryColor when the toolbar theme resolves.
     * Transport buttons and time labels get the accent; the shuffle and repeat indicators get the
     * tint.
     */
    private void applyThemeColors(int color) {
        int resId = 0;
        if (color == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        View playIcon = findViewById(R.id.play);
        if (playIcon != null)
            ((ImageView)playIcon).setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        View pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            ((ImageView)pauseIcon).setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        final View titleView = findViewById(R.id.track_title);
        if (titleView != null)
            ((TextView)titleView).setTextColor(accentColor);
        final View timeView = findViewById(R.id.time_current);
        if (timeView != null)
            ((TextView)timeView).setTextColor(accentColor);
        View prevIcon = findViewById(R.id.prev);
        if (prevIcon != null)
            ((ImageView)prevIcon).setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        View nextIcon = findViewById(R.id.next);
        if (nextIcon != null)
            ((ImageView)nextIcon).setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        View shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            ((ImageView)shuffleIcon).setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        View repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            ((ImageView)repeatIcon).setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        final View totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
                ((TextView)totalTimeView).setTextColor(accentColor);
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reloads the content ad into its layout after the base class's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the info item and service references before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and current track so the next refreshList can restore the
     * position.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Repeat entries need a playlist and report unhandled without one. Shuffle entries apply the
     * mode but return unhandled, so the base class's onOptionsItemSelected also runs for them.
     * Refresh saves the scroll position before asking the manager to expand the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shows a fixed no_current_track message; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String listenText = "";
                // Share text comes from the service's now-playing text when it has a track, with a
                // remote item's uri appended; otherwise from the playlist's current item through
                // buildTrackLabel.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listenText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listenText.length() > 0)
                            listenText += " ";
                        listenText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listenText = buildTrackLabel(playlist.getCurrentItem());
                }
                // Example: no service track and no current index leave the text empty, so it
                // becomes listening_to with the app name.
                if (listenText.length() == 0) {
                    listenText = getString(R.string.listening_to,
                            AppConfig.getAppName(this, appNameId));
                }
                final String sendText = listenText;
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return(handled || super.onOptionsItemSelected(item));
    }

    /**
     * Creates the managed dialogs; onPrepareDialog fills them on each show. Cancelling the
     * progress dialog cancels a running info task and removes the dialog so the next request
     * builds a new one. The info dialog's OK and cancel handlers clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state from the bundle, then
     * gets the playlist one of three ways: wait for a manager load or expansion already running,
     * start a load of the saved JSON for an expandable playlist, or build the playlist from
     * resources and show it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521089_activity_title);
        ViewStub container = (ViewStub)findViewById(R.id.music_controls);
        if (container != null) {
            // The controls stub takes the music_controls layout; if inflation yields nothing the
            // stub is hidden.
            container.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            container.setInflatedId(View.NO_ID);
            View controls = container.inflate();
            if (controls == null)
                container.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout is expected to contain this list; setHasFixedSize tells RecyclerView that
        // adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppConfig.getAppNameId(this);
        boolean trackInfoPending;
        // trackInfoPending ends up true when the info dialog was showing or a fetch was still
        // pending at save time.
        if (savedInstanceState != null) {
            Bundle savedState = savedInstanceState;
            trackInfoPending = savedState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadUrl =
                    savedState.getString(LAST_BAD_HTML_KEY);
            pendingInfoItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                    savedState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY =
                    savedState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending =
                    savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded =
                    savedState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex =
                    intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher sets it true; a launch with fromNotification
        // true, or any recreation, leaves it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // The manager is loading or expanding. The expandable flag is recomputed from resources only on a
        // fresh launch, since a recreated activity restored it from the bundle.
        if (Audio521089_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio521089_track_types,
                        R.array.Audio521089_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The refresh animation resumes only while an expansion, not a load, is running.
            if (Audio521089_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio521089_track_types,
                    R.array.Audio521089_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 0 while a track-info dialog is showing or pending and
                // MIN_PLAYLIST_TTL otherwise.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? MIN_PLAYLIST_TTL : 0L);
            } else {
                // Non-expandable playlists are built from the resource arrays with the saved modes
                // and shown by refreshList; auto-play waits for onServiceConnected if the service
                // is not bound yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio521089/playlist_24";
                expander = expander.fromResources(this,
                        R.array.Audio521089_track_files,
                        R.array.Audio521089_track_titles,
                        R.array.Audio521089_track_descriptions,
                        R.array.Audio521089_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                Playlist pl = expander.build();
                playlist = pl;
                refreshList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // Initial colours come from the theme until onToolbarSwatchReady supplies palette colours.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * For expandable playlists the manager's last recorded status decides: EXPANDED expands again,
     * SAVED reloads the file with the one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus =
                    Audio521089_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(MIN_PLAYLIST_TTL);
            }
        }
    }

    /**
     * Reads the player type, binds the playback service with the START action unless it is bound
     * or a bind is pending, binds the cache service, registers the three receivers if absent and
     * redraws the controls, which show the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent refreshIntent = new Intent("com.EvleVex.audio.action.START", null,
                    this, AudioService.class);
            refreshIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(refreshIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to AudioServiceReceiver.
            String playbackAction = "com.EvleVex.broadcast.STATE_CHANGED";
            IntentFilter playbackFilter = new IntentFilter(playbackAction);
            String nowPlayingAction =
                    "com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED";
            playbackFilter.addAction(nowPlayingAction);
            String positionAction =
                    "com.EvleVex.broadcast.POSITION_CHANGED";
            playbackFilter.addAction(positionAction);
            String trackAction = "com.EvleVex.broadcast.TRACK_CHANGED";
            playbackFilter.addAction(trackAction);
            String errorAction = "com.EvleVex.broadcast.ERROR";
            playbackFilter.addAction(errorAction);
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
        }

        if (setRingtoneReceiver == null) {
            String ringtoneAction = "com.EvleVex.SetRingtoneService.RINGTONE_SET";
            IntentFilter ringtoneFilter = new IntentFilter(ringtoneAction);
            String errorAction = "com.EvleVex.SetRingtoneService.ERROR";
            ringtoneFilter.addAction(errorAction);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final String loadedAction =
                    "com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(loadedAction);
            final String notLoadedAction =
                    "com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(notLoadedAction);
            final String savedAction =
                    "com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(savedAction);
            final String expandedAction =
                    "com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(expandedAction);
            final String errorAction =
                    "com.EvleVex.Audio521089.PlaylistManager.broadcast.ERROR";
            filter.addAction(errorAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views so onStart and refreshPlaybackUi look them up again. bindRequested is reset with
     * serviceBound so the next onStart binds afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is saving or expanding it.
        if (playlistExpandable) {
            if (!Audio521089_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvleVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED install the manager's current playlist
     * with the saved modes, reconcile it with the service and redraw the list; LOADED also saves
     * it and refreshes the controls, while EXPANDED stops the refresh animation. NOT_LOADED starts
     * an expansion, and an ERROR whose status is ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it reflects whether the service held the
                // previous playlist or none: a null service or one holding a different playlist is
                // not updated.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio521089_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkPausedTime();
                    }
                }
                return;
            }
            if ("com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio521089_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EvleVex.Audio521089.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws for any
                // other string.
                String status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Applies playback broadcasts to the controls, ignoring all of them while the service is on
     * another playlist. STATE_CHANGED updates title, buttons, blink and seek bar and redraws the
     * list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // After a stop the title is blanked unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkPausedTime();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; non-empty text is blanked while the
                // service is stopped and the title does not read no_track, keeping a stopped
                // screen's title empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EvleVex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
