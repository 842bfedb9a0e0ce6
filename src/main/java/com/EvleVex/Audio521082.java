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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.EvleVex.AudioService.PlaybackState;
import com.EvleVex.Playlist.AdvanceReason;
import com.EvleVex.Playlist.PlaylistExpander;
import com.EvleVex.Playlist.PlaylistLoadMode;
import com.EvleVex.Playlist.RepeatMode;
import com.EvleVex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own control buttons, and the PlaylistAdapter rows
 * report taps and context menu requests back to it. So every user action ends up in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio521082 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Follows the state, position, now playing text and error broadcasts of the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Each broadcast is dropped unless the service is bound and its playlist isSameAs this
            // activity's playlist. Playback of some other playlist therefore never changes these
            // controls or the title.
            final boolean isPlaylistValid = isCurrentPlaylistValid();
            if (!isPlaylistValid) {
                return;
            }

            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws NullPointerException when the state extra is
                // missing and IllegalArgumentException when the name isn't a constant, so the
                // service must always send a valid state name.
                switch (PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The PAUSE button is shown while the stream is buffering
                    updatePlayPauseButtons(true);

                    // startTimeBlink stops the blinker and makes the current time visible again,
                    // so a time left hidden by a pause blink doesn't stay hidden while the stream
                    // buffers.
                    startTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    // Only the paused state starts the blinker. The blinker's runnable then flips
                    // currentTimeView's visibility on each tick until a later state calls
                    // startTimeBlink.
                    if (blinker != null) {
                        blinker.start();
                    }

                    break;

                case Playing:
                    // refreshPlaybackUi reloads the duration, position and title from the service
                    // and, because the service is now playing, schedules progressUpdater to keep
                    // the seek bar moving.
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);

                    startTimeBlink();

                    break;

                case Stopped:
                    // onStop sets seekBar to null, so a stop broadcast that comes before
                    // refreshPlaybackUi has run again must look the view up itself to reset the
                    // progress.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    startTimeBlink();

                    // statusText holds the last text given to setTrackTitle. The title is blanked
                    // on stop unless it already shows the no-track text, so the name of the
                    // stopped track doesn't stay on screen.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                default:
                    // No action to take
                    break;
                }

                // The adapter is notified after every state change so that each row's play, pause
                // and stream indicators follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar's maximum, which
                // refreshPlaybackUi sets from getDuration, and TimeFormat.format turns it into the
                // clock text.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no-track string. A real text is still replaced
                // by an empty title when the service is stopped and the title isn't already the
                // no-track string, so a late "playing" message doesn't reappear after stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Makes sure stale 'playing' messages don't persist
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EvleVex.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. TRACK_CHANGED matches neither branch
                // and causes no UI change, and an error without a message leaves the title as it
                // was.
                final String status = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");

                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on
     * the device and with the state of the player
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute(). doInBackground and onPostExecute read the playlist, the
         * services and the recycler view through this reference.
         */
        Audio521082 activity;

        @Override
        protected final Boolean doInBackground(final Void... unused) {
            // Becomes true as soon as any cache item is changed, and only then does onPostExecute
            // redraw the list.
            boolean refresh = false;

            // The task needs both the playlist and the cache service. It is started from
            // cacheConnection and from refreshList, so whichever of the two arrives last runs the
            // full sync.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // If the service is playing some other playlist, currentItem is
                    // AudioItem.empty(), so areSame never marks a row of this list as the playing
                    // one.
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();

                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the loop between items instead of leaving it to run through the whole list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem locItem = activity.playlist.getItem(i);
                        if (locItem == null) continue;

                        final String itemUri = locItem.uri;
                        final boolean itemMatches = AudioItem.areSame(locItem, currentItem);

                        if (activity.cacheService.containsItem(itemUri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                            // The cache keeps a downloaded flag apart from its state enum. With
                            // caching turned off, the flag is cleared even when the file still
                            // exists, because the condition needs both cacheEnabled and a file on
                            // the device.
                            if (cacheItem.downloaded) {
                                // If the file has been deleted, clear its downloaded flag
                                if (!(cacheEnabled && activity.isCachedFileOnDevice(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(itemUri, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If the file has been deleted, change the status to
                                // NONE. Otherwise, mark it as downloaded.
                                if (cacheEnabled && activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(itemUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }

                            // A queued item is started here only when auto download is on, and
                            // only if it is cacheable and not a live stream; otherwise it stays
                            // queued. An item still marked PLAYING or STREAMING that is no longer
                            // the service's current item of this playlist is set to STOPPED.
                            final CacheItem.CacheState dci = cacheItem.state;

                            if (autoDownload && dci == CacheItem.CacheState.QUEUED) {
                                // Start the downloads that are waiting in the queue
                                if (locItem.isCacheable() && !locItem.source.isLiveStream()) {
                                    activity.cacheService.download(locItem.uri);
                                }
                            } else if ((dci == CacheItem.CacheState.PLAYING || dci == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !itemMatches)) {
                                // The item is no longer the one being played
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }

                        // Update the status of the playing track
                        if (isCurrentPlaylist && itemMatches) {
                            // The service's current item gets its live status on every run:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change otherwise. This also runs for items the cache does not hold.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the downloaded flags and DOWNLOADED states
                    // are checked against the files. No play status is set and no queued download
                    // is started.
                    final int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem locItem = activity.playlist.getItem(i);
                        if (locItem == null) continue;

                        final String itemUri = locItem.uri;

                        if (activity.cacheService.containsItem(itemUri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                            // A downloaded item whose file is still present continues without
                            // setting refresh. Only a missing file, or caching turned off, clears
                            // the flag and asks for a redraw.
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(itemUri, false);
                            } else {
                                // An item that isn't flagged is looked at only if its state says
                                // DOWNLOADED. The flag is set when the file exists; otherwise the
                                // state falls back to NONE.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(itemUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            }

            // The result goes to onPostExecute on the main thread, where the adapter may be
            // touched.
            return refresh;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean refresh) {
            // A cancelled task makes no UI change. A finished task redraws only when it changed at
            // least one item.
            if (!isCancelled()) {
                if (refresh && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager service's results. A loaded or expanded playlist replaces the
     * current one, a failed load falls back to expanding, and an expand error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // servicePlaylistValid is computed before the playlist field is replaced. It is
                // false when no service is bound or when the service holds a playlist that differs
                // from the old one, and true when the service has no playlist at all.
                boolean servicePlaylistValid = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    servicePlaylistValid = false;
                }
                // getRepeatMode and getShuffleMode read the saved preferences first, so the user's
                // stored choices overwrite whatever modes were in the loaded playlist file.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is handed over through a static on the manager class, not
                // through the broadcast intent, so nothing is read if the manager has not set one.
                final Playlist pl = Audio521082_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service on the track it was playing when the
                    // playlist is rebuilt. refreshList then installs the new list in the adapter
                    // and may start auto-play.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the playlist, with the current modes applied, back to the JSON file
                    // through the manager's SAVE action.
                    savePlaylist();

                    // This hands the playlist to the service again only when the service was bound
                    // and was not holding another playlist before the load.
                    if (servicePlaylistValid) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // When the service is paused on this playlist, the time starts blinking right
                    // away, as it does for a Paused broadcast.
                    if (audioService != null && isCurrentPlaylistValid() && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                // expandPlaylist also shows the refresh spinner until PLAYLIST_EXPANDED or an
                // expand error arrives.
                expandPlaylist();
            } else if ("com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for the save, which the manager does itself
                // because expandPlaylist asks for SAVE_AFTER_EXPANDING. The spinner is stopped
                // even when no playlist was handed over.
                boolean servicePlaylistValid = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    servicePlaylistValid = false;
                }
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist pl = Audio521082_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistValid) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (!"com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EvleVex.Audio521082.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, and PLAYLIST_SAVED is ignored. The
                // status extra must name a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for any other string.
                final String statusValue = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    // Only ERROR_EXPANDING changes the UI. Any other error status leaves the
                    // spinner in its current state.
                    case ERROR_EXPANDING:
                        // Update UI
                        stopRefreshSpinner();

                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Changing a value would
     * lose that state across one recreation of the activity.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    // Context menu groups
    private static final int AUDIO_SET_RINGTONE_MENU = 1;
    /**
     * These values are menu group ids, and the item id of each entry holds the playlist row, so
     * onContextItemSelected tells the action from the group alone. onCreateItemContextMenu adds
     * only the info, ringtone, notification, alarm and share groups.
     */
    private static final int AUDIO_SET_NOTIFICATION_MENU = 2;
    private static final int AUDIO_SET_ALARM_MENU = 3;
    private static final int AUDIO_SHARE_MENU = 4;
    private static final int AUDIO_INFO_MENU = 6;
    private static final int AUDIO_DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int AUDIO_DOWNLOAD_MENU = 12;
    private static final int AUDIO_CANCEL_MENU = 13;
    private static final int AUDIO_PLAY_MENU = 14;
    private static final int AUDIO_ROW_CLICK = 15;
    private static final int AUDIO_PAUSE_MENU = 16;
    private static final int AUDIO_STOP_MENU = 17;
    private static final int AUDIO_RESET_MENU = 18;
    private static final int AUDIO_DELETE_MENU = 19;

    // Permission request codes
    private static final int PERMISSION_WRITE_FILE_RINGTONE = 1;
    /**
     * The three file codes are both runtime permission request codes and the selector for the
     * sound type in saveAudioWithPermission and onRequestPermissionsResult.
     * PERMISSION_WRITE_SETTINGS is the activity result code for the system write-settings screen
     * and is handled in onActivityResult.
     */
    private static final int PERMISSION_WRITE_FILE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_FILE_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog. The progress
     * dialog shows while track info is fetched, and the info dialog shows the result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by all instances of this activity. isParentReachable calls
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType         playerType = PlayerType.STREAM;
    private Playlist           playlist;
    /**
     * The last text passed to setTrackTitle. It is compared against the no-track string to decide
     * whether the title may be replaced, and it is saved in the bundle so a recreated activity
     * shows the same title.
     */
    private String             statusText;
    private SeekBar            seekBar;
    private TextView           currentTimeView;
    private TextView           totalTimeView;
    private TextView           titleView;
    private ImageButton        playButton;
    private ImageButton        pauseButton;
    /**
     * Text of the track info dialog, filled by populateTrackInfo, read by onPrepareDialog and
     * saved in the bundle. trackInfoScrollY is the dialog's scroll offset in pixels.
     */
    int                        trackInfoScrollY;
    String                     trackInfoTitle;
    String                     trackInfoAlbum;
    String                     trackInfoArtist;
    String                     trackInfoYear;
    String                     trackInfoShoutcast;
    String                     trackInfoDescription;
    /**
     * -1 means not looked up yet. onCreate fills it from AppConfig, and the share fallback uses it
     * to get the app name.
     */
    int                        appNameId = -1;
    /**
     * Carry a ringtone, notification or alarm request across the asynchronous permission dialogs
     * and the settings screen. -1 means nothing is pending, and every outcome resets both to -1.
     */
    private int                pendingRequestCode = -1;
    private int                pendingTrackIndex = -1;
    private int                mToolbarColor;
    private View               trackInfoView;
    /**
     * A live stream whose uri equals this value skips the remote info fetch and shows empty info;
     * see differsFromLastBad. It is saved and restored with the instance state.
     */
    volatile String            lastBadUrl;
    /**
     * true between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean            retainingConfig;
    private CacheSession cacheSession;
    /**
     * Created once by showToast and reused.
     */
    private Toast              toast = null;
    /**
     * Starting tint values only. applyThemeColors replaces them in onCreate and when the toolbar
     * swatch is ready.
     */
    private int                primaryColor = -536870913;
    private int                accentColor = -536870913;

    /*
     * Binding to AudioCacheService, which caches audio files on the device
     */
    private boolean            cacheBound;
    /**
     * Set only in cacheConnection.onServiceConnected. The download, cancel, delete and reset
     * actions check it for null and fall back to start-service intents or do nothing.
     */
    private AudioCacheService  cacheService;

    /*
     * Binding to AudioService, which plays back audio for all audio sources
     */
    private boolean            serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while an earlier bind is still waiting.
     * onStop clears it after unbinding, and playTrackAt sets it when it binds.
     */
    private boolean            bindRequested = false;
    private AudioService       audioService;

    private LocalBroadcastManager broadcastManager;
    /**
     * The latest cache sync task. onStop cancels it, and each new sync replaces the reference.
     */
    private CacheSyncTask      cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver    ringtoneReceiver;
    private PlaylistManagerReceiver    playlistReceiver;

    /*
     * These variables support viewing of track metadata
     */
    boolean      showingTrackInfo;
    /**
     * The running info fetch. Cancelling the progress dialog cancels it with interruption, and so
     * does onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info was asked for. It is saved in the bundle, so a recreated activity still
     * knows which item the progress dialog was fetching, and onCreate then loads the cached
     * playlist with a maximum age of 0.
     */
    AudioItem    pendingTrackInfoItem;

    /*
     * Switches for the context menu and options menu features
     */
    private boolean            ringtoneEnabled = true;
    private boolean            notificationEnabled = true;
    private boolean            alarmEnabled = true;
    private boolean            shareEnabled = true;
    private boolean            shareMenuEnabled = true;
    /**
     * The visibility the blinker applies on its next tick. It is flipped after each tick, so the
     * time alternates between shown and hidden.
     */
    private boolean            timeVisible = false;

    /**
     * Built when the activity is constructed on the main thread, so runnables posted from
     * showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Set on a fresh start that did not come from a notification. It is consumed by whichever of
     * onServiceConnected and refreshList first has both a playlist and a service, and it plays
     * track 0 if the service can start.
     */
    private boolean            autoPlayPending;
    /**
     * The row given in the starting intent's AutoPlayTrack extra, or -1. It takes priority over
     * autoPlayPending and is reset to -1 once used.
     */
    private int                autoPlayTrack = -1;

    /*
     * Fields for support for the Refresh controls
     */
    private boolean needRefresh;
    /**
     * Asks for the spinner before the refresh menu item exists. onCreateOptionsMenu starts the
     * spinner when it sees this flag.
     */
    private boolean progressRunning;
    /**
     * Whether the track resources describe a playlist that must be expanded through the manager.
     * It decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh item. It
     * holds the spinner as its action view.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef may give null, so every use below
            // checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // The controls are redrawn first against the current playlist field. The checks that
            // follow may then swap in the service's instance of the same playlist.
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistValid() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that isSameAs ours, the
                // activity and the adapter switch to the service's instance, so the current index
                // and state are shared. A different playlist is left alone, and an empty or
                // missing one is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts only if the service is stopped, or paused on another playlist.
                // Example: coming back while the service plays row 3 of this same list gives
                // canStart false, so playback continues and the flags are just cleared.
                final boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat indicators are redrawn here because the service now exists as
            // a fallback source for the modes when no preferences are available.
            final ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            final RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache store file is selected before mergeAndDelete is given the per-activity
            // file name. A sync task then runs so the rows show the cache state.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio521082_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio521082.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The session is dropped while the cacheService reference stays. onStop unbinds only
            // while cacheBound is true.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so the blink does nothing
            // until the time has been set once.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays and stops rescheduling itself when playback
     * stops. Broadcasts and refreshPlaybackUi cover the other states.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();

                    // An unknown position of -1 is passed to setProgress, which the progress bar
                    // clamps to its minimum, and the clock shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Run again every second while playing
                    if (audioService.isPlaying()) {
                        // The next poll is posted on the seek bar, so it runs on the UI thread.
                        seekBar.postDelayed(Audio521082.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(final int position) {
        // RecyclerView reports NO_POSITION as -1, which is ignored here.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses its action as the group and the row as the item id, and
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Rows outside the playlist get no menu. A null item still gets the sound and share
        // entries under a generic header, but no info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(AUDIO_INFO_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A device reporting PHONE_TYPE_NONE gets no ringtone entry. Notification, alarm and
            // share depend only on their switches.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(AUDIO_SET_RINGTONE_MENU, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(AUDIO_SET_NOTIFICATION_MENU, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(AUDIO_SET_ALARM_MENU, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(AUDIO_SHARE_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int background, final int spectrum) {
        // -1 means no swatch colour was found, so the control bar keeps its current background.
        if (background != -1) {
            mToolbarColor = background;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mToolbarColor);
            }
        }

        // spectrum -1 makes applyThemeColors fall back to the toolbar theme's primary colour.
        applyThemeColors(spectrum);
    }

    private void refreshList() {
        if (recyclerView == null) return;

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created on the first call. Later calls hand the new playlist to the
        // existing adapter, so the recycler view keeps its adapter.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521082));
        } else {
            final PlaylistAdapter pa = (PlaylistAdapter) adapter;
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // The scroll position stored by saveListState is restored every time the list is
        // refreshed.
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        boolean servicePlaylistValid;

        // Auto-play here needs the service to be connected already. Example: on a fresh start the
        // resource playlist is built in onCreate before binding finishes, so audioService is null,
        // the flags survive, and onServiceConnected plays row 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                servicePlaylistValid = playlist.isSameAs(audioService.getPlaylist());

                // The same start rule as in onServiceConnected: play only when the service is
                // stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistValid)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no pending request the method returns here. autoPlayPending is already
                // false, so there is nothing to clear.
                if (!autoPlayPending) {
                    return;
                }

                servicePlaylistValid = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistValid)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the track
     * that the service is on
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // No service or no new playlist means nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist matches, only the player state is copied. When it
                // differs and isn't even the same playlist, the method returns without replacing
                // it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept if its item is the service's current item.
                    // Otherwise the current item is searched for in the new list, first by item
                    // and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 4 and its item at 4 is its current item, so
                    // the new list gets index 4. If the item at 4 differed, the current item would
                    // be looked up in the new list instead.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service has a playlist, so the new playlist starts with the
                // service's real state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached unless the early return fired. The service always gets the new playlist and
            // starts the next track at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the repeat mode of the Audio player
     *
     * @param mode
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // getRepeatMode reads REPEAT_MODE before anything else, so after this write the
                // saved choice wins over the playlist's and the service's modes. commit writes
                // synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode of the Audio player
     *
     * @param mode
     */
    private void setShuffleMode(final ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders the local list. Switching to SEQUENTIAL just sets
            // the mode on it.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the local list, or
            // when there is no local list, so an order already shared with the local list is not
            // shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Read back by readSavedShuffleMode under the same key.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the message in a single reused toast
     *
     * @param message
     *            the message to show
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is made once with empty text and reused, so quick messages such as
                // shuffle and repeat changes replace each other instead of queuing.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. The cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(final String prompt, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Remembers the request and then offers the system screen where this package can be allowed to
     * change settings. The result comes back in onActivityResult under PERMISSION_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                    final int which) {
                Intent intent;

                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The package uri makes the settings screen open at this app's own entry.
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.EvleVex"));
                    startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Declining clears the pending request, so onActivityResult has nothing to
                    // resume.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;

                    break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * The request code picks the sound type, and since only one permission is asked for, only the
     * first grant result is checked. Pending state is cleared for every code, including codes
     * passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_WRITE_FILE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_WRITE_FILE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_WRITE_FILE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending fields are set first because the rationale dialog and the permission result
     * arrive later and read them. Once the permission is granted, the chosen sound is set at once.
     */
    private void saveAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the reason is explained first,
            // and the system request is made only after the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingRequestCode, which holds the same value as requestCode
                            // unless another request has replaced it in the meantime.
                            ActivityCompat.requestPermissions(Audio521082.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;

                            break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once and the pending state is
            // cleared. Unknown codes do nothing.
            switch (requestCode) {
            case PERMISSION_WRITE_FILE_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_FILE_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_FILE_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M (API 23) this permission is granted at install time, so the result is true
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * statusText is updated even when the title view can't be found, so later comparisons and the
     * saved state still see the new text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * With -1 the primary colour comes from the toolbar theme. If that theme attribute resolves to
     * 0, primaryColor keeps its previous value.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = color;
        }

        // The accent equals the primary colour unless the toolbar theme supplies a secondary
        // colour derived from it.
        accentColor = primaryColor;

        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView controlPlay = (ImageView) findViewById(R.id.play);
        if (controlPlay != null) {
            controlPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Gives the user-facing name used in error toasts. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        final int id;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, row valid, not a live
     * stream, then telephony for ringtones. The work itself is left to SetRingtoneService, which
     * reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                boolean isSourcePlaylistValid = false;

                isSourcePlaylistValid =  playlist.isValidIndex(position);

                item = (isSourcePlaylistValid ? playlist.getItem(position) : null);
                if (item != null) {
                    // Live streams can't be saved as a sound, so the toast names the requested
                    // type.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Example: a tablet with PHONE_TYPE_NONE gets here for a notification or
                        // alarm, but asking for a ringtone leads to the wifi message.
                        final Intent setRingtone = new Intent(this, SetRingtoneService.class);

                        setRingtone.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtone);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The local index is set first, so the adapter and a later refresh both see the chosen row.
     * The item comes from the adapter, which shows this same playlist.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Without a service or an item at the position, only the index changes and nothing plays.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
            startService(play);

            // Clearing titleView makes refreshPlaybackUi take its first-title branch, so the new
            // track's text replaces the old title.
            titleView = null;

            // A service reference without a live binding leads to a rebind with the play intent.
            // onServiceConnected then refreshes the controls, so refreshPlaybackUi is called here
            // only while bound.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when active is true and this
     * playlist is the service's.
     */
    private void updatePlayPauseButtons(final boolean active) {
        final boolean audioPlaying = (active && isCurrentPlaylistValid());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar, the times, the title and the play/pause buttons
     * from the audio service
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop sets seekBar to null and the receivers depend on
        // it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or with another playlist playing, the controls reset to a
            // disabled 0:00 state with the no-track title.
            if (audioService == null || !isCurrentPlaylistValid()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // The seek bar's maximum is the track duration, so positions from broadcasts and
                // the poller map straight onto it. Both getters use -1 for unknown.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title the user already sees is kept. Only a missing view, no text or the
                    // no-track text is replaced with the service's now-playing text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position;

                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormat.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The first poll is scheduled only while playing. The poller reschedules
                    // itself from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. fromUser keeps programmatic
                // setProgress calls from the poller and the broadcasts from seeking.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag on another playlist's controls changes only the clock text. The
                        // seek is sent only when this playlist is the service's.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistValid()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button state comes from the service, and updatePlayPauseButtons checks the
                // playlist again.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the icon and color of the shuffle indicator according to the supplied shuffle mode
     *
     * @param mode
     *        A shuffle mode
     */
    private void updateShuffleIndicator(final ShuffleMode mode) {
        // The indicator is optional in the layout. Without it nothing is redrawn.
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;
        int colorAccent;
        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorAccent = accentColor;
                break;
            // SHUFFLE keeps the current drawable and uses the primary tint, while SEQUENTIAL
            // resets the icon and uses the accent tint.
            case SHUFFLE:
                colorAccent = primaryColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleButton.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the icon and color of the repeat indicator according to the supplied repeat mode
     *
     * @param mode
     *        A repeat mode constant
     */
    private void updateRepeatIndicator(final RepeatMode mode) {
        // The repeat icon shows the repeat-one drawable only for ONE_TRACK. Modes that repeat
        // something get the primary tint and OFF gets the accent.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) return;
        int colorAccent;

        switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorAccent = accentColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorAccent = primaryColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorAccent = primaryColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatView.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns false for a null uri or one equal to lastBadUrl. When lastBadUrl is null, any
     * non-null uri counts as different.
     */
    private boolean differsFromLastBad(String html) {
        if (html == null || html.equals(lastBadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * The shared test for whether this screen controls the running playback. It is false when no
     * service is bound or no playlist exists, and otherwise it is playlist.isSameAs on the
     * service's playlist.
     */
    private boolean isCurrentPlaylistValid() {
        boolean valid = false;
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            valid = playlist.isSameAs(servicePlaylist);
        }
        return valid;
    }

    /**
     * Builds the path through cacheService.getFilePath. It returns false when the cache service is
     * unbound or the name is null or empty, which CacheSyncTask treats as a missing file.
     */
    private boolean isCachedFileOnDevice(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The bookkeeping is cleared at once and the dialog work is posted to handler, so it runs on
     * the UI thread whatever thread called this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The progress dialog is removed rather than dismissed, so the next PROGRESS_DIALOG
        // request creates and prepares a fresh one.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills only the trackInfo fields that onPrepareDialog reads. Artist, album and year are
     * always emptied, so those sections stay hidden.
     */
    private void populateTrackInfo(final AudioItem item, final TrackInfo2 info) {
        final String title;
        final String shoutcast;

        // The empty info is compared by reference, so only the instance returned by
        // TrackInfo2.empty() counts as no information.
        if (info != null && info != TrackInfo2.empty()) {
            final String newline = System.getProperty("line.separator");
            // Example: item title "Morning Show" and song "Tune" give "Morning Show", a blank
            // line, then "Tune", using the platform line separator.
            if (info.getSongTitle().length() > 0) {
                title = item.title + newline + newline + info.getSongTitle();
            } else {
                title = item.title;
            }

            StringBuilder shoutcastBuf = new StringBuilder();
            // Five lines of stream statistics: online or offline from a non-zero status, current
            // and unique listeners, peak, maximum and bitrate. They are joined by separators with
            // no trailing newline.
            shoutcastBuf.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
            shoutcastBuf.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline);
            shoutcastBuf.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline);
            shoutcastBuf.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline);
            shoutcastBuf.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = shoutcastBuf.toString();
        } else {
            title = item.title;
            shoutcast = "";
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        // These are blanked on every fill, so values restored from an earlier bundle can't show
        // for a different item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * If the refresh item exists, its action view is expanded now and progressRunning stays false.
     * Otherwise progressRunning asks onCreateOptionsMenu to start the spinner once the item
     * exists.
     */
    private void startRefreshSpinner() {
        boolean startProgressNow = true;

        if (refreshItem != null) {
            startProgressNow = false;
            MenuItemCompat.expandActionView(refreshItem);
        }

        progressRunning = startProgressNow;
    }

    /**
     * Collapses the spinner if the item exists and always cancels a pending start.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    /**
     * Ends any blinking and leaves the time visible. It is called for every state except Paused.
     */
    private void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Example: title "Song", album "A", artist "B", no year gives "Song (A, B)". A remote item
     * adds a space and its uri. With no title the uri alone is used, and the result goes into the
     * listening_to string.
     */
    private String buildTrackLabel(final AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", ";
                            trackTitle += trackArtist;
                        }
                        if (hasYear) {
                            trackTitle += ", ";
                            trackTitle += trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) {
                            trackTitle += ", ";
                            trackTitle += trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    listeningText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    listeningText = trackTitle;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Asks the manager to load the saved JSON, passing maxAgeMillis as its maximum age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache(final long maxAgeMillis) {
        final Intent plm = new Intent("com.EvleVex.Audio521082.PlaylistManager.action.LOAD", null, this, Audio521082_PlaylistManager.class);
        plm.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521082_playlist.json");

        plm.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(plm);
    }

    /**
     * Uses the application context, and the intent names the resource arrays the manager reads to
     * build the tracks. The answer arrives as PLAYLIST_EXPANDED or an ERROR carrying
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent plm = new Intent("com.EvleVex.Audio521082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521082_PlaylistManager.class);

        final PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio521082/playlist_1";
        expander.loadMode = PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The empty playlist from the expander, carrying this activity's id, modes and owner
        // class, is placed on the manager before the service starts.
        Audio521082_PlaylistManager.setCurrentPlaylist(expander.build());
        plm.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521082_track_files);
        plm.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521082_track_titles);
        plm.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521082_track_descriptions);
        plm.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521082_track_types);
        plm.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521082_playlist.json");
        plm.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plm);

        startRefreshSpinner();
    }

    /**
     * The manager's SAVE action works on its static current playlist, so that playlist is set to
     * this one before the intent is sent.
     */
    private void savePlaylist() {
        final Intent plm = new Intent("com.EvleVex.Audio521082.PlaylistManager.action.SAVE", null, this, Audio521082_PlaylistManager.class);
        plm.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521082_playlist.json");

        Audio521082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plm);
    }

    /**
     * The settings screen gives no usable result code, so canWriteSettings is checked again. On
     * success the storage permission step continues with the remembered row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The row comes from the item id that onCreateItemContextMenu stored. An id of -1 is not one
     * of those rows and goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int row = item.getItemId();
        if (row == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case AUDIO_PLAY_MENU:
            case AUDIO_ROW_CLICK: {
                playTrackAt(row);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Only cacheable items that are not live streams are downloaded, either through the
            // bound service or by a start intent with autoplay turned off.
            case AUDIO_DOWNLOAD_MENU: {
                if (playlist != null) {
                    final AudioItem filterItem = playlist.getItem(row);
                    if (filterItem != null && filterItem.isCacheable() && !filterItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(filterItem.uri);
                        } else {
                            final Intent get = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            get.putExtra("com.EvleVex.extra.FROM_URI", filterItem.uri);
                            get.putExtra("com.EvleVex.extra.AUTOPLAY", false);

                            startService(get);
                        }
                    }
                }
                break;
            }
            case AUDIO_CANCEL_MENU: {
                if (playlist != null && cacheService != null) {
                    final AudioItem filterItem = playlist.getItem(row);
                    if (filterItem != null) {
                        cacheService.cancelDownload(filterItem.uri);
                    }
                }
                break;
            }
            // A PLAY intent that can rebuild the playlist from its JSON file is wrapped in a
            // PendingIntent and handed to the cache service, which can fire it after the download
            // so playback starts from the cached file.
            case AUDIO_DOWNLOAD_AND_PLAY_MENU: {
                if (playlist != null) {
                    final AudioItem filterItem = playlist.getItem(row);
                    if (filterItem != null && filterItem.isCacheable() && !filterItem.source.isLiveStream()) {
                        // Combine two PendingIntents into a third to play after a
                        // download
                        final int autoplayPendingId = IdGenerator.next();
                        // The playlist is captured in a local so the id and the load intent refer
                        // to one playlist.
                        final Playlist locPlaylist = playlist;
                        final String filterTitle = filterItem.title;

                        // This intent will start the player service with the
                        // downloaded track
                        Intent play = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
                        // The row index is only meaningful inside the playlist named by
                        // PLAYLIST_ID, which the load intent restores.
                        play.putExtra("com.EvleVex.extra.TRACK_INDEX", row);
                        play.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                        if (locPlaylist != null) {
                            play.putExtra("com.EvleVex.extra.PLAYLIST_ID", locPlaylist.id);
                        }
                        play.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio521082_PlaylistManager.getPackagePrefix());
                        if (filterTitle != null && !filterTitle.isEmpty()) {
                            play.putExtra("com.EvleVex.extra.TITLE", filterTitle);
                        }

                        Intent plm = Audio521082_PlaylistManager.createLoadIntent(this, "Audio521082_playlist.json");
                        // Every pending intent gets its own request code from IdGenerator. Equal
                        // intents under one request code would map to one PendingIntent, and with
                        // FLAG_IMMUTABLE alone it would keep its old extras.
                        final PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), plm, PendingIntent.FLAG_IMMUTABLE);

                        play.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        // This will start the download
                        final PendingIntent autoplay = PendingIntent.getService(this, autoplayPendingId, play, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplay != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(filterItem.uri, false, true, autoplay);
                            } else {
                                final Intent get = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                get.putExtra("com.EvleVex.extra.FROM_URI", filterItem.uri);
                                get.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                get.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoplay);
                                startService(get);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Pause and stop act only on the row that is current in the service's copy of this
            // playlist. Other rows are ignored.
            case AUDIO_PAUSE_MENU: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(row)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            }
            case AUDIO_STOP_MENU: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(row)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }
            // On the playing row this seeks to 0 and clears the saved progress. On another row it
            // clears the progress only when the cache service is bound. The list is redrawn only
            // when something changed.
            case AUDIO_RESET_MENU: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(row), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(row), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // The bound service deletes directly. Without it, a DELETE start intent carries the
            // uri to the cache service.
            case AUDIO_DELETE_MENU: {
                if (playlist != null) {
                    final AudioItem filterItem = playlist.getItem(row);
                    if (filterItem != null) {
                        if (cacheService == null) {
                            final Intent delete = new Intent("com.EvleVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.EvleVex.extra.FROM_URI", filterItem.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteCached(filterItem.uri);
                        }
                    }
                }
                break;
            }
            // Only the item is recorded here. onPrepareDialog for PROGRESS_DIALOG starts the fetch
            // that matches the item's type.
            case AUDIO_INFO_MENU: {
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(row);
                    if (item2 != null) {
                        pendingTrackInfoItem = item2;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }
            // Shares plain text built by buildTrackLabel. An empty label falls back to the app
            // name, and a missing playlist or item shows a toast instead.
            case AUDIO_SHARE_MENU: {
                if (shareEnabled) {
                    Intent share = null;
                    String shareTitle = "";

                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(row);
                        if (shareItem != null) {
                            shareTitle = buildTrackLabel(shareItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            // The write-settings permission is asked first. The storage permission step, and then
            // setRingtone, follow through saveAudioWithPermission.
            case AUDIO_SET_RINGTONE_MENU: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(PERMISSION_WRITE_FILE_RINGTONE, row);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_FILE_RINGTONE, row);
                    }
                }
                break;
            }
            case AUDIO_SET_NOTIFICATION_MENU: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(PERMISSION_WRITE_FILE_NOTIFICATION, row);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_FILE_NOTIFICATION, row);
                    }
                }
                break;
            }
            case AUDIO_SET_ALARM_MENU: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(PERMISSION_WRITE_FILE_ALARM, row);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_FILE_ALARM, row);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner asked for before the
        // menu existed is started now that refreshItem is set.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * processed false hands the item to super. The repeat entries do this when there is no
     * playlist, and the shuffle entries always do it after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            // Example: the service has a track with now-playing text "Tune" and a remote current
            // item, which gives the listening_to text followed by a space and the item's uri. A
            // no-track text is not used.
            case R.id.share: {
                String shareTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle    = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        shareTitle += (shareTitle.length() > 0 ? " " : "") + currentItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current row is described. If there
                    // is none either, the app-name fallback below applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareTitle = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(share);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }
            default: {
                processed = false;
            }
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Each time the menu opens, the entries matching the current shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            final SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                final ShuffleMode mode = getShuffleMode();

                int resourceId = R.id.shuffle_mode_on;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    resourceId = R.id.shuffle_mode_off;
                }

                final MenuItem menuItem = shuffleMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            final SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                final RepeatMode mode = getRepeatMode();

                int resourceId = R.id.repeat_mode_off;
                switch (mode) {
                case ALL_TRACKS:
                    resourceId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    resourceId = R.id.repeat_mode_single;
                    break;
                case OFF:
                    break;
                default:
                    break;
                }

                final MenuItem menuItem = repeatMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position and the player state are written each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Every section is shown only when its text is non-empty. Its heading, divider and
            // text are hidden together, so the layout has no empty blocks.
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description
                            // height is known and trackInfoScrollY can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks the fetch by item type: remote stream info for live streams, asset info for
            // bundled files and stream info for everything else. The listeners end in
            // showTrackInfo, which closes this dialog.
            case PROGRESS_DIALOG: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A live stream whose uri equals lastBadUrl skips the network fetch and
                        // shows empty info at once.
                        if (differsFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            final RemoteInfoTask.ResultListener liveStreamListener = new Audio521082$16(this, item);
                            final RemoteInfoTask task = new RemoteInfoTask(liveStreamListener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final TrackInfoListener previewClusterListener = new Audio521082$17(this, item);

                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(previewClusterListener);
                            trackInfoTask = task;

                            try {
                                // Example: folder "audio" and uri "track1.mp3" open the asset
                                // "audio/track1.mp3". An empty folder uses the uri as it is.
                                String path = item.uri;
                                final String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio521082$18(this, item));
                                }
                            }
                        } else {
                            final StreamInfoTask task = new StreamInfoTask(previewClusterListener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // A progress dialog with no pending item, such as one brought back after
                    // recreation, is handled through a posted runnable instead of starting a
                    // fetch.
                    if (handler != null) {
                        handler.post(new Audio521082$19(this));
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // the sections and the scroll view. OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }
            case PROGRESS_DIALOG: {
                ProgressDialog d = new ProgressDialog(this);

                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // builds a new one. A cancel with no task running leaves the dialog registered.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Shuffle and repeat modes live in this named file, which is separate from the activity's own
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        final SharedPreferences preferences;

        preferences = getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);

        return preferences;
    }

    /**
     * Returns false only for PHONE_TYPE_NONE. When no TelephonyManager is available, the device is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * setRingtone needs the external storage state to be MEDIA_MOUNTED and otherwise shows the
     * no-storage toast.
     */
    private static boolean isExternalStorageMounted() {
        final boolean state = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return state;
    }

    /**
     * Lower-cases the prefix, which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (Audio521082.this.getString(R.string.Audio521082_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onClick(final View view) {
        if (view == null) return;

        switch (view.getId()) {
        case R.id.play: {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Play resumes at the playlist's current index, or at 0 when there is no playlist.
                // The service gets the playlist again first.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                play.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                startService(play);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        }
        case R.id.pause: {
            if (audioService != null) {
                final Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
            break;
        }
        case R.id.prev: {
            // Previous goes to the service only when it is playing this playlist. Otherwise only
            // the local current index moves and the rows are redrawn, and nothing plays.
            if (isCurrentPlaylistValid()) {
                final Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prev);
            } else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        // Next follows the same rule as previous and advances the local list with reason MANUAL.
        case R.id.next: {
            if (isCurrentPlaylistValid()) {
                final Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
        // Toggles between the two shuffle modes and reports the new one in a toast.
        case R.id.indicator_shuffle: {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        }
        // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
        // each.
        case R.id.indicator_repeat: {
            final RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * The saved preference is used whenever the preferences file is available, since
     * readSavedRepeatMode returns null only when getPrefs does. Only then do the playlist, the
     * service or OFF decide.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            mode = RepeatMode.OFF;

            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = readSavedShuffleMode();

        if (mode == null) {
            mode = ShuffleMode.SEQUENTIAL;

            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }

        return mode;
    }

    /**
     * With no saved value the default is OFF. A saved string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    private RepeatMode readSavedRepeatMode() {
        final SharedPreferences preferences;
        RepeatMode               mode = null;

        preferences = getPrefs();
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Same pattern as readSavedRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE
     * key.
     */
    private ShuffleMode readSavedShuffleMode() {
        final SharedPreferences preferences;
        ShuffleMode mode = null;

        preferences = getPrefs();
        if (preferences != null) {
            final String str = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode
                    .valueOf(str);
        }

        return mode;
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int savedPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible, NO_POSITION is
            // replaced by 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playlist's player state name and current index are saved along with the
                    // scroll row.
                    final Playlist pl = playlist;
                    if (pl != null) {
                        editor.putString("playerState", pl.playerState.name());
                        editor.putInt("currentTrack", pl.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Marks that the activity is being rebuilt for a configuration change. onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, the pending info item and the refresh flags, so onCreate can bring
     * both dialogs and the spinner back after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(EXTRA_LAST_BAD_HTML, lastBadUrl);
        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the last known value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saved under the key meaning the spinner should start once the action is ready, which is
        // how onCreateOptionsMenu treats progressRunning.
        savedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a preference changed elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action once. bindRequested blocks repeats until onStop unbinds.
        if (!serviceBound) {
            if (bindRequested == false) {
                bindRequested = true;

                Intent start = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);

                start.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            // Binds the cache service on each start where it isn't bound. Its connection runs the
            // first cache sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the LocalBroadcastManager created in onCreate. Each is
        // created only when its field is null, and onStop unregisters it and sets the field back
        // to null.
        if (audioServiceReceiver == null) {
            final IntentFilter recvFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");

            recvFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            recvFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            recvFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            recvFilter.addAction("com.EvleVex.broadcast.ERROR");
            recvFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, recvFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter setFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter plmFilter = new IntentFilter("com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_LOADED");

            plmFilter.addAction("com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.EvleVex.Audio521082.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plmFilter);
            }
        }

        // The service is usually not connected yet, so this first shows the reset no-track state,
        // and onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is busy loading or expanding.
        if (playlistExpandable &&
            !Audio521082_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, so it stops between
        // items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared after unbinding, so the next onStart binds again.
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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached in fields are dropped. The next use looks them up again through the lazy
        // lookups.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * The info task is cancelled and the service reference dropped before super, so no result can
     * reach this destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers every receiver with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521082_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            final View music = stub.inflate();
            if (music == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view must be in the layout, since it is used without a null check here and
        // in refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        /*
         * Restore the state of the activity
         */
        boolean gettingTrackInfo = false;
        // Restores the dialog texts, the pending info item, the title and the refresh flags
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);

            // A non-null item means a fetch was running. The playlist is then loaded with a
            // maximum age of 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        /*
         * Check our intent for an auto-play request
         */
        boolean fromNotification = false;
        // AutoPlayTrack picks a row to play as soon as the service and the playlist are ready.
        // fromNotification stops the automatic play of row 0.
        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Play the first track on a fresh start that did not come from a notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Get the list of tracks from the resources or from the saved playlist
        if (!Audio521082_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager, and the list fills in when
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. Other playlists are built from the
            // resource arrays here, synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521082_track_types, R.array.Audio521082_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // One day in milliseconds, equal to the 24 * 60 * 60 * 1000 used in onRestart.
                final long interval = 86400000L;

                // While the info dialog is showing or being fetched, the maximum age is 0 instead
                // of one day.
                loadPlaylistFromCache(showingTrackInfo || gettingTrackInfo ? 0 : interval);
            } else {
                final PlaylistExpander expander = new PlaylistExpander(this);

                expander.id = "Audio521082/playlist_1";
                final PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio521082_track_files, R.array.Audio521082_track_titles,
                        R.array.Audio521082_track_descriptions, R.array.Audio521082_track_types);
                resourceExpander.loadMode = PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // The resource playlist exists before the service connects, so refreshList fills
                // the list now and onServiceConnected does any auto-play.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Check whether the playlist is expandable
            if (savedInstanceState == null) {
                // While the manager is already loading, on a fresh start only the expandability
                // and the refresh item are decided, and the manager's broadcast delivers the
                // playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521082_track_types, R.array.Audio521082_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand that is already running gets its spinner back at once.
            if (Audio521082_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Set up ads
         */
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        /*
         * Save the current rotation
         */
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's colours until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. An EXPANDED status triggers a new
        // expand, and SAVED reloads the JSON if it is at most a day old.
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio521082_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same age limit onCreate passes.
                final long MILLIS_PER_DAY = (24 * 60 * 60 * 1000);

                loadPlaylistFromCache(MILLIS_PER_DAY);
            }
        }
    }

    /**
     * The content ad is loaded again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
