/*
 * Runs an audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView, and
 * drives a bound AudioService, mostly by starting that service with play, pause, stop, previous
 * and next action intents. State comes back through local broadcasts. The audio service reports
 * playback state, position, now-playing text and errors. Audio408157_PlaylistManager reports load,
 * expand and error results, and hands the playlist itself over through its static last-playlist
 * slot. A second bound service, AudioCacheService, keeps download records that CacheSyncTask
 * checks in the background against files on disk and the track being played. onStart binds the
 * services and registers the receivers, and onStop saves the playlist, cancels the sync, unbinds
 * and unregisters; shuffle and repeat choices live in shared preferences and are read back
 * whenever a mode is needed.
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
import android.content.res.Resources;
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
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, since refreshList passes it three times to PlaylistAdapter. Every user action therefore
 * ends in onClick, onItemClick, onCreateItemContextMenu, onContextItemSelected or the options-menu
 * handlers below.
 */
public class Audio408157 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the "material" key and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sReady = true;

    /**
     * Inner, not static, so it reads and updates the activity's views and service fields directly.
     * onStart registers an instance with the LocalBroadcastManager and onStop unregisters it, so
     * it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every action is dropped unless isPlayingCurrentPlaylist holds, meaning a service is
            // attached and its playlist isSameAs this screen's list. Reports about a playlist
            // started from another screen therefore never move this seek bar or change this title.
            if (isPlayingCurrentPlaylist()) {
                if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.EvleVex.extra.STATE");
                    intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                    // The state arrives as an enum constant name. valueOf throws
                    // IllegalArgumentException for a name that is no PlaybackState constant, and
                    // NullPointerException when the extra is missing. Only Preparing, Stopped,
                    // Playing and Paused change the controls; any other constant only causes the
                    // row redraw below.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is being prepared. Its title is read from the service, the
                        // pause button is shown, blinking from an earlier pause stops, and the
                        // position resets to 0:00 until POSITION_CHANGED broadcasts arrive.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so it may be unset here until
                            // updatePlayerUi runs; it is looked up again so the reset to zero
                            // still reaches the view.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // After a stop the title is blanked, except when it already holds the
                            // no-track text, which is kept. statusText mirrors the last value
                            // given to setTrackTitle, so this compares against what is on screen.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlayerUi reloads duration, position and title from the
                            // service. Because the service now reports playing, it also schedules
                            // progressUpdater to poll the position every second.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blink on the current
                            // time view. Each other handled state calls stopBlink, which stops the
                            // timer and makes the time visible again.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change. recyclerView is assigned in
                    // onCreate, which runs before onStart registers this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar's maximum is the service duration set in updatePlayerUi, so the
                    // position extra is in the same units. TimeFormat turns it into the time text,
                    // and a missing extra counts as 0.
                    if (seekBar != null) {
                        final int seekPosition =
                            intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                        intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                    // A non-empty text is shown, with one exception: while the service is stopped
                    // and the title holds something other than the no-track text, the title is
                    // blanked to match the Stopped branch. A null or empty text puts up the
                    // no-track string instead.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                    final String errorMessage =
                        intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                    // A null error message leaves the current title in place. Otherwise the
                    // message replaces it and stays until a later state or text broadcast
                    // overwrites it.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the results of Audio408157_PlaylistManager requests. The intents carry no playlist;
     * each success branch reads the manager's static getLastPlaylist() and adopts it. A null there
     * means the broadcast changes nothing, except that PLAYLIST_EXPANDED still stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needReset ends true only when a service is attached and either holds no playlist
                // or holds one that isSameAs the current field. Example: a service on playlist B
                // while this screen shows A gives false, so the service keeps B. A null
                // audioService also gives false.
                boolean needReset = true;
                if (audioService == null
                    || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(playlist)) {
                    needReset = false;
                }
                // The modes are read before playlist is replaced, because both getters fall back
                // to the current playlist. With preferences available the saved values come back,
                // so the user's last choice overrides whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist lastPlaylist = Audio408157_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist gives the new list to the service and, where the service
                    // list is the same playlist, carries over the index of the track being played.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves here; the expand request already carries
                    // SAVE_AFTER_EXPANDING. savePlaylist also puts the adopted list back into the
                    // manager's static slot.
                    savePlaylist();
                    // audioService cannot be null inside this branch, since needReset is false
                    // whenever it is. The service gets the adopted list again, starting at
                    // position 0.
                    if (needReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // updatePlayerUi never starts the blink, so the blinking time display is
                    // restored here when the service is paused on this same playlist.
                    updatePlayerUi();
                    if (audioService != null
                        && isPlayingCurrentPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded. expandPlaylist rebuilds the list from the
                // resource arrays and starts the refresh spinner, and its reply comes back as
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded branch, but without saving, without updatePlayerUi
                // and without the blink restart.
                boolean needReset = true;
                if (audioService == null
                    || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(playlist)) {
                    needReset = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist lastPlaylist = Audio408157_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is stopped whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EvleVex.Audio408157.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringStatus =
                    intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                // The status travels as a PlaylistStatus name, and valueOf throws on an unknown
                // one. Only ERROR_EXPANDING stops the spinner; other error kinds leave the UI as
                // it is.
                if (stringStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Named preferences file for REPEAT_MODE and PLAYLIST_MODE. The list position uses
     * getPreferences instead, a separate file private to this activity.
     */
    private static final String PREFS_NAME = "com.EvleVex.AudioActivity";
    /**
     * Cache file belonging to this screen. When the cache service connects, "audio_cache.dat" is
     * selected and then this name is passed to mergeAndDelete.
     */
    private static final String CACHE_FILE_NAME = "Audio408157_cache.dat";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and it
     * differs from the storage request codes 1 to 3.
     */
    static private final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is a progress dialog shown while
     * track info is fetched, and DIALOG_TRACK_INFO shows the result; onCreateDialog builds both
     * and onPrepareDialog fills them.
     */
    private static final int
        DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;

    private CacheSyncTask cacheSyncTask = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;

    /**
     * Keep a ringtone request alive across the rationale dialog, the permission prompt and the
     * write-settings screen. -1 means none is pending, and each deny, cancel and completion path
     * resets both to -1.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    /**
     * Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
     * checkStoragePermissionThenSet and onRequestPermissionsResult map them to RingtoneManager
     * types, and they match context-menu groups 1 to 3.
     */
    static private final int REQUEST_STORAGE_PERMISSION_1 = 1;
    static private final int REQUEST_STORAGE_PERMISSION_2 = 2;
    static private final int REQUEST_STORAGE_PERMISSION_3 = 3;

    /**
     * The list shown on screen. onCreate builds or requests it, and the playlist-manager receiver
     * replaces it. onServiceConnected swaps in the service's own instance when both are the same
     * playlist; after that, index and order changes on one show in the other.
     */
    private Playlist playlist;

    /**
     * -1 until onCreate resolves the app name resource id; the share paths use it for their
     * fallback text.
     */
    int appNameId = -1;
    private int toolbarSwatchColor;

    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private Toast toast = null;
    private TextView currentTimeView, totalTimeView;

    /**
     * Tints for the controls until applyColorTheme, called at the end of onCreate, replaces both
     * with theme colors. secondaryColor also tints the shuffle and repeat indicators when their
     * mode is off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * bindPending keeps onStart from binding the audio service again while a bind is under way.
     * Only onStop resets it, and only when serviceBound is true.
     */
    private boolean serviceBound = false, cacheServiceBound = false, bindPending = false;

    /**
     * Private switches, all true here. They decide which entries onCreateItemContextMenu adds,
     * whether onContextItemSelected acts on them, and whether the share item stays in the options
     * menu.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true,
        alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run there. The
     * track-info paths use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    private PlayerType streamType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;

    private MenuItem refreshMenuItem;

    /**
     * progressPending records a spinner request made before refreshMenuItem exists, and
     * onCreateOptionsMenu honors it later. needRefresh decides whether the refresh item stays in
     * the menu at all.
     */
    private boolean progressPending, needRefresh;
    /**
     * Set when the playlist's resource arrays call for the manager to load or expand it, rather
     * than building it straight from resources. onRestart and onStop only talk to the manager when
     * it is set.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0. onServiceConnected and refreshList consume it and clear it
     * even when playback does not start.
     */
    private boolean pendingAutoPlay;
    /**
     * Phase of the paused blink: each timer tick applies it to the current time view and then
     * flips it.
     */
    private boolean timeVisibleToggle = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. The first of
     * onServiceConnected and refreshList to see both a playlist and a service uses it and resets
     * it to -1, even when playback could not start.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;

    /**
     * True while the track info dialog is shown; it is saved across recreation and read back in
     * onCreate.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * showTrackInfo fills these, onSaveInstanceState saves them and onPrepareDialog draws them.
     * showTrackInfo always sets artist, album and year to empty, which hides those sections.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose track info is being fetched. The track info menu entry sets it and
     * onPrepareDialog reads it; showTrackInfo, a cancel or a failed asset open clears it.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;

    /**
     * A live item whose uri equals this value skips the remote lookup and shows empty info at
     * once. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;

    /**
     * Vertical scroll of the track info text, restored after the dialog is drawn; each newly
     * fetched result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Copy of the last text passed to setTrackTitle, kept even when the view is missing, so checks
     * against the no-track text test what the title shows. It is saved as "StatusText".
     */
    private String statusText;

    private int lastRotation = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;

    /**
     * Wires the bound AudioService into the screen and settles which playlist instance both sides
     * use before any auto-play starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service. The code below
            // tolerates a null result, since each use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A service with no playlist, or an empty one, takes this screen's list without
            // starting playback: start position 0 and auto-play off.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. Example: a service paused on this same playlist gives canStart false,
                // so the requested track is dropped and the paused track stays.
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                final boolean canStart = audioService.isStopped() || (audioService.isPaused()
                                                                   && !isSamePlaylist);
                // The intent's track wins over pendingAutoPlay. Both are cleared whether or not
                // playback started, so each request is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canStart) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            // Refreshed here because both getters can fall back to the service's modes when
            // preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * As soon as the cache service connects, its file is set up and a sync pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The shared "audio_cache.dat" is selected first, and this screen's file is then
            // handed to mergeAndDelete. The sync task starts only after both calls return.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
            // Kept in cacheSyncTask so onStop can cancel it. refreshList starts another pass
            // whenever the list changes while the cache service is attached.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio408157.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheSession are cleared; audioCacheService keeps its reference,
            // and the context-menu actions keep using it.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Tick action for the paused blink, toggling the current time between visible and invisible.
     * With timeVisibleToggle false the first tick hides the time and the next shows it; stopBlink
     * stops the timer and forces the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView
                        .setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                    timeVisibleToggle = !timeVisibleToggle;
                }
            }
        });

    /**
     * Builds share text for an item. Example: title "Song", artist "Ann", no album and year "1999"
     * give "Song (Ann, 1999)", and a remote item then gets a space and its uri appended. An item
     * without a title falls back to its uri, and a null item to an empty string; both are still
     * wrapped by R.string.listening_to.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean
                    artistAvailable = false, albumAvailable = false, yearAvailable = false;

                final String trackArtist = item.artist;
                if (trackArtist != null && trackArtist.length() > 0) {
                    artistAvailable = true;
                }
                final String trackAlbum = item.album;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    albumAvailable = true;
                }
                final String trackYear = item.year;
                if (trackYear != null && trackYear.length() > 0) {
                    yearAvailable = true;
                }
                // The parenthesis appears only when at least one of artist, album or year is
                // non-empty. The fields keep the order artist, album, year, joined by ", ".
                if (artistAvailable || albumAvailable || yearAvailable) {
                    String metadataDescription = trackTitle + " (";

                    if (artistAvailable) {
                        metadataDescription += trackArtist;
                        if (albumAvailable) {
                            metadataDescription += ", " + trackAlbum;
                        }
                        if (yearAvailable) {
                            metadataDescription += ", " + trackYear;
                        }
                    } else if (albumAvailable) {
                        metadataDescription += trackAlbum;
                        if (yearAvailable) {
                            metadataDescription += ", " + trackYear;
                        }
                    } else if (yearAvailable) {
                        metadataDescription += trackYear;
                    }
                    trackTitle = metadataDescription + ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request first so the dialog listeners and onRequestPermissionsResult can resume
     * it. With storage permission granted, setRingtone runs at once with the type given by the
     * request code. Otherwise a rationale dialog or a direct permission prompt follows, and the
     * answer arrives in onRequestPermissionsResult under the same code.
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the user first sees why the permission is needed. Yes then
            // requests it, and No or cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The field is read when the click arrives; it still holds
                                    // this request's code unless another request has overwritten
                                    // it in the meantime.
                                    ActivityCompat.requestPermissions(
                                        Audio408157.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.
                    requestPermissions(
                        Audio408157.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes other than 1 to 3 match no case and set nothing, but the pending
            // values are cleared either way.
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returns "audio_event", lowercasing the prefix on each call.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Asks Audio408157_PlaylistManager to load the saved JSON playlist, passing maxAge in
     * milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate and onRestart pass 86,400,000 ms (24 hours). onCreate passes 0 when track info was
     * showing or being fetched.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.EvleVex.Audio408157.PlaylistManager.action.LOAD",
                null, this, Audio408157_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408157_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * All dialog work is posted to handler, so it runs on the activity's main thread whatever
     * thread calls this. The task and pending item are cleared at once, so cancelling the progress
     * dialog after this point finds no task to stop.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // With stream metadata, the title gains the current song after a blank
                        // line: "Station" and "Song" give "Station", two line separators, then
                        // "Song". The status line says online when status is non-zero and is
                        // followed by listener counts, peak, maximum and bitrate lines.
                        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                            final String newline = System.getProperty("line.separator");
                            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? (item.title + newline + newline + trackInfo.getSongTitle())
                                : item.title;
                            trackInfoShoutcast =
                                getString(trackInfo.status != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                          trackInfo.currentListeners,
                                          trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                          trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                          trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                          trackInfo.bitrate);
                        } else {
                            // Without metadata only the item title is shown, and the stream
                            // section stays empty, which hides it in onPrepareDialog.
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        // showDialog runs onPrepareDialog, which reads these fields, so they must
                        // be set before this call.
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Shows the confirm dialog for the write-settings permission; Yes opens the system screen for
     * this package under REQUEST_WRITE_SETTINGS. onActivityResult resumes the request through
     * checkStoragePermissionThenSet if writing is now allowed.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.EvleVex"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service or the new list is missing; in that case
        // onServiceConnected later gives the list to the service.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            // A service without a playlist receives the new list as is, with no index carried over
            // and no player state copied.
            if (currentPlaylist != null) {
                Playlist.checkState();
                // When the service list does not match the screen's current list, it is replaced
                // only if it isSameAs the new one; otherwise the method returns and the service
                // keeps its own playlist. A matching list skips the index search and goes straight
                // to the hand-over.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only when it points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by uri. Example: index -1 with the playing
                    // item at position 2 of the new list gives 2.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                        || !AudioItem.areSame(
                            currentPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state, which saveListPosition
                // later stores from the screen's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast instance created on first use, so a new message replaces the text of the
     * last one. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only tints the current drawable with primaryColor. Other modes reset the shuffle
     * drawable and tint it with secondaryColor, and a layout without the indicator makes this a
     * no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list. The screen's list is
     * reshuffled on every SHUFFLE request, but the service's list only when its order differs from
     * the screen's; when both fields hold the same instance it is shuffled once. The choice is
     * then shown, stored as PLAYLIST_MODE and announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With a null screen playlist the condition evaluates to false, and the service's
                // list keeps its order.
                if (!((playlist != null) ? audioPlaylist.hasSameOrder(playlist) :
                        true)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to storage before returning.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The last setColorFilter decides the tint: primaryColor for ONE_TRACK and ALL_TRACKS,
     * secondaryColor for OFF. ONE_TRACK differs from the others only in its drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            final Resources resources = getResources();
            int color = primaryColor;
            switch (mode) {
                case ONE_TRACK:
                    image.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                default:
                    image.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the screen's list, the indicator and the stored REPEAT_MODE;
     * a missing service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves Yes and No and tells them apart by whichButton, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or an outside tap reaches onCancelListener instead.
     */
    private void showConfirmDialog(String messageString,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(messageString).
            setPositiveButton(android.R.string.yes, onClickListener).
            setNegativeButton(android.R.string.no, onClickListener).
            setOnCancelListener(onCancelListener).
            create().
            show();
    }

    /**
     * Pause is shown only when the caller reports an active player and the service is on this
     * playlist, and play otherwise. When both views exist, exactly one of them is visible, and
     * both are found lazily on first need.
     */
    private void updatePlayPauseButtons(boolean isPlayerActive) {
        isPlayerActive = (isPlayerActive && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayerActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayerActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadUrl; with lastBadUrl null, any non-null
     * uri counts as new.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadUrl));
    }

    /**
     * Both time setters find their view on first use and do nothing in a layout without it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the screen's current index first, then looks the item up through the adapter. Without
     * an adapter, an item or a service nothing else happens. Otherwise the service gets this list
     * and a play intent with TRACK_INDEX, and the activity either binds or refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so setTrackTitle looks the view up again on its next call.
            trackTitleView = null;
            if (!serviceBound) {
                // bindPending marks a bind under way so onStart does not bind a second time.
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * statusText is updated even when the layout has no title view.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * then the device check for ringtones; each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the type, and replies by
     * broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item =
                    playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                      getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is set only when isTablet() is true, while notification and
                        // alarm sounds always pass this test. A refused ringtone shows the wifi
                        // message.
                        if (isTablet() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a playlist from the expander settings (id, AUTOMATIC load mode, current shuffle and
     * repeat, owner class) and stores it in the manager's static slot before starting the EXPAND
     * request. The files, titles, descriptions and types arrays go as extras, and
     * SAVE_AFTER_EXPANDING asks for the JSON file to be written. The receiver stops the spinner on
     * PLAYLIST_EXPANDED or on an ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.EvleVex.Audio408157.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio408157_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio408157/playlist_33";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio408157_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio408157_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio408157_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio408157_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio408157_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
            "Audio408157_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio408157_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gives the adapter the current list, creating the adapter on first call, and restores the
     * saved scroll position. It then handles pending auto-play with the same
     * stopped-or-paused-elsewhere rule as onServiceConnected. Once a playlist and a service are
     * both present, both auto-play requests are consumed whether or not playback started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, as item-click listener and as context-menu
            // listener.
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio408157));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
        // Without a service the requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean needPlay = false;
            if (autoPlayTrack >= 0) {
                needPlay = true;
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused()
                                               && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                needPlay = true;
                final Playlist audioPlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused()
                                               && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            if (needPlay) {
                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadSavedRepeatMode falls back to OFF's name whenever preferences
     * exist, so the playlist and service fallbacks run only when getSharedPreferences returns
     * null, and the last fallback is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL. With
     * preferences present, an unset value reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws for a stored string that names no RepeatMode constant; setRepeatMode writes
     * only name() values.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Uses getPreferences, a preferences file private to this activity class; with no saved index
     * the list scrolls to 0.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, and that is saved as 0. The same commit stores the screen list's
     * player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Gate for most control updates: true only with a service attached, a screen playlist, and the
     * two lists isSameAs each other.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
            (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The list reaches the manager through its static slot, not the intent; only the file name
     * travels as an extra. The PLAYLIST_SAVED reply is received without any action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.EvleVex.Audio408157.PlaylistManager.action.SAVE",
                null, this, Audio408157_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
            "Audio408157_playlist.json");
        Audio408157_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * From API 23 the system setting is checked at run time. Older versions have no run-time grant
     * for it, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available or it reports a phone type other than
     * PHONE_TYPE_NONE. It returns false only for a device that reports no phone radio.
     */
    private boolean isTablet() {
        boolean isTablet = false;
        TelephonyManager manager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isTablet = true;
        }
        return isTablet;
    }

    /**
     * Media must be mounted read-write; MEDIA_MOUNTED does not match the read-only state.
     */
    private static boolean isExternalStorageMounted() {
        final String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * The refresh item's action view is expanded as the busy indicator. Before onCreateOptionsMenu
     * has set refreshMenuItem, the request is kept in progressPending and replayed there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared either way, so a later onCreateOptionsMenu does not restart the
     * indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up afresh each time, since onStop clears it. With the service on this
     * playlist, the bar is enabled, its max set to the duration, position and times shown (-1
     * shows 0:00), polling started while playing, and a seek listener attached. Otherwise the
     * controls reset to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced from the service when no title view is cached, or
                    // the shown text is missing or the no-track placeholder, so text set by
                    // broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater re-posts itself every second while the service plays; this
                    // call starts the chain after a reload.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek. The service is asked to seek only while it
                            // plays this playlist, but the time label follows the drag either way.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist, or none, is active: the bar is disabled and reset, the times
                // read 0:00, the title shows the no-track text and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. After that, it stops the timer and
     * forces the time visible, so a stop mid-blink does not leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position every 1000 ms and reschedules only while the service reports
     * playing, so the chain ends on pause or stop; the Playing broadcast restarts it through
     * updatePlayerUi. A -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Codes 1 to 3 resume setRingtone with the stored track index when the first result is
     * granted; an empty grantResults array or a denial does nothing. Other codes go to super, and
     * the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_3:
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
     * resultCode is not used; canWriteSettings is asked again on return instead. The stored
     * request continues through the storage check only when both pending values are set, and
     * without the setting it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each entry uses its group id as the action and its item id as the track position, which
     * onContextItemSelected decodes. An invalid position builds an empty menu, and a null item
     * gets the generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        final Playlist currentPlaylist = playlist;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            final AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when isTablet() is true, the same condition
            // setRingtone applies.
            if (ringtoneEnabled && isTablet()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action; groups 1 to 4, 6 and 11 to 19
     * are handled. An id of -1 or an unknown group falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            final int type = menuItem.getGroupId();
            switch (type) {
                // Ringtone, notification and alarm take the same route: write-settings permission
                // first, then storage permission, then setRingtone. Each step resumes the next
                // through the pending request fields.
                case 1:
                    // Ringtone
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(
                                REQUEST_STORAGE_PERMISSION_1, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(
                                REQUEST_STORAGE_PERMISSION_2, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(
                                REQUEST_STORAGE_PERMISSION_3, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_3, trackIndex);
                        }
                    }
                    break;
                // Shares buildNowPlayingText for the chosen track, falling back to listening_to
                // with the app name when that text is empty.
                case 4: {
                    // Share
                    handled = true;
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        AppConfig.getAppName(this, appNameId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                    break;
                // Opening the progress dialog runs onPrepareDialog, which starts the fetch for
                // pendingItem.
                case 6: {
                    handled = true;
                    final AudioItem item =
                        playlist != null ? playlist.getItem(trackIndex) : null;
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                    break;
                // Queues a download together with an intent to play the track. A PLAY intent for
                // AudioService carries the track index, player type 0, playlist id, manager action
                // prefix, title and a PendingIntent that loads the playlist file. It is wrapped in
                // an immutable PendingIntent and handed to the cache service, directly when bound
                // or through a DOWNLOAD intent with AUTOPLAY true.
                case 11: {
                    handled = true;
                    final AudioItem item =
                        playlist != null ? playlist.getItem(trackIndex) : null;
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // PendingIntent.getService with FLAG_IMMUTABLE alone returns an existing PendingIntent
                        // for an intent that differs only in extras. A fresh request code per call
                        // keeps each download's play intent and extras separate.
                        final int requestId = IdGenerator.next();
                        // Local copy of the field, so the whole intent is built from one playlist
                        // reference even though the name shadows the field.
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent intent = new Intent("com.EvleVex.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.EvleVex.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio408157_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.EvleVex.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio408157_PlaylistManager.createLoadIntent(this,
                                "Audio408157_playlist.json");
                        intent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestId, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent =
                                    new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.
                                    putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                downloadIntent.
                                    putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                downloadIntent.
                                    putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                    break;
                // Same download without a play intent; the DOWNLOAD intent used when unbound sets
                // AUTOPLAY to false.
                case 12: {
                    handled = true;
                    final AudioItem item =
                        playlist != null ? playlist.getItem(trackIndex) : null;
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            final Intent downloadIntent =
                                new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                    break;
                // Cancelling works only through the bound cache service; when unbound, the
                // selection is still reported as handled.
                case 13: {
                    handled = true;
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                    break;
                // Resets a track's stored progress to 0. If it is the current track of the
                // service's playlist, which must be this screen's list, the service also seeks to
                // 0. Otherwise only the cache record changes, and only when the cache service is
                // bound; rows are redrawn only after a change.
                case 18: {
                    handled = true;
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        boolean isActive = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                isActive = true;
                            }
                        }
                        if (isActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                    playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                    playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                case 15: {
                    handled = true;
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                    break;
                // Pause (16) and stop (17) act only when the chosen track is the current one of
                // the service's playlist, which must be this screen's list; other tracks are
                // ignored.
                case 16:
                    handled = true;
                    if (audioService != null) {
                        boolean isActive = false;
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    isActive = true;
                                }
                            }
                        }
                        if (isActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    handled = true;
                    if (audioService != null) {
                        boolean isActive = false;
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    isActive = true;
                                }
                            }
                        }
                        if (isActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or sends a DELETE intent with
                // the uri when unbound.
                case 19:
                    handled = true;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                final Intent deleteIntent =
                                    new Intent("com.EvleVex.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * A colorFrom of -1 leaves the music controls' background as is. colorTo goes to
     * applyColorTheme, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorFrom, int colorTo) {
        if (colorFrom != -1) {
            toolbarSwatchColor = colorFrom;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorTheme(colorTo);
    }

    /**
     * With -1, primaryColor comes from the toolbar theme when one resolves, and otherwise keeps
     * its previous value. secondaryColor is derived from it through the theme, or equals it when
     * there is no theme. Buttons and time texts get primaryColor and the indicators get
     * secondaryColor, until the indicator updates retint them by mode.
     */
    private void applyColorTheme(int themeColor) {
        if (themeColor == -1) {
            final int toolbarThemeId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        final int toolbarThemeId =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and
     * recyclerView and layoutManager exist before any refreshList call below. Saved state is
     * restored next. The playlist is then requested from the manager, awaited while the manager is
     * busy, or built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager =
            LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio408157_activity_title);
        // setInflatedId(NO_ID) keeps the inflated layout's own id; a null inflate result hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }
        ImageView indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // gettingTrackInfo is true if the dialog was showing or a fetch was pending at save
            // time; it makes the playlist load below use a max age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list.
        if (!Audio408157_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio408157_track_types, R.array.Audio408157_track_files);
            // Expandable playlists go through the manager, with a max age of 86,400,000 ms (24
            // hours) in the normal case; needRefresh keeps the refresh item in the menu.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Otherwise the list is built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = "Audio408157/playlist_33";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio408157_track_files, R.array.Audio408157_track_titles,
                        R.array.Audio408157_track_descriptions, R.array.Audio408157_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only on a fresh start are the expandable flag and needRefresh computed here; after
            // recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio408157_track_types, R.array.Audio408157_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio408157_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors apply now; onToolbarSwatchReady can replace them later through
        // applyColorTheme.
        applyColorTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play sends the screen's list and its current index (0 without a list) to the service; pause
     * and stop only need the service. Previous and next go to the service while it plays this
     * list. Otherwise they just move the screen list's index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (viewId == R.id.pause) {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (viewId == R.id.stop) {
                        if (audioService != null) {
                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (viewId == R.id.prev) {
                            if (isPlayingCurrentPlaylist()) {
                                final Intent intent = new Intent(audioService.getPrevAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (viewId == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else if (viewId == R.id.indicator_shuffle) {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other
                                // than SEQUENTIAL counts as on.
                                final Playlist.ShuffleMode mode = getShuffleMode();
                                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        getString(R.string.audio_shuffle_is_off));
                                }
                            } else if (viewId == R.id.indicator_repeat) {
                                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                                // step with its own toast.
                                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Applies to expandable playlists only. A manager status of EXPANDED triggers a fresh expand,
     * SAVED triggers a load with the 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio408157_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and player state so restoreListPosition can return to the same
        // row.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0, and BIND_AUTO_CREATE creates the service
        // if needed. bindPending blocks a second bind while the first has not connected.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                final Intent intent = new Intent("com.EvleVex.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; the null checks pair with onStop, which
        // unregisters and nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EvleVex.Audio408157.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls from whatever service reference is held; the connection callback
        // refreshes them again once bound.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is requested only while the manager is neither saving nor expanding;
        // non-expandable playlists are never saved here.
        if (playlistExpandable) {
            final boolean saving = Audio408157_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }

        // A running sync is cancelled; doInBackground checks isCancelled before each item and
        // stops there.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets bindPending, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // updatePlayerUi and setTrackTitle look these views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The indicator is stopped and progressPending cleared even if a manager request is still
        // running; nothing in onStart restarts it.
        stopRefreshAnimation();
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise no value is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When enabled, the share item is forced to show as an action; otherwise it is removed. The
     * refresh item is kept only when needRefresh is set, and an indicator requested earlier starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The repeat options count as handled only with a playlist. Refresh saves the list position,
     * expands and returns at once, and goto_current_track only toasts that there is no current
     * track. Unhandled items reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // When the service has a track, the text comes from it: listening_to around the
                // now-playing text unless that is the no-track placeholder, plus the uri for a
                // remote item. Without a track, the screen list's current item is used, and the
                // app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                        AppConfig.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
            }
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens; OFF is the default for any repeat mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
     * it; OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                    create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog
                // builds it afresh. Once showTrackInfo has cleared trackInfoTask, a cancel does
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. The info dialog fills the title, artist, album, year, stream and
     * description sections, hiding the heading, divider and text of any empty one. The progress
     * dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitleView.setText(trackInfoTitle);
                        } else {
                            // A missing or empty title shows the track_has_no_title text.
                            trackTitleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text is set; only the description branch restores it.
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // A null pendingItem starts no fetch; a runnable built with this activity is
                // posted to handler instead.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live sources are fetched remotely unless the url equals lastBadUrl, in
                    // which case empty info is shown at once. Other sources are read as an asset
                    // file descriptor when isAsset() is true, otherwise as a stream.
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            // The running task is stored in trackInfoTask so the progress dialog's
                            // cancel and onDestroy can stop it.
                            final RemoteInfoTask.ResultListener callback = new Audio408157$16(this, item);
                            final RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoListener callback = new Audio408157$17(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            final String filename = item.uri;
                            try {
                                // Asset names are prefixed with the playlist folder when it is
                                // non-empty. Example: folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                final String assetName =
                                    (folder != null && !"".equals(folder)) ?
                                    (folder + "/" + filename) : filename;
                                task.execute(getAssets().openFd(assetName));
                            } catch(IOException ex) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a runnable built with this activity and the item is posted to
                                // handler.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio408157$18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio408157$19(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Cancels any running fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass that checks each cache record of the playlist against the files on disk and
     * the service's playback. owner must be set before execute. doInBackground returns whether any
     * record changed, and onPostExecute redraws rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio408157 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            // Nothing is checked unless both the playlist and the cache service are attached; the
            // result is then false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean storeFiles = CachePrefs.isCacheEnabled();
                final boolean downloadQueueEnabled = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = owner.audioService;
                if (audioService != null) {
                    final boolean isSamePlaylist = owner.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, isSameTrack is compared against
                    // AudioItem.empty(); the current-track branch below also requires
                    // isSamePlaylist.
                    AudioItem audioItem =
                        isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = owner.playlist.size();
                    for (int index = 0; index < size; index++) {
                        // Cancellation is checked once per item, so a cancel takes effect at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            final String itemUrl = item.uri;
                            final boolean isSameTrack = AudioItem.areSame(item, audioItem);
                            if (owner.audioCacheService.containsItem(itemUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                                // A record marked downloaded keeps the mark only with caching
                                // enabled, a non-empty file name and the file present. Example: a
                                // cached file removed from storage leads to
                                // setItemDownloaded(itemUrl, false).
                                if (cacheItem.downloaded) {
                                    boolean available = (storeFiles &&
                                        (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0));
                                    if (available) {
                                        final String filePath =
                                            owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        final File file = new File(filePath);
                                        if (!file.exists()) {
                                            available = false;
                                        }
                                    }
                                    if (!available) {
                                        owner.
                                            audioCacheService.setItemDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in state DOWNLOADED without the downloaded flag
                                    // gets the flag when the file is there, and state NONE when it
                                    // is not.
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = (storeFiles &&
                                            (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0));
                                        if (available) {
                                            final String filePath =
                                                owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            final File file = new File(filePath);
                                            if (!file.exists()) {
                                                available = false;
                                            }
                                        }
                                        if (available) {
                                            owner.audioCacheService.setItemDownloaded(itemUrl, true);
                                        } else {
                                            owner.audioCacheService.
                                                setItemStatus(itemUrl,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // cacheItem.state is the value read before the updates above in
                                // this pass.
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto-download enabled, queued items are downloaded, except
                                // live streams and items that are not cacheable.
                                if (downloadQueueEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING)
                                    || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isSameTrack) {
                                        owner.audioCacheService.
                                            setItemStatus(itemUrl,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused, whether or not containsItem found a record
                            // for it.
                            if (isSamePlaylist && isSameTrack) {
                                if (audioService.isPlaying()) {
                                    owner.audioCacheService.
                                        setItemStatus(itemUrl,
                                            audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.
                                        setItemStatus(itemUrl,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags and DOWNLOADED states are
                    // checked; queue and playback states are left alone.
                    final int size = owner.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            final String itemUrl = item.uri;
                            if (owner.audioCacheService.containsItem(itemUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    boolean available = (storeFiles &&
                                        (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0));
                                    if (available) {
                                        final String filePath =
                                            owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        final File file = new File(filePath);
                                        if (!file.exists()) {
                                            available = false;
                                        }
                                    }
                                    if (!available) {
                                        owner.audioCacheService.setItemDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = (storeFiles &&
                                            (owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0));
                                        if (available) {
                                            final String filePath =
                                                owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            final File file = new File(filePath);
                                            if (!file.exists()) {
                                                available = false;
                                            }
                                        }
                                        if (available) {
                                            owner.audioCacheService.setItemDownloaded(itemUrl, true);
                                        } else {
                                            owner.audioCacheService.
                                                setItemStatus(itemUrl,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService service = owner.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds. A pass that changed
            // nothing leaves the list as it is.
            final boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
