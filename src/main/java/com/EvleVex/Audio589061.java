/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. It also binds
 * AudioCacheService to keep each track's download and play state in step with the files on disk.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio589061_PlaylistManager, which reports back through local broadcasts that replace the shared
 * playlist field. Shuffle and repeat modes are stored in shared preferences and copied to both the
 * local and the service playlist. Context menu actions set tracks as ringtone, notification or
 * alarm sound after write-settings and storage permission checks, share track text, or control
 * caching. onCreate builds the views and starts loading the playlist, onStart binds both services
 * and registers the receivers, and onStop undoes those steps, so receivers and bindings exist only
 * between onStart and onStop.
 */
package com.EvleVex;

import android.Manifest;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows; refreshPlaylistView passes this activity to the
 * PlaylistAdapter constructor three times to wire those roles.
 */
public class Audio589061 extends AndromoActivity implements View.OnClickListener,
                                                                   PlaylistAdapter.ItemClickListener,
                                                                   PlaylistAdapter.ContextMenuListener {

    // Constants

    // Permission requests
    private static final int REQUEST_CHANGE_RINGTONE = 1;
    /**
     * These codes serve both as permission request codes passed to
     * ActivityCompat.requestPermissions and as the action stored in pendingPermissionAction;
     * onRequestPermissionsResult and checkStoragePermissionAndSet switch on them to pick the
     * matching ringtone type.
     */
    private static final int REQUEST_CHANGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CHANGE_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen, so
     * onActivityResult can tell that return apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_SETTINGS_FOR_RINGTONE = 50;

    // Types of ringtone
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Passed as the RINGTONE_TYPE extra to SetRingtoneService and turned into a display name by
     * getRingtoneTypeName, which throws IllegalArgumentException for any value other than these
     * three.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;



    // Internal data

    // Shared resources
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    // State
    private static boolean firstRun = true;

    /**
     * Holds the text last written by setTrackTitle, even when the title view is missing; it is
     * saved in the instance state and compared with the no_track string to decide whether a later
     * update may replace or clear the title.
     */
    private String statusText;

    // Request codes/permission requests
    private int pendingPermissionAction = -1;
    /**
     * Parked values while a settings screen or permission dialog is open; -1 in both means nothing
     * is pending. pendingRingtoneType receives the playlist row position, not a ringtone type, and
     * is passed on as the position argument of setAsRingtone.
     */
    private int pendingRingtoneType = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Audio service
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a second onStart without an onStop cannot register a
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSession cacheSession;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Playlist
    private Playlist playlist;

    // Toast
    private Toast toast = null;

    // Colors
    private int primaryColor = -536870913;
    /**
     * Both colors start from the same value until applyThemeColors replaces them; the shuffle and
     * repeat indicators use primaryColor when their mode is active and secondaryColor otherwise.
     */
    private int secondaryColor = -536870913;

    // Service state
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from calling bindService again while a bind is pending and
     * serviceBound is still false; onStop resets both after unbinding so the next onStart binds
     * afresh.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;

    // Track information
    AudioItem pendingTrackItem;
    /**
     * Contents of the track-info dialog (id 2); showTrackInfo fills them, onPrepareDialog copies
     * them into the dialog's views, and onSaveInstanceState and onCreate carry them across
     * recreation so a shown dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Compared by hasChanged with a live stream's URI to decide whether its info is fetched again;
     * it is written to and read from the instance state under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState while the
     * dialog is shown, zeroed by showTrackInfo, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running metadata lookup started for dialog 3; cancelling that dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * True while the info dialog is meant to be visible; onPrepareDialog only fills the dialog
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    // Handler
    private final Handler handler = new Handler();

    // Sync
    private CacheSyncTask cacheSyncTask;

    // Misc
    private int rotation = -1;
    /**
     * True when the resource track list must be expanded by the playlist manager; it decides
     * whether the playlist is saved in onStop, refreshed or reloaded in onRestart, and whether the
     * refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu replays the request once the item exists, and hideRefreshProgress clears
     * it.
     */
    private boolean progressRefreshing;
    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Flipped on every blinkHelper tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate sets it
     * to false, and the service connection and refreshPlaylistView clear it after checking it.
     */
    private boolean autoPlayPending;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. Whichever
     * of onServiceConnected or refreshPlaylistView sees it first consumes it and resets it to -1,
     * so it is not replayed.
     */
    private int autoPlayTrack = -1;
    /**
     * Swatch color last received in onToolbarSwatchReady; it is applied as the background of the
     * music controls.
     */
    private int toolbarColor;

    // Accent color
    int appNameId = -1;

    // Views
    private MenuItem refreshMenuItem;
    /**
     * Views cached on first use through findViewById; onStop drops trackTitleView and seekBar so
     * they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Adapter
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;



    // Service connections

    /**
     * Audio service connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; audioService is still
            // null-checked below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update player UI
            updatePlayerUi();

            // When this activity's playlist is the one paused in the service, the time label
            // starts blinking as it does on a Paused broadcast, since no broadcast announces the
            // existing pause to a newly bound activity.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            // Use the audio service's current playlist
            if (playlist != null && audioService != null) {
                // Make sure service has the right playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced with the activity's list, with
                // startPosition reset to 0 and auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When both describe the same list, the activity adopts the service's instance
                    // so both share one object and the adapter shows the service's current index
                    // and state.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Refresh adapter with service's current playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // See if we're supposed to auto-play a new track
                boolean canStart = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // canStart is true when the service is stopped, or paused on a different playlist.
                // Example: the service is paused on this same list and autoPlayTrack is 3, so
                // canStart is false, track 3 is not played, and autoPlayTrack is still reset to
                // -1.
                if (autoPlayTrack >= 0) {
                    // Auto-play track then clear it so we don't accidentally reuse it
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playing data
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Done after any playlist swap so the indicators match the mode that getShuffleMode
            // and getRepeatMode report, which come from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that checks audioService can still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service reference comes through the same ServiceBinder type as the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // selectFile and mergeAndDelete run before the sync task is created, so the task reads
            // the cache after both calls.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio589061_cache.dat");
            // A sync runs on every cache connection; refreshPlaylistView starts another when a
            // playlist arrives later, and onStop cancels whichever task cacheSyncTask holds.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio589061.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheSession is cleared together with the flag; audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Its runnable toggles the current-time label on each call; it is started when playback pauses
     * and stopped by showProgressText, which also forces the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service and reposts itself every 1000 ms
     * only while the service reports playing, so the loop ends on its own after a pause or stop.
     * updatePlayerUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                String timeString;

                // A position of -1 is passed to the seek bar unchanged and the label shows 0:00
                // rather than a formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = parseTimeLabel(position);
                } else {
                    seekBar.setProgress(position);
                    timeString = "0:00";
                }

                setCurrentTime(timeString);

                // Reposting on the seek bar's own queue keeps the updates on the UI thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Audio service receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless this activity's playlist is the service's
            // playlist, so playback started from another screen does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or does not name a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole player, which also restarts the progress
                        // loop, then shows the pause button and stops the blinking.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showProgressText();
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it may need to be looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showProgressText();

                        // Clear now-playing text if it's not already set to "no track"
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared only when it shows a track, so a no_track
                            // message stays in place.
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the upcoming track's text and treats the player as
                            // playing for the buttons, so the pause button shows while the track
                            // loads.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showProgressText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Each state change redraws every row so the list shows the new state on the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds, the same unit as the seek bar maximum
                    // set from getDuration in updatePlayerUi.
                    int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(parseTimeLabel(position));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. Non-empty text is blanked when the
                // service is stopped and the title still shows a track, so a text update that
                // arrives after a stop does not bring back the stopped track's title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If the service is stopped and the status line shows a
                    // track, clear the text instead.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Audio cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playlist manager receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED both adopt the manager's current playlist and keep the user's
            // shuffle and repeat modes; NOT_LOADED starts an expand instead, and an ERROR carrying
            // ERROR_EXPANDING ends the refresh progress.
            if ("com.EvleVex.Audio589061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Restore the current playlist
                boolean playerMismatch = false;
                // playerMismatch is set when the service has no playlist or already holds the same
                // list as the activity; in either case the newly loaded list is handed to the
                // service below.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                        servicePlaylist.isSameAs(playlist)) {
                        playerMismatch = true;
                    }
                }

                // Save the current shuffle and repeat modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // The modes are read before playlist is replaced, because getShuffleMode and
                // getRepeatMode may fall back to the current playlist's fields.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist newPlaylist =
                    Audio589061_PlaylistManager.getCurrentPlaylist();

                // A null result from the manager leaves the current list and the UI as they were.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Set player's playlist
                    replacePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Go ahead and save it right away
                    savePlaylist();

                    // audioService is non-null whenever playerMismatch is true, because the flag
                    // is only set inside the null check above.
                    if (playerMismatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // Restarts the blinking time label when the adopted list is the one paused in
                    // the service, matching what onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.EvleVex.Audio589061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that no save is sent here, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is hidden even when the manager returned no playlist.
                boolean playerMismatch = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                        servicePlaylist.isSameAs(playlist)) {
                        playerMismatch = true;
                    }
                }

                // Save the current shuffle and repeat modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Get the expanded playlist
                Playlist newPlaylist =
                    Audio589061_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Set player's playlist
                    replacePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerMismatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Done with progress view
                hideRefreshProgress();
            } else if ("com.EvleVex.Audio589061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.EvleVex.Audio589061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not able to load playlist. Kick off an expand.
                expandPlaylist();
            } else if ("com.EvleVex.Audio589061.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into a PlaylistStatus with valueOf, which throws on
                // an unknown name; only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra(
                    "com.EvleVex.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set ringtone receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }



    // Asynchronous tasks

    /**
     * Sync task to sync track files with cache service.
     */
    @SuppressWarnings("rawtypes")
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); doInBackground then reads this activity's fields from a
         * worker thread.
         */
        Audio589061 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Compares each playlist item's cache entry with the files on disk and with the
            // service's playback state, and returns whether any entry changed so onPostExecute
            // knows whether to redraw.
            Playlist currentPlaylist = activity.playlist;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (currentPlaylist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return new Boolean(changed);
            }

            // Current policies
            boolean useCache = CachePrefs.isCacheEnabled();
            // Read once per run. With the cache disabled, fileExists stays false in every check,
            // so each entry marked downloaded loses that flag.
            boolean keepDownloads = CachePrefs.isAutoDownloadEnabled();

            final AudioService audioService = activity.audioService;
            if (audioService != null) {
                // There is a service so make sure the current track is
                // properly set for its state
                boolean isPlaylistPlaying =
                    activity.playlist.isSameAs(audioService.getPlaylist());

                // When this playlist is not the one playing, the empty item is the comparison
                // target, so no row is handled as the service's current item.
                AudioItem sourceAudioItem = isPlaylistPlaying ?
                    audioService.getCurrentItem() :
                    AudioItem.empty();
                // isCancelled is tested before each item, so the cancel call in onStop ends the
                // loop between items rather than midway.
                for (int i = 0, count = activity.playlist.size();
                         i < count && !isCancelled();
                         i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;
                    // Decides whether a PLAYING or STREAMING entry keeps that state and whether
                    // the service's state is copied onto this entry.
                    boolean isPotentiallyCurrentItem = AudioItem.areSame(audioItem, sourceAudioItem);

                    // If we have a cache entry, make sure it's valid.
                    if (activity .audioCacheService
                                 .containsItem(fromUri)) {
                        // getCacheItem is only called after containsItem has confirmed an entry
                        // for the same URI.
                        CacheItem cacheItem = activity.audioCacheService
                                               .getCacheItem(fromUri);

                        // A downloaded entry whose file is absent loses the flag. Example:
                        // downloaded true, useCache false: fileExists stays false,
                        // setItemDownloaded(uri, false) is called and changed becomes true.
                        if (cacheItem.downloaded) {
                            // If cache enabled, make sure file actually exists
                            boolean fileExists = false;
                            if (useCache &&
                                activity.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0) {
                                String cacheFileName = activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName);
                                File testFile = new File(cacheFileName);
                                fileExists = testFile.exists();
                            }

                            if (fileExists == false) {
                                activity.audioCacheService.setItemDownloaded(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state ==
                                   CacheItem.CacheState.DOWNLOADED) {
                            // If cache enabled, make sure file actually exists
                            boolean fileExists = false;
                            // A DOWNLOADED state without the flag is repaired: the flag is set
                            // when the file exists, otherwise the state drops to NONE; changed is
                            // true either way.
                            if (useCache &&
                                activity.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0) {
                                String cacheFileName = activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName);
                                File testFile = new File(cacheFileName);
                                fileExists = testFile.exists();
                            }

                            if (fileExists) {
                                activity.audioCacheService
                                  .setItemDownloaded(fromUri, true);
                            } else {
                                activity.audioCacheService
                                  .setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // QUEUED entries are handed to download only when auto-download is on and
                        // the item is cacheable and not a live stream.
                        if (keepDownloads &&
                            cacheState == CacheItem.CacheState.QUEUED) {
                            // Cache service will download if it can
                            if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                activity.audioCacheService
                                    .download(audioItem.uri);
                            }
                        } else if ((cacheState ==
                                   CacheItem.CacheState.PLAYING ||
                                   cacheState ==
                                   CacheItem.CacheState.STREAMING) &&
                                   (!isPlaylistPlaying ||
                                    !isPotentiallyCurrentItem)) {
                            // A PLAYING or STREAMING state left on an entry that is not the
                            // service's current item of this playlist is reset to STOPPED.
                            activity.audioCacheService.setItemStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // And now see if current item is the current item
                    if (isPlaylistPlaying && isPotentiallyCurrentItem) {
                        // The service's state is copied onto its current item: STREAMING or
                        // PLAYING while playing, depending on isStreaming, and PAUSED when paused;
                        // any other service state leaves the entry as it is.
                        if (audioService.isPlaying()) {
                            // See if it's streaming or playing a saved file
                            if (audioService.isStreaming()) {
                                activity.audioCacheService
                                    .setItemStatus(fromUri,
                                       CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService
                                    .setItemStatus(fromUri,
                                        CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            activity.audioCacheService
                                .setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // No audio service right now; check the cache state for each file
                for (int i = 0, count = activity.playlist.size();
                         i < count && !isCancelled();
                         i++) {
                    // Without a service only the file checks run; play states are left as they are
                    // because there is nothing to compare them with.
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;

                    if (activity .audioCacheService
                                 .containsItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService
                                               .getCacheItem(fromUri);
                        if (cacheItem.downloaded) {
                            // If cache enabled, make sure file actually exists
                            boolean fileExists = false;
                            if (useCache &&
                                activity.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0) {
                                String cacheFileName = activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName);
                                File testFile = new File(cacheFileName);
                                fileExists = testFile.exists();
                            }

                            if (fileExists) {
                                // The file is present, so this entry needs no change and the loop
                                // moves on.
                                continue;
                            }

                            activity.audioCacheService.setItemDownloaded(fromUri, false);
                            changed = true;
                        } else if (cacheItem.state ==
                                   CacheItem.CacheState.DOWNLOADED) {
                            // If cache enabled, make sure file actually exists
                            boolean fileExists = false;
                            if (useCache &&
                                activity.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0) {
                                String cacheFileName = activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName);
                                File testFile = new File(cacheFileName);
                                fileExists = testFile.exists();
                            }

                            if (fileExists) {
                                activity.audioCacheService
                                  .setItemDownloaded(fromUri, true);
                            } else {
                                activity.audioCacheService
                                    .setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxed because the task's raw AsyncTask type passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when something changed and the task
            // was not cancelled in the meantime.
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }



    // Listener support

    @Override
    public final void onItemClick(int position) {
        // Negative positions are dropped before they reach playTrack, which would pass them to
        // setCurrentIndex and adapter.getItem.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids name the action and the item id carries the row position, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share.
        if (playlist == null ||
            !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when hasPhoneService is true, which includes devices
        // that return no TelephonyManager.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        boolean processedAction = false;

        // The item id is the row position placed there by onCreateItemContextMenu; -1 skips every
        // action and falls through to super.
        position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // The write-settings check comes first and the storage permission check
                    // second. Without write access the action and position are parked until the
                    // settings screen returns to onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(REQUEST_CHANGE_RINGTONE,
                                                         position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CHANGE_RINGTONE,
                                                           position);
                        }
                    }
                    // processedAction is set even when the option is disabled, so the selection is
                    // consumed here and not passed to super.
                    processedAction = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(REQUEST_CHANGE_NOTIFICATION_SOUND,
                                                         position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CHANGE_NOTIFICATION_SOUND,
                                                           position);
                        }
                    }
                    processedAction = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(REQUEST_CHANGE_ALARM_SOUND,
                                                         position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CHANGE_ALARM_SOUND,
                                                           position);
                        }
                    }
                    processedAction = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // buildNowPlayingText wraps title, album, artist, year and a
                                // remote URI in the listening_to string.
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = AppConfig.getAppName(this, appNameId);
                                    nowPlayingText =
                                        getString(
                                            R.string.listening_to,
                                            appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    processedAction = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is parked in pendingTrackItem; onPrepareDialog for dialog 3
                            // reads it to start the metadata lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    processedAction = true;
                    break;

                case 11:
                    // Play offline
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). PendingIntents whose intents differ only in
                            // extras count as the same PendingIntent, so the play intent and the
                            // load intent would otherwise overwrite each other.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent carries the track index, player type 0, playlist id,
                            // the manager's action prefix, an optional title and a PendingIntent
                            // that loads Audio589061_playlist.json, all bundled into the autoplay
                            // PendingIntent.
                            Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);
                            playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio589061_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.EvleVex.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio589061_PlaylistManager.createLoadIntent(this,
                                                    "Audio589061_playlist.json");
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE stops whoever fires this PendingIntent from filling
                            // in or changing the wrapped intent.
                            PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (autoplayIntent != null) {
                                // With the cache service bound, the download is queued directly
                                // with the autoplay PendingIntent; otherwise the same request is
                                // sent to AudioCacheService as a started-service intent with
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri,
                                                               false,
                                                               true,
                                                               autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                    }
                    processedAction = true;
                    break;
                case 12:
                    // Cache track
                    if (playlist != null) {
                        // Same route as play offline but without auto-play: a direct download call
                        // when bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    processedAction = true;
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    processedAction = true;
                    break;
                // Groups 14 and 15 both start the chosen row.
                case 14:
                case 15:
                    // Play track
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    processedAction = true;
                    break;
                // Pausing is sent only when the row is the current track of the playlist the
                // service is playing; other rows do nothing.
                case 16:
                    // Pause track if the playlist and track are current
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                                audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                        startService(intent);
                    }
                    processedAction = true;
                    break;
                // Same guard as pause: only the service's current track of this playlist can be
                // stopped from its row.
                case 17:
                    // Stop track if the playlist and track are current
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                                audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                        startService(intent);
                    }
                    processedAction = true;
                    break;
                case 18:
                    // Rewind: reset the stored progress; if the track is current in the player, seek to 0 also
                    if (audioService != null) {
                        // updateList is set only when some progress was reset, and only then is
                        // the list redrawn.
                        boolean updateList = false;
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                // For the current track, the player goes back to position 0 before
                                // its stored progress is reset.
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                        playlist.getUri(position),
                                        0);
                                }
                                updateList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                    playlist.getUri(position),
                                    0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processedAction = true;
                    break;

                // Deletion uses the bound cache service when available, otherwise a DELETE intent
                // to AudioCacheService.
                case 19:
                    // Remove cached track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    processedAction = true;
                    break;
            }
        }

        if (processedAction) {
            return true;
        }

        // Group ids not handled above, and position -1, go to the superclass.
        return super.onContextItemSelected(item);
    }



    // Activity overrides

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means no swatch color, so the controls keep their background; themeType is still passed
     * to applyThemeColors, which uses any value other than -1 directly as the primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeType) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeType);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589061_activity_title);

        // Controls
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        // NO_ID as the inflated id leaves the inflated layout's own root id in place; if inflation
        // yields null the stub is hidden.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are wired to onClick here; onClick also handles R.id.stop, but no view with
        // that id gets this listener in onCreate.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // RecyclerView setup
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up while the id is still unset.
        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A pending item means an info lookup was in progress; gettingTrackInfo then selects
            // the reload age used below.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                                                               0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before any service connection, so the status line does not
            // flash back to an empty view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored before onCreateOptionsMenu runs, so a refresh in progress reappears once
            // the menu exists.
            progressRefreshing =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras give -1, which means no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load or create playlist
        autoPlayPending = false;
        // While the manager is already loading or expanding, the playlist arrives through its
        // broadcast; expandability is recomputed only on first creation, because otherwise it was
        // restored from the saved state.
        if (Audio589061_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                      R.array.Audio589061_track_types,
                                      R.array.Audio589061_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress again for an expand that outlived the previous instance.
            if (Audio589061_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable =
                Playlist.isExpandable(this,
                                  R.array.Audio589061_track_types,
                                  R.array.Audio589061_track_files);

            // A playlist that needs no expansion is built straight from the resource arrays, so no
            // manager round trip or broadcast is involved.
            if (!playlistExpandable) {
                // Use playlist that was hard coded in resources.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist gives its working playlist.
                expander.id = "Audio589061/playlist_11";
                Playlist.PlaylistExpander resourceExpander =
                    expander.fromResources(
                                         this,
                                         R.array.Audio589061_track_files,
                                         R.array.Audio589061_track_titles,
                                         R.array.Audio589061_track_descriptions,
                                         R.array.Audio589061_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // build() returns the playlist at once, so refreshPlaylistView can run here
                // without waiting for a broadcast.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            } else {
                // The max age passed to loadPlaylist is 0 while track info is shown or being
                // fetched, and 86400000 ms, one day, otherwise.
                needRefreshAction = true;
                // Load the saved playlist; reload it only when track info isn't being shown.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ?
                    0L :
                    86400000L);
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads if we have them
        AdHelper.loadContentAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get initial screen rotation
        Display display = ((WindowManager)getSystemService(
                            Context.WINDOW_SERVICE)).
                            getDefaultDisplay();
        // The display can be null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme colors to the player controls
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to player service
        if (!serviceBound && !bindRequested) {
            // BIND_AUTO_CREATE creates the service if needed; a bound intent is delivered to the
            // service's onBind, not to onStartCommand.
            bindRequested = true;
            Intent startPlayerIntent =
                new Intent("com.EvleVex.audio.action.START",
                           null,
                           this,
                           AudioService.class);
            startPlayerIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE",
                                     0);
            bindService(startPlayerIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            // The cache service is bound on every start when not bound, and onStop unbinds it, so
            // its connection callback and sync task run again after each restart.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager only delivers broadcasts sent inside this process, so these
        // receivers see only broadcasts from the app's own code.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                                                              filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                                                              filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.EvleVex.Audio589061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvleVex.Audio589061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvleVex.Audio589061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvleVex.Audio589061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvleVex.Audio589061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Covers load, failed load, save, expand and error broadcasts from the playlist
            // manager.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                                              filter);
            }
        }

        // Update UI
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes under the keys onCreate reads; the scroll offset is only written while the info
     * dialog is shown, so onCreate falls back to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // The pending item is written only when set, so a missing key restores as null and no
        // lookup is marked in progress.
        if (pendingTrackItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outBundle.putString("LastBad7Html", lastBadUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live ScrollView at save time, because
        // trackInfoScrollY is otherwise only changed by showTrackInfo.
        if (showingTrackInfo &&
            trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle",
                            trackInfoTitle);
        outBundle.putString("TrackInfoAlbum",
                            trackInfoAlbum);
        outBundle.putString("TrackInfoArtist",
                            trackInfoArtist);
        outBundle.putString("TrackInfoYear",
                            trackInfoYear);
        outBundle.putString("TrackInfoShoutcast",
                            trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription",
                            trackInfoDescription);

        // progressRefreshing is stored under the key StartProgressWhenActionReady and read back
        // under the same key in onCreate.
        outBundle.putBoolean("StartProgressWhenActionReady",
                             progressRefreshing);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retained-instance handover; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The visible list row, player state and current track are written to preferences on every
     * pause, so they are available when the list is shown again.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save current position
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the sync, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable &&
            !Audio589061_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, because an
            // expand was already asked to save when it finishes.
            savePlaylist();
        }

        // Stop cache sync task
        if (cacheSyncTask != null) {
            // Cancels with interruption so doInBackground stops at the next isCancelled check; a
            // new task is created on the next cache connection.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are looked up again after the views may have changed.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears progressRefreshing; an expand still running is
        // shown again by onCreate's isExpanding check if the activity is recreated.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a metadata lookup that is still running so it does not report to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // The service reference is only cleared here, not in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shared from the toolbar, the share item is forced to show as an action with the
        // share icon; otherwise it is removed.
        if (shareInToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh applies; a progress request made before
        // this point is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences, each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String nowPlayingText;
        boolean processedAction = false;

        // The refresh item saves the list position before expanding, so the list can scroll back
        // to it when the new playlist is shown.
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processedAction = true;
                break;

            // Stop is sent to the service whatever playlist it is playing.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                processedAction = true;
                break;

            // processedAction stays false for both shuffle entries, so these selections also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    null);
                processedAction = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    null);
                processedAction = false;
                break;

            // The repeat entries act only when a playlist exists; without one they fall through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                    processedAction = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                    processedAction = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    processedAction = true;
                }
                break;

            // This entry only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG)
                     .show();
                processedAction = true;
                break;

            case R.id.share:
                nowPlayingText = "";
                // Text from the service comes first, skipping empty and no_track text; for a
                // remote item its URI is appended after a space. Example: text "Song" and remote
                // URI U give listening_to("Song") followed by " U".
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null &&
                           text.length() > 0 &&
                           !text.equals(getString(R.string.no_track)) ) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null &&
                        item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is used, formatted by
                    // buildNowPlayingText.
                    if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(item2);
                    }
                }
                // An empty result falls back to listening_to with the app name.
                if (nowPlayingText.length() == 0) {
                    String appName = AppConfig.getAppName(this, appNameId);
                    nowPlayingText =
                        getString(R.string.listening_to,
                                  appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                processedAction = true;
                break;
        }

        if (processedAction) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched; other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // trackInfoView is inflated with each creation, and onPrepareDialog and
            // onSaveInstanceState look up the dialog's child views through it.
            case 2:
                trackInfoView = LayoutInflater.from(this)
                                              .inflate(R.layout.audio_track_info,
                                                       null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
                    R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            // Indeterminate because the metadata tasks report no progress.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                dialog = progressDialog;
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) creates and prepares a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 the fields are copied into the views; for dialog 3 the metadata lookup starts
     * from here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is true; showTrackInfo sets it before calling
                // showDialog(2).
                if (showingTrackInfo &&
                    trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, artist here and album, year, stream info and
                    // description below, shows its heading, line and text when the value is
                    // non-empty and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Scrolling is posted because the saved offset can only be applied
                            // once the description has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Must set scroll position after view has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // The pending item is read once; the branches below set it again or clear it.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // For a live stream, info is fetched again only when hasChanged is true;
                    // otherwise the dialog opens at once with an empty TrackInfo2.
                    if (audioItem.source.isLiveStream()) {
                        if (hasChanged(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            // Stored in metadataTask so cancelling dialog 3 or destroying the
                            // activity cancels the fetch.
                            RemoteInfoTask streamTask = new RemoteInfoTask(
                                new Audio589061$16(this, audioItem));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // Use cached info
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        // Returning here ends prepare before the stored-file branches below.
                        return;
                    }

                    // Assets and other sources share one listener built for this item.
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new Audio589061$17(this, audioItem);
                    // Asset paths are prefixed with the playlist folder when one is set. Example:
                    // folder "audio" and uri "a.mp3" give "audio/a.mp3"; without a folder the uri
                    // is used as is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ?
                                audioFolder + "/" + fileName :
                                fileName;

                            // openFd throws IOException when the asset cannot be opened this way,
                            // which leads to the catch below.
                            AssetFileDescriptor assetFileDescriptor =
                                getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog is still shown, with
                            // an empty result. Posting it lets this prepare call return before
                            // the posted runnable removes dialog 3.
                            e.printStackTrace();
                            // Task and item are cleared before the posted runnable runs, so a
                            // cancel of dialog 3 finds no task to cancel.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio589061$18(this, audioItem));
                            }
                            return;
                        }
                    }

                    // Items that are neither live streams nor assets are read by StreamInfoTask
                    // from their URI.
                    StreamInfoTask remoteTask = new StreamInfoTask(listener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // With no pending item nothing is fetched and a runnable is posted to the handler
                // instead.
                if (handler != null) {
                    handler.post(new Audio589061$19(this));
                }
                break;
            }
        }
    }

    /**
     * Only the return from the write-settings screen is handled here; other codes go straight to
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SETTINGS_FOR_RINGTONE:
                // If write access is now granted, the parked action continues with the storage
                // permission check, using the parked row position; if it is still refused, both
                // parked values are cleared.
                if (canWriteSettings()) {
                    if (pendingPermissionAction != -1 &&
                        pendingRingtoneType != -1) {
                        checkStoragePermissionAndSet(
                            pendingPermissionAction,
                            pendingRingtoneType);
                    }
                } else {
                    pendingPermissionAction = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The row position comes from pendingRingtoneType, parked by checkStoragePermissionAndSet
     * before it asked; a denied or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHANGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Set the ringtone now.
                    setAsRingtone(pendingRingtoneType,
                                  RINGTONE_TYPE_RINGTONE);
                }
                break;

            case REQUEST_CHANGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Set the notification sound now.
                    setAsRingtone(pendingRingtoneType,
                                  RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CHANGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Set the alarm sound now.
                    setAsRingtone(pendingRingtoneType,
                                  RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset request fields regardless of code
        pendingPermissionAction = -1;
        // Both parked values are reset after every result, granted or not, so a later request
        // cannot reuse them.
        pendingRingtoneType = -1;
    }

    /**
     * Restarting an expandable playlist refreshes ads and then either re-expands or reloads it,
     * depending on the manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio589061_PlaylistManager.getStatus(this);

            // An EXPANDED status is expanded again, while a SAVED one is reloaded with the one-day
            // age limit; any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist if too old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play hands the activity's playlist to the service and plays its current index,
                // or index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start new track
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    int position = (playlist != null) ?
                        playlist.getCurrentIndex() :
                        0;
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX",
                                               position);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE",
                                               0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Pause is sent whatever playlist the service holds.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this list it moves to the previous track; otherwise only the
            // local current index moves and the list is redrawn to highlight the new row.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Force view to refresh with new row highlighted
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                }
                break;

            // Mirrors previous: the service advances when it plays this list, otherwise the local
            // list advances with reason MANUAL.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Force view to refresh with new row highlighted
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggle from whatever it currently is
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // It's off so turn it on
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                        message);
                } else {
                    // It's on so turn it off
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        message);
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Toggle from whatever it currently is
                switch (repeatMode) {
                    case OFF:
                        // It's off so repeat single item
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                          message);
                        break;

                    case ONE_TRACK:
                        // It's repeating one item so switch to all items
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                          message);
                        break;

                    case ALL_TRACKS:
                        // It's repeating all items so turn off repeat
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                          message);
                        break;

                    default:
                        break;
                }
                break;
        }
    }



    // Private methods

    private static String getEventName() {
        // Yields "audio_event".
        String eventName = "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * -1 resolves the primary color from the toolbar theme; if that theme attribute resolves to 0,
     * primaryColor keeps its previous value. Any other argument is used directly as the primary
     * color.
     */
    private void applyThemeColors(int themeType) {
        // Without an explicit color, take the primary color from the toolbar theme.
        if (themeType == -1) {
            int themeResId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeType =
                    ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this,
                            themeResId));
                primaryColor = themeType;
            }
        } else {
            primaryColor = themeType;
        }

        // The secondary color defaults to the primary and is derived from the toolbar theme when
        // that theme resolves.
        secondaryColor = primaryColor;
        int toolbarTheme =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor =
                ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this,
                        toolbarTheme),
                        primaryColor);
        }

        // Player controls
        int color = primaryColor;
        // Play, pause, previous, next, title and both time labels take the primary color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(color);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(color);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary color when their mode is active.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.EvleVex.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * The stored preference wins; the playlist, service and SEQUENTIAL fallbacks apply only when
     * loadShuffleMode returns null, which happens only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A missing key yields OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                "REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * The same order as getShuffleMode: preference first, then the playlist, the service, and
     * finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the activity's own preferences, written by saveListPosition; a missing entry scrolls
     * to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        int position = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, and is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }

        // playerState and currentTrack are stored only when a playlist exists.
        ed.putInt("listIndex", position);
        if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
        }
        ed.commit();
    }

    /**
     * False when either the service or the playlist is missing; otherwise it depends on isSameAs
     * between the two lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                    String message) {

        // Always update local playlist so changes appear right away
        if (playlist != null) {
            // The local list is shuffled first so the rows change at once, even with no service
            // bound.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the playlist
                playlist.shuffle();
            }
        }

        // See if we have a playlist running in a service
        Playlist servicePlaylist = (audioService != null) ?
            audioService.getPlaylist() :
            null;
        // Change service's playlist if current
        if (servicePlaylist != null) {
            // The service list is reshuffled only when its order differs from the freshly shuffled
            // local list, which leaves a matching order untouched.
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // See if we have to re-shuffle the playlist
                if (playlist == null ||
                    !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the preference are updated even when neither list exists.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE",
                                mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the indicator with the primary color; any other mode resets the icon and keeps
     * the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = secondaryColor;

            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the local list, the indicator and the preference, in that order, then
     * shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                                  String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE",
                                mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. Active
     * modes end tinted with the primary color and OFF with the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = secondaryColor;

            switch (repeat) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                                                         R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load Audio589061_playlist.json; the result arrives as a LOADED or
     * NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expirationTimeMs) {
        final Intent loadIntent =
            new Intent(
                "com.EvleVex.Audio589061.PlaylistManager.action.LOAD",
                null,
                this,
                Audio589061_PlaylistManager.class);
        loadIntent.putExtra(
            "com.EvleVex.PlaylistManager.extra.FILENAME",
            "Audio589061_playlist.json");
        loadIntent.putExtra(
            "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expirationTimeMs);
        startService(loadIntent);
    }

    /**
     * Builds a working playlist with the same id as the resource playlist and the current modes,
     * then asks the manager to expand the resource arrays into it and save the result.
     */
    private void expandPlaylist() {
        final Intent intent =
            new Intent(
                    "com.EvleVex.Audio589061.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Audio589061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio589061" +
            "/" +
            "playlist_11";

        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist workingPlaylist = expander.build();

        // The working playlist is registered with the manager before the intent is sent, because
        // the intent carries only resource ids and the file name.
        Audio589061_PlaylistManager.setCurrentPlaylist(workingPlaylist);
        intent.putExtra(
            "com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio589061_track_files);
        intent.putExtra(
            "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio589061_track_titles);
        intent.putExtra(
            "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio589061_track_descriptions);
        intent.putExtra(
            "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio589061_track_types);
        intent.putExtra(
            "com.EvleVex.PlaylistManager.extra.FILENAME",
            "Audio589061_playlist.json");
        intent.putExtra(
            "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        // Progress stays up until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
     * position, starts a cache sync when the cache service is bound, and then checks for pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Refresh playlist list
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as context and as its two listeners.
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio589061));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved list position
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }

        // Check for auto-play
        if (audioService != null) {
            if (playlist != null) {
                boolean isPlaylistPlaying = false;
                // The same start rule as the service connection: play only when the service is
                // stopped, or paused on another list; the requested index is cleared either way.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist != null && playlist.isSameAs(servicePlaylist)) {
                        isPlaylistPlaying = true;
                    }
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(
                            autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist != null && playlist.isSameAs(servicePlaylist)) {
                        isPlaylistPlaying = true;
                    }
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(0);
                    }
                } else {
                    // Without any auto-play request there is nothing more to do.
                    return;
                }
                // Reached after either auto-play branch, so the pending flag is cleared once it
                // has been checked.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Checks run in this order: storage mounted, a valid row, not a live stream, and telephony for
     * the ringtone type only. SetRingtoneService then receives the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int position,
                                  int ringtoneType) {
        // The toast names the type through getRingtoneTypeName, which throws for a type outside
        // the three constants.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                 .show();
            return;
        }

        // An invalid index gives null and the could-not-get-item toast instead of an exception.
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ?
                playlist.getItem(position) :
                null;
            if (item != null) {
                // Validate we can use this as a ringtone
                if (item.source.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(
                                       R.string.unable_to_set_live_stream,
                                       getRingtoneTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG)
                         .show();
                    return;
                }

                // Only allow setting a ringtone if we have a phone service
                if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Results come back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                    "com.EvleVex.SetRingtoneService.AUDIO_ITEM",
                    item);
                intent.putExtra(
                    "com.EvleVex.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                intent.putExtra(
                    "com.EvleVex.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Called with lookup results; it clears the task state at once and posts the dialog switch to
     * the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 results) {
        metadataTask = null;
        pendingTrackItem = null;

        // The posted runnable closes progress dialog 3 before opening info dialog 2.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null or the shared empty TrackInfo2, compared by reference, shows only the
                    // item's title and empty stream info.
                    if (results == null || results == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (results.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine +
                                              newLine +
                                              results.getSongTitle();
                        }
                        // A status of 0 selects the offline label and anything else the online
                        // label, followed by listener counts and bitrate on separate lines.
                        trackInfoShoutcast =
                            getString((results.status == 0) ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) +
                            newLine +
                            getString(
                                R.string.metadata_current_listeners,
                                results.currentListeners,
                                results.uniqueListeners) +
                            newLine +
                            getString(
                                R.string.metadata_peak_listeners,
                                results.peakListeners) +
                            newLine +
                            getString(
                                R.string.metadata_max_listeners,
                                results.maxListeners) +
                            newLine +
                            getString(
                                R.string.metadata_bitrate,
                                results.bitrate);
                    }

                    // Artist, album and year are cleared, so their sections are hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadUrl. Example: lastBadUrl null and uri U
     * gives true; uri equal to lastBadUrl or a null uri gives false.
     */
    private boolean hasChanged(String uri) {
        return (uri != null && !uri.equals(lastBadUrl));
    }

    /**
     * Used by the progress loop, the seek listener and position broadcasts; updatePlayerUi calls
     * TimeFormat.format directly.
     */
    private static String parseTimeLabel(int msecs) {
        return TimeFormat.format(msecs);
    }

    /**
     * The playlist is handed to the manager before the intent starts, because the intent only
     * names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                            "com.EvleVex.Audio589061.PlaylistManager.action.SAVE",
                            null,
                            this,
                            Audio589061_PlaylistManager.class);
        intent.putExtra(
            "com.EvleVex.PlaylistManager.extra.FILENAME",
            "Audio589061_playlist.json");
        Audio589061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps the three ringtone types to display names for toasts.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            // Any other type is rejected with an exception.
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " +
                    String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the title view cannot be found, so comparisons with no_track
     * stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is cached on first lookup; blinkHelper and showProgressText use the same field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Refreshes the whole player section from the service, or resets it to the no-track state when
     * this activity's playlist is not the one playing.
     */
    private void updatePlayerUi() {
        // Looked up on every call, because onStop sets the field to null; a layout without a seek
        // bar ends the update here.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Only when the service plays this activity's playlist does the seek bar follow the
        // service; otherwise the branch after it resets everything.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing meaningful is shown yet, so a newer
                // status or error text is kept.
                if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Seek bar units are the service's milliseconds, since the maximum was just set
                // from getDuration. Example: position 65000 sets progress 65000 and a label
                // formatted from 65000 ms.
                int position = audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ?
                    TimeFormat.format(duration) :
                    "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener seeks only for user drags and only while this list is playing; the
            // label is updated for any user drag while a service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(parseTimeLabel(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Not playing this list: the seek bar is disabled and the title, times and buttons show
        // the no-track state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        showProgressText();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes a newly loaded list to the service while keeping the current track selected; the
     * service list is left alone when it is neither this activity's list nor the same as the new
     * one.
     */
    private void replacePlaylist(final Playlist playlist) {
        // If there is currently a playlist in progress then check to see if
        // there was a shared source track and if so, adjust that in the new
        // playlist so playback can start with it.
        if (audioService != null && playlist != null) {
            // In both receiver callers the playlist field already refers to the new list, so
            // this.playlist and the parameter are the same object here.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // When the service list matches the activity's list, the index search is skipped
                // and only the player state and the handover follow.
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's current index is kept if it still points at the service's
                    // current item; otherwise the item is found in the new list, first by identity
                    // and then by URI. Example: the item moved from row 2 to row 5, so indexOf
                    // gives 5.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(
                                currentPlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = playlist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the adapter can show it on the current
                // row.
                playlist.playerState = audioService.getState();
            }

            // Reached when the service list was null, matched the activity's list, or was the same
            // as the new one; startPosition is then reset to 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the local current index first, then takes the item from the adapter; nothing is sent
     * without both an item and a service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so a row outside its range gives null, depending on the
        // adapter's getItem.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start new track
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.EvleVex.extra.TRACK_INDEX",
                            position);
            startService(intent);

            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this activity's playlist;
        // playback of another list shows the play button.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinking and leaves the time label visible; it does nothing while currentTimeView
     * has not been looked up yet.
     */
    private void showProgressText() {
        if (blinkHelper != null &&
            currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused, so a rapid series of mode changes replaces the shown text instead of
     * queuing separate toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Formats title plus optional album, artist and year and a remote URI, then wraps the result
     * in listening_to. Example: title "T", album "A", year "Y" gives "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlayingText = item.title;
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasYear = (item.year != null && item.year.length() > 0);

            // Album comes first, then artist, then year, each after a comma; only the fields
            // present are written inside the parentheses.
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText += " (";

                if (hasAlbum) {
                    nowPlayingText += item.album;
                    if (hasArtist) {
                        nowPlayingText += ", " +
                                          item.artist;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " +
                                          item.year;
                    }
                } else if (hasArtist) {
                    nowPlayingText += item.artist;
                    if (hasYear) {
                        nowPlayingText += ", " +
                                          item.year;
                    }
                } else if (hasYear) {
                    nowPlayingText += item.year;
                }

                nowPlayingText += ")";
            }
            // Remote items get their URI appended after a space.
            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else if (item != null &&
                   item.uri != null &&
                   item.uri.length() > 0) {
            // An item without a title uses its URI, and an item with neither gives an empty string
            // inside listening_to.
            nowPlayingText = item.uri;
        }

        return getString(
            R.string.listening_to,
            nowPlayingText);
    }

    private void showRefreshProgress() {
        // With no menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
        progressRefreshing = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Clears the remembered request too, so a later onCreateOptionsMenu does not show progress
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as no phone.
        return (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;

        // Before Android M there was no runtime check for writing system settings, so access is
        // assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            // Can check settings so check now.
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Parks the action and row position, then asks for confirmation; yes opens the system
     * write-settings screen for this package with REQUEST_SETTINGS_FOR_RINGTONE, and no or cancel
     * clears both parked values.
     */
    private void requestWriteSettingsPermission(final int requestType,
                                                   final int position) {
        pendingPermissionAction = requestType;
        pendingRingtoneType = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                Uri.parse("package:com.EvleVex"));
                            startActivityForResult(
                                intent,
                                REQUEST_SETTINGS_FOR_RINGTONE);
                            break;

                        default:
                            pendingPermissionAction = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionAction = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState());
    }

    /**
     * With storage permission already granted the ringtone is set at once and the parked values
     * cleared; otherwise permission is requested, possibly after an explanation, and
     * onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermissionAndSet(final int requestType,
                                                  final int position) {
        pendingPermissionAction = requestType;
        pendingRingtoneType = position;

        // The parked values must be set before this check, because the permission callback reads
        // the row position from pendingRingtoneType.
        int res = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            // Set ringtone etc. now
            int ringtoneType = RINGTONE_TYPE_RINGTONE;

            switch (requestType) {
                case REQUEST_CHANGE_RINGTONE:
                    ringtoneType = RINGTONE_TYPE_RINGTONE;
                    setAsRingtone(position, ringtoneType);
                    break;

                case REQUEST_CHANGE_NOTIFICATION_SOUND:
                    ringtoneType = RINGTONE_TYPE_NOTIFICATION;
                    setAsRingtone(position, ringtoneType);
                    break;

                case REQUEST_CHANGE_ALARM_SOUND:
                    ringtoneType = RINGTONE_TYPE_ALARM;
                    setAsRingtone(position, ringtoneType);
                    break;
            }

            // Reset pending settings
            pendingPermissionAction = -1;
            pendingRingtoneType = -1;

            return;
        }

        // Need permission so request it
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why the permission is needed before requesting it again.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingPermissionAction, set at the
                                // top of this method, so onRequestPermissionsResult maps it to the
                                // right ringtone type.
                                ActivityCompat.requestPermissions(
                                    Audio589061.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionAction);
                                break;

                            default:
                                pendingPermissionAction = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingRingtoneType = -1;
                    }
                });
            // Returning here leaves the request to the confirmation dialog's yes button.
            return;
        }

        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
    }

    /**
     * The same listener serves both buttons, and callers tell yes from no by the which argument.
     */
    private void showConfirmDialog(String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }
}
