/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps download and progress records for the same
 * tracks. The playlist is built directly from resource arrays or, when it is expandable, loaded
 * from or expanded into a JSON file by Audio521085_PlaylistManager, whose local broadcasts hand
 * the result back to refreshList and syncServicePlaylist. onStart binds both services and
 * registers three receivers with the local broadcast manager, and onStop reverses each binding and
 * registration, so the two must stay paired. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the activity's playlist and the service's. Context-menu actions
 * set tracks as system sounds after settings and storage permission checks, share them, fetch
 * track details in background tasks for a dialog, and queue or delete cached downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the player-control buttons wired in onCreate, and for row
 * clicks and row context menus from the PlaylistAdapter built in refreshList, whose constructor
 * receives this instance.
 */
public class Audio521085
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Id given both to the playlist built from resources in onCreate and to the template that
     * expandPlaylist hands the playlist manager, so either route yields a playlist with the same
     * id; the download-and-play intent also forwards playlist.id.
     */
    private static final String PLAYLIST_ID = "Audio521085/playlist_13";

    /**
     * Bundle key for lastBadUrl: onSaveInstanceState writes it and onCreate reads it back, so a
     * url whose stream info already failed stays skipped after the activity is recreated.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Preference keys in the file from getAudioPrefs; each stores an enum constant's name(), and
     * getSavedShuffleMode and getSavedRepeatMode turn it back with valueOf, which throws
     * IllegalArgumentException for any string that is not a constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Dialog ids
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    /**
     * Managed-dialog ids for showDialog and removeDialog. A track-info request shows the progress
     * dialog first; its onPrepareDialog starts the fetch, and the result handlers remove it and
     * show SHOW_TRACK_INFO_DIALOG.
     */
    private static final int PROGRESS_TRACK_INFO_DIALOG = 3;

    // Activity request codes
    private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;

    // Storage request codes
    private static final int SET_AS_RINGTONE_REQUEST_CODE = 1;
    /**
     * The three system-sound codes travel through requestPermissions into
     * onRequestPermissionsResult, and through storageRequestCode across the write-settings screen;
     * each maps to one RingtoneManager type. They share values with the dialog ids, but the two
     * sets reach the framework through separate calls.
     */
    private static final int SET_AS_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_AS_ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * One helper shared by every instance of the activity; isParentReachable asks it whether a
     * parent screen can be reached for the "material" argument.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet looked up; onCreate fills it from AppConfig once, and both share actions
     * pass it to AppConfig.getAppName to build the fallback text when a track label is empty.
     */
    int appNameId = -1;

    /**
     * Background colour from the toolbar swatch, stored by onToolbarSwatchReady when it reports
     * something other than -1 and painted onto the music controls layout.
     */
    private int toolbarColor;
    /**
     * Which system-sound action is waiting for a permission decision, as one of the SET_AS_*
     * codes, or -1 when none is. The dialog callbacks, onActivityResult and
     * onRequestPermissionsResult reset it to -1 together with pendingPermissionTrack once the
     * decision is made.
     */
    private int storageRequestCode = -1;
    /**
     * Playlist index of the track the pending system-sound action applies to, kept because neither
     * the permission result nor the settings-screen result carries it back; -1 when nothing is
     * pending.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so each new message replaces the text of one toast
     * instance instead of building another.
     */
    private Toast toast = null;
    /**
     * Tint for active controls, namely the play, pause, prev and next buttons and the time and
     * title text; the initial value is replaced by applyThemeColors, called from onCreate and
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from primaryColor through the toolbar theme, or makes it equal to primaryColor when no
     * toolbar theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop; playTrackAt reads it to decide whether to bind, and onStop whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to AudioService is issued, so onStart does not issue a second bind
     * while the first connection is still pending; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * True from the cache connection's onServiceConnected until its disconnect or the unbind in
     * onStop.
     */
    private boolean cacheBound;

    // Context menu properties
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which actions onCreateItemContextMenu adds and whether
     * onContextItemSelected carries out the chosen one; shareActionEnabled instead decides whether
     * onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies to the current-time view on its next tick; each tick flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so it posts to that thread's looper; the
     * track-info callbacks use it to remove and show dialogs whatever thread they are called on.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. Whichever of onServiceConnected and
     * refreshList first finds both a playlist and a connected service plays it if the service is
     * idle, and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a launch with no saved state that did not come from a notification; consumed
     * by the same two places as autoPlayTrack to start track 0, and cleared whether or not
     * playback could start.
     */
    private boolean autoPlayPending;
    /**
     * Whether the resource arrays describe a playlist that the playlist manager must load or
     * expand; it switches on loading in onCreate and onRestart and saving in onStop, and it is
     * saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when startRefreshAnimation ran before the refresh menu item existed, so
     * onCreateOptionsMenu starts the animation once the item is found; saved across recreation
     * under StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True from the moment the track-info dialog is shown until its OK button or a cancel; it is
     * saved across recreation, and onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * both are the same playlist, and the playlist-manager receiver replaces it with the manager's
     * current playlist after each load or expansion.
     */
    private Playlist playlist;
    /**
     * Content view of the track-info dialog, inflated anew in each onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved while the dialog is shown and
     * reapplied by onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings live in fields rather than only in the dialog so onSaveInstanceState
     * can write them to the bundle and they can refill the dialog after recreation; a null or
     * empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheSession cacheSession;
    /**
     * Item whose details are being fetched; non-null means a fetch is underway. It is saved as a
     * Parcelable, and onCreate treats a restored one as a fetch in progress, which makes it load
     * the saved playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track-info background task, kept so the progress dialog's cancel and onDestroy
     * can cancel it; the result handlers set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last stream whose info fetch reported error -1 or -3; later requests for that url
     * skip the fetch and show empty info. It is volatile, so a write made on any thread is visible
     * to later reads on others.
     */
    volatile String lastBadUrl;
    /**
     * Refresh menu item, held only while the menu keeps it; null before onCreateOptionsMenu or
     * when needRefresh is false, in which case startRefreshAnimation defers through
     * progressRunning.
     */
    private MenuItem refreshMenuItem;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Obtained in onCreate before onStart runs, because onStart registers all three receivers with
     * it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Service instances taken from the binders in the connection callbacks; null until connected,
     * so callers test them, or test isPlayingThisPlaylist, before use. audioService is also
     * dropped in onDestroy.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Each receiver is null while unregistered; onStart creates and registers a missing one and
     * onStop unregisters and clears it, so a second onStart never registers the same receiver
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Cache sync
    private Audio521085.CacheSyncTask cacheSyncTask;

    // Layout managers
    protected LinearLayoutManager layoutManager;

    // Playback UI views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters; a null field means look the view up again
     * on next use, which is why playTrackAt and onStop clear trackTitleView and onStop clears
     * seekBar.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text handed to setTrackTitle, even when the view was missing. It is saved across
     * recreation, and updatePlaybackUi and the receiver compare it with the no_track string to
     * decide whether a real title is already showing.
     */
    private String statusText;

    // Player controls blinker
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each blinker tick: shows or hides the current-time view by blinkVisible and then
        // flips the flag, so a paused track's position flashes. The blinker starts when this
        // playlist is paused and stops through stopBlinking; with no time view found yet a tick
        // does nothing.
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress runnable - updates UI from existing audio player.
     */
    private Runnable progressRunnable = new Runnable()
    {
        // Refreshes the seek bar and time text from the service once, then reposts itself one
        // second later only while the service reports playing, so the loop ends on its own after a
        // pause or stop and is restarted by updatePlaybackUi. A missing seek bar or service also
        // ends it.
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs once the bind completes. The controls are refreshed first, then the two playlists
        // are reconciled, then any pending auto-play is consumed, and the shuffle and repeat
        // indicators are updated last.
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is read from the binder's serviceRef; the code below still checks it for
            // null before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Start blinking
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, simply takes this activity's,
                    // positioned at the start and without auto-play, so a later play request finds
                    // it ready.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // When both describe the same playlist, the activity adopts the service's
                        // instance and gives it to the adapter, so the current index, order and
                        // player state shown in the list are the service's own.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Playback starts here only if it will not interrupt the service: it must be
                    // stopped, or paused on some other playlist. Example: returning to this screen
                    // while its own track is paused gives false, so the paused track is not
                    // restarted.
                    boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // If track index is specified then try to start playing that track.
                    if (autoPlayTrack >= 0) {
                        if (canStart) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }

                    // Otherwise start playback if auto-play is pending
                    else if (autoPlayPending) {
                        if (canStart) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Switches the cache service to the shared cache file, merges this activity's own cache
        // file into it and has that file deleted, then starts a background pass that checks the
        // playlist's entries against the cache.
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Load existing cache file
            audioCacheService.selectFile("audio_cache.dat");

            // Merge in this activity's own cache file
            audioCacheService.mergeAndDelete("Audio521085_cache.dat");
            // A new task per connection; onStop cancels the one stored here, and refreshList may
            // replace it with another.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio521085.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and the cache session; audioCacheService keeps its last value.
        @Override public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "Band", no album and year
     * "1999" give "Song (Band, 1999)"; a remote item then gets a space and its uri appended. With
     * no title the label is the uri alone, or empty with neither. The label is passed as the
     * argument of the listening_to format string in every case.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesis appears only when artist, album or year is present, holding the
                // non-empty ones in that order separated by ", "; title "Song" with only album
                // "Live" gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    String label = title + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                    title = label;
                }
                trackLabel = title;
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) trackLabel = trackLabel + " ";
                    trackLabel = trackLabel + item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Remembers the action and track first, because both the rationale dialog and the permission
     * callback act on them later. Then one of three things happens: a rationale dialog leading to
     * a request, a direct request, or, with the permission already held, the system sound is set
     * at once and the pending state cleared.
     */
    private void requestStoragePermission(int requestCode, int track) {
        storageRequestCode = requestCode;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        // Yes requests the permission; No and any other button drop the pending
                        // action so a later result does not act on it.
                        @Override public void onClick(DialogInterface dialogInterface, int button) {
                            switch (button) {
                                case AlertDialog.BUTTON_NEGATIVE:
                                    storageRequestCode = -1;
                                    pendingPermissionTrack = -1;
                                    break; // No
                                case AlertDialog.BUTTON_POSITIVE:
                                    // Uses the field rather than the method's argument because the
                                    // click arrives after requestStoragePermission has returned;
                                    // onRequestPermissionsResult then reads
                                    // pendingPermissionTrack.
                                    ActivityCompat.requestPermissions(Audio521085.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storageRequestCode);
                                    break; // Yes
                                default:
                                    storageRequestCode = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        // Back or an outside touch dismisses the rationale without either button,
                        // so the pending action is dropped here too.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            storageRequestCode = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

                // The callback method gets the result of the request.
            }
        }
        else {
            // Permission already granted - proceed
            // This is similar to the code in onRequestPermissionsResult
            switch (requestCode) {
                // Same mapping as onRequestPermissionsResult; the track argument is used directly
                // because no callback is involved.
                case SET_AS_RINGTONE_REQUEST_CODE:
                    setAsSystemSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_SOUND_REQUEST_CODE:
                    setAsSystemSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            storageRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Sends a LOAD request to Audio521085_PlaylistManager for the playlist JSON file, with maxAge
     * as its MAX_AGE_MILLISECS extra. The answer arrives asynchronously as a PLAYLIST_LOADED
     * broadcast, which installs the playlist, or PLAYLIST_NOT_LOADED, which makes the receiver
     * call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        // Fire off an intent to load the playlist from file
        Intent intent = new Intent("com.EvleVex.Audio521085.PlaylistManager.action.LOAD", null, Audio521085.this, Audio521085_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521085_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a stream-info request: clears the fetch state at once, then on the handler's thread
     * removes the progress dialog, builds the title and statistics text and shows the info dialog.
     * Called from RemoteInfoTask's result and, with empty info, from the fallbacks in
     * onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(PROGRESS_TRACK_INFO_DIALOG);
                    String title;
                    String shoutcast;
                    // The comparison with TrackInfo2.empty() is by reference; the empty result
                    // and null both show the title alone with no listener stats.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        // Example: item title "Radio" and stream song title "Tune" give "Radio",
                        // two line separators and "Tune"; an empty song title leaves "Radio". The
                        // statistics are five lines: online when status is non-zero and offline
                        // otherwise, then current and unique listeners, peak, maximum and bitrate.
                        String lineSep = System.getProperty("line.separator");
                        title = (info.getSongTitle().length() > 0) ? (item.title + lineSep + lineSep + info.getSongTitle()) : item.title;
                        shoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = item.title;
                        shoutcast = "";
                    }

                    // A stream's stats have no artist, album or year, so they are blank here and
                    // onPrepareDialog hides those rows; a file's tags set them in the tag listener.
                    // The description comes from the item itself.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which can be separate
     * objects, persists it and optionally toasts. Turning shuffle on reshuffles the activity
     * playlist every time, while the service playlist is reshuffled only when there is no activity
     * playlist or hasSameOrder reports that the two orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit, unlike apply, writes the preference to disk before returning.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Tints the shuffle button: primary colour when shuffling, secondary when sequential. The
     * sequential case also resets the icon, while shuffling keeps the current drawable and changes
     * only its tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the icon and tint for the repeat button: the repeat-one icon in the primary colour for
     * ONE_TRACK, the repeat icon in the primary colour for ALL_TRACKS and in the secondary colour
     * for OFF. The SRC_IN filter after the switch sets the final tint for the three named cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorAccent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorAccent);
                    color = primaryColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default: // Same as OFF
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service itself rather than on its playlist, and on the activity's
     * playlist, then updates the indicator, persists the name and toasts when text is given. The
     * repeat button in onClick passes toast text; the options-menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener yesNo, DialogInterface.OnCancelListener onCancelled) {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.yes, yesNo)
            .setNegativeButton(android.R.string.no, yesNo)
            .setOnCancelListener(onCancelled)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause when both are found: pause only when playing is true and
     * the service holds this activity's playlist. Example: the service is playing another screen's
     * playlist, so this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadUrl. Example: with lastBadUrl null any
     * non-null url passes; a null url never does, so a live stream without a url shows empty info
     * at once.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return ((html != null) && !html.equals(lastBadUrl));
    }

    /**
     * First of two steps for a system-sound action without settings permission: stores the action
     * and track, asks the user, and on Yes opens the system write-settings screen.
     * onActivityResult then continues to requestStoragePermission only if the permission is now
     * held.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {

        // First ask the user to manually grant themselves permission to change settings
        storageRequestCode = requestCode;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialogInterface, int button) {
                    switch (button) {
                        case AlertDialog.BUTTON_NEGATIVE:
                            storageRequestCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case AlertDialog.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app
                            // whose permission the screen should show.
                            writeSettingsIntent.setData(Uri.parse("package:com.EvleVex"));
                            startActivityForResult(writeSettingsIntent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default:
                            storageRequestCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    storageRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Hands a loaded or expanded playlist to the service while keeping the service on the track it
     * is already on. With a service playlist present, the new playlist also takes over the
     * service's player state, unless matches and isSameAs both fail, in which case the method
     * returns and the service keeps its playlist. With no service playlist the new one is simply
     * handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text. The toast is built once with empty text, and afterwards only its
     * text is changed before each show.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the primary colour from the toolbar theme; if that theme attribute does not
     * resolve, the current primaryColor is kept. The secondary colour is derived from the primary
     * through the same theme, or equals it. Buttons and time and title text get the primary tint,
     * the shuffle and repeat indicators the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Each failing check shows its own long toast and stops: storage not mounted, no playlist, an
     * invalid index or missing item, a live stream, or a ringtone on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist's folder and the
     * RingtoneManager type, and reports back through the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void setAsSystemSound(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Like the other text setters, finds the view on first use and does nothing if the layout
     * lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity playlist's cursor to index, then plays only when the adapter has an item
     * there and a service instance is known: the playlist goes to the service and a play action
     * carrying the index starts it. If the connection has since been dropped, the same intent
     * binds again and the controls are left for onServiceConnected to refresh.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, so callers may only pass those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A template with
     * id, modes and owner class becomes the manager's current playlist before the EXPAND request
     * starts, and the request names the four resource arrays and the JSON file, with saving
     * afterwards. The result comes back as PLAYLIST_EXPANDED; the refresh animation started here
     * stops then, on ERROR_EXPANDING, or in onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio521085.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521085_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_ID;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio521085_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521085_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521085_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521085_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521085_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521085_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and otherwise given the
     * new playlist, and the saved scroll position is restored. It then resyncs with the cache and
     * consumes any auto-play request under the same idle-service rule as onServiceConnected. Does
     * nothing without the recycler view.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521085));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
        // An explicit track index takes precedence; without one and with no auto-play pending the
        // method returns. In both playing branches autoPlayPending is cleared afterwards.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position goes to
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins whenever the preferences object exists, since getSavedRepeatMode turns a
     * missing key into OFF; the playlist, the service and finally OFF are consulted only when that
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved mode, with SEQUENTIAL for a missing key, comes before
     * the playlist, the service or the SEQUENTIAL fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF for a missing key, so it yields null only when there is no preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Returns SEQUENTIAL for a missing key, so it yields null only when there is no preferences
     * object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to 0 when none has been stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, turning -1 for no fully visible row into 0,
     * together with the playlist's player state and current index, in this activity's own
     * preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service is connected, a playlist exists, and the service's playlist is
     * the same as this one; controls and broadcasts act on the service only then.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M on; earlier versions have no runtime grant
     * for this, so the method returns true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only a phone type of
     * PHONE_TYPE_NONE gives false, which hides the ringtone menu item and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is reported as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists
     * there is no item, so progressRunning is set instead and onCreateOptionsMenu calls back here
     * once it has found the item.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Start once the refresh menu item exists
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Collapses the action view if there is one and clears the deferred flag, so a menu created
     * later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Refreshes the playback controls from the service. When the service holds this playlist, the
     * seek bar's range and position, the times and the title come from the service, the progress
     * loop starts if playing, and a seek listener is attached; otherwise the controls are reset to
     * zero and no_track and the rows redrawn. The seek bar is looked up again on each call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is known, or the status is the no_track text, so a title
                    // already shown in a cached view is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only while this playlist is still the service's;
                    // the time label follows the drag either way.
                    @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed in the manager's current-playlist slot before the SAVE request
     * starts, since the request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio521085.PlaylistManager.action.SAVE", null, this, Audio521085_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521085_playlist.json");
        Audio521085_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the time view; after stopping, the view is made visible so it does not stay hidden by
     * the last blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * {@inheritDoc}
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Encodes the action in the group id and the track index in the item id, so
        // onContextItemSelected switches on the group and reads the track back from getItemId.
        // Group 6 is track info, 1 to 3 the system sounds and 4 share; nothing is added for an
        // invalid index.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs telephony, which setAsSystemSound checks again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Analytics

    /**
     * {@inheritDoc}
     */
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521085_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * {@inheritDoc}
     */
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override public String[] getParentClassNamesArray() {
        // Names of the activities treated as this one's parents, from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected boolean isParentReachable() {
        // Delegates to the shared navigation helper.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     */
    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs after the write-settings screen closes. Example: "set as alarm" on track 4 without
        // the permission goes to the settings screen, then here with the permission granted, then
        // to requestStoragePermission with the alarm code and track 4; without the grant both
        // pending fields are cleared. Every request code is also passed to super.
        if (requestCode == ACTIVITY_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((storageRequestCode != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(storageRequestCode, pendingPermissionTrack);
                }
            }
            else {
                storageRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onClick(View view) {
        // Dispatches control clicks. Play hands this playlist to the service and starts it at the
        // playlist's current index, or 0 without a playlist; pause and stop just send service
        // actions. Prev and next go through the service only while it holds this playlist;
        // otherwise they only move this playlist's cursor and redraw the rows.
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.EvleVex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, Audio521085.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, Audio521085.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, Audio521085.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, Audio521085.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Shuffle and repeat indicators
                case R.id.indicator_shuffle:
                    // The decision reads getShuffleMode, so it toggles relative to the saved
                    // preference.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap advances OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF,
                    // showing a toast for the new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id carries the track index set by onCreateItemContextMenu and the group id the
     * action. The system-sound groups start with the write-settings request when settings cannot
     * be written, and with the storage permission request otherwise. A track of -1 or an unknown
     * group is passed to super.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        Intent shareIntent;
        boolean isValid = true;
        int track = menuItem.getItemId();
        if (track != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_RINGTONE_REQUEST_CODE, track);
                        }
                        else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST_CODE, track);
                        }
                    }
                    break;

                case 2: // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_NOTIFICATION_SOUND_REQUEST_CODE, track);
                        }
                        else {
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_REQUEST_CODE, track);
                        }
                    }
                    break;

                case 3: // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_AS_ALARM_SOUND_REQUEST_CODE, track);
                        }
                        else {
                            requestWriteSettingsPermission(SET_AS_ALARM_SOUND_REQUEST_CODE, track);
                        }
                    }
                    break;

                // Builds a plain-text send intent from the track label; a missing playlist or item
                // shows an error toast and nothing is sent.
                case 4: // Share
                    if (shareEnabled) {
                        String subject = "";
                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(track);
                            if (item != null) {
                                subject = buildTrackLabel(item);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; the fetch itself begins in
                // onPrepareDialog for that dialog.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(PROGRESS_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track and asks for it to be played. The play
                // intent names the track, playlist id, manager prefix and title and also carries a
                // PendingIntent that reloads the playlist file; the whole play intent is wrapped
                // in another PendingIntent that the cache service receives together with the
                // autoplay request.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if ((item != null) && item.isCacheable() && !item.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). PendingIntents with equal intents and equal
                            // request codes are treated as one, so sharing a code could replace
                            // the load intent or the play intent.
                            int intent_id = IdGenerator.next();
                            // The local copy shadows the field, so every extra below reads the
                            // same playlist instance.
                            Playlist playlist = this.playlist;
                            String urlOrName = item.title;
                            Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio521085_PlaylistManager.getActionPrefix());
                            if ((urlOrName != null) && (!urlOrName.isEmpty())) {
                                playIntent.putExtra("com.EvleVex.extra.TITLE", urlOrName);
                            }

                            // Save a pending intent to reload the playlist
                            Intent loadPlaylistIntent = Audio521085_PlaylistManager.createLoadIntent(Audio521085.this, "Audio521085_playlist.json");
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, intent_id, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY and the same
                                // PendingIntent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, Audio521085.this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same routing as download-and-play, without autoplay or a play intent.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if ((item != null) && item.isCacheable() && !item.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, Audio521085.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.download(item.uri);
                            }
                        }
                    }
                    break;

                // Needs the bound cache service; there is no intent fallback here.
                case 13: // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14: // Play
                case 15:
                    playTrackAt(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this playlist is the service's and the chosen row
                // is its current track.
                case 16: // Pause
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio521085.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio521085.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the service's current track the player seeks to 0 and the cached progress is
                // reset; for any other track only the cached progress is reset, which needs the
                // bound cache service. The rows are redrawn when either happened. The local
                // needRefresh hides the field of the same name.
                case 18: // Reset progress
                    if ((audioService != null) && (playlist != null)) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(track), 0);
                            }
                            needRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(track), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service or, without it, through a
                // DELETE intent.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, Audio521085.this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            isValid = false;
        }
        // Handled groups return true; a track of -1 falls to super.
        return isValid || super.onContextItemSelected(menuItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved state, reads the launch intent and starts obtaining the
        // playlist. When the playlist manager is idle, an expandable playlist is requested from
        // the saved file and a fixed one is built from resources at once; while the manager is
        // busy, the broadcasts from that work supply the playlist later. Services are bound in
        // onStart.
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title bar
        setToolbarTitle(R.string.Audio521085_activity_title);

        // Inflate the player controls view stub
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub; with setInflatedId(NO_ID) the inflated root keeps
        // the id its own layout gives it.
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);
            if (playerControls.inflate() == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        // Setup views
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Later code calls recyclerView.getAdapter() without a null check, so audio_main must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }
        boolean gettingTrackInfo = false;
        // On recreation the track-info state is restored; a dialog that was showing and a fetch
        // that was pending both count as gettingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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

            // Refresh-animation and menu flags are restored before the options menu is built.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once both service and playlist are present;
            // fromNotification suppresses the general auto-play below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true, while a rotation, where saved
        // state is present, or a launch from the notification gives false.
        autoPlayPending = ((savedInstanceState == null)) && !fromNotification;
        // The manager is asked only when it is not already loading or expanding; otherwise its
        // pending broadcast delivers the playlist.
        if (!Audio521085_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521085_track_types, R.array.Audio521085_track_files);
            if (playlistExpandable) {
                // A maximum age of 0 is passed when a track-info dialog was showing or being
                // fetched, and 86400000 milliseconds otherwise.
                needRefresh = true;
                // Saved playlist may be up to one day old
                loadPlaylist(
                        (!showingTrackInfo && !gettingTrackInfo) ?
                                86400000L :
                                0L
                );
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistExpander configured = builder.fromResources(this, R.array.Audio521085_track_files, R.array.Audio521085_track_titles, R.array.Audio521085_track_descriptions, R.array.Audio521085_track_types);
                configured.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();

                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag must be computed here; after recreation it came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521085_track_types, R.array.Audio521085_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio521085_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make Volume Controls modify music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the primary colour from the toolbar theme; onToolbarSwatchReady may repaint
        // later with swatch colours.
        applyThemeColors(-1);
    }

    /**
     * Called once per id until removeDialog drops the dialog, while onPrepareDialog runs on every
     * show. The info dialog clears showingTrackInfo on OK or cancel. The progress dialog's cancel
     * stops the running fetch and removes the dialog so the next request builds a fresh one.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialogInterface, int button) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();

            case PROGRESS_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item as an always-shown toolbar action when shareActionEnabled and removes
     * it otherwise. The refresh item stays only when needRefresh, and its reference is kept so a
     * deferred animation can start now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action in the toolbar
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Get a reference to the refresh ActionView in order to animate refresh in progress
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onDelayedAdLoad() {
        // Loads the content ad again when the base class reports a delayed ad load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onDestroy() {
        // Cancels a running track-info fetch and drops the service reference; unbinding is done in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Refresh saves the scroll position and starts an expansion. Share uses the service's
        // now-playing text when the service has a track, adding the uri for a remote item, else
        // the label of this playlist's current item, else the app-name text. The shuffle items
        // leave handled false, so super also sees them.
        boolean handled = false;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio521085.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String subject = "";
                // Example: now-playing text "Song" from a remote item with uri U gives the
                // listening_to text for "Song", a space, then U.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (subject.length() > 0) subject = subject + " ";
                        subject = subject + item.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    subject = buildTrackLabel(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onPause() {
        // Saves the scroll position each time the activity leaves the foreground.
        super.onPause();

        saveListPosition();

        // Mark the orientation change complete
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For the info dialog each section is shown with its text, heading
     * and rule when its field is non-empty and hidden otherwise, and the title falls back to
     * track_has_no_title. For the progress dialog it starts the fetch for pendingTrackInfoItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    }
                    else {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    }
                    else {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    }
                    else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    }
                    else {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Posted so the saved offset is applied after the new text has been
                            // laid out; the scroll is restored only when a description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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

            case PROGRESS_TRACK_INFO_DIALOG:
                // Live streams are fetched only when the url differs from lastBadUrl. A null url
                // or a match shows the dialog at once with empty info.
                final AudioItem item = pendingTrackInfoItem;
                // Live streams go to RemoteInfoTask; other items get a TrackInfoListener whose
                // task depends on the source, AssetInfoTask for assets and StreamInfoTask
                // otherwise. Without a pending item a TrackInfoErrorRunnable is posted instead.
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener() {
                                // Hands the stream statistics to showTrackInfo, which builds and
                                // shows the dialog.
                                @Override public void onResult(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }

                                // Only error codes -1 and -3 mark the url as bad; other failures
                                // leave lastBadUrl unchanged.
                                @Override public void onError(String url, int resultCode) {
                                    if ((resultCode == -3) || (resultCode == -1)) {
                                        lastBadUrl = url;
                                    }
                                }
                            };

                            RemoteInfoTask r = new RemoteInfoTask(listener);
                            trackInfoTask = r;
                            r.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            // Clears the fetch state, then on the handler's thread swaps the
                            // progress dialog for the info dialog filled with the file's tags; a
                            // null result leaves artist, album and year empty.
                            @Override public void onTrackInfo(TrackInfo result) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(PROGRESS_TRACK_INFO_DIALOG);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            // The file's tags fill artist, album and year, which a stream's stats lack.
                                            trackInfoArtist = (result != null) ? result.artist : "";
                                            trackInfoAlbum = (result != null) ? result.album : "";
                                            trackInfoYear = (result != null) ? result.year : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(SHOW_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with a null
                        // or empty folder the uri is opened as it is.
                        if (item.isAsset()) {
                            AssetInfoTask r = new AssetInfoTask(listener);
                            trackInfoTask = r;
                            try {
                                String url = item.uri;
                                String addedFolder = (playlist != null) ? playlist.folder : null;
                                if ((addedFolder != null) && !"".equals(addedFolder)) {
                                    url = addedFolder + "/" + url;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is missing.
                                r.execute(getAssets().openFd(url));
                            }
                            catch (IOException e) {
                                // On failure the empty info is shown instead, through the same
                                // showTrackInfo path as a stream with no data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(PROGRESS_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask r = new StreamInfoTask(listener);
                            trackInfoTask = r;
                            r.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the current modes; a repeat mode that is neither
        // ONE_TRACK nor ALL_TRACKS checks the off item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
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

    /**
     * {@inheritDoc}
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The callback does not carry the track, so it comes from pendingPermissionTrack. A
        // denial, or an empty result array as for an interrupted request, sets nothing. The
        // pending fields are cleared for every request code, including the ones passed to super.
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_AS_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_AS_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        storageRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void onRestart() {
        // Only for an expandable playlist: an EXPANDED status repeats the expansion and a SAVED
        // one reloads the file with a one-day limit; other statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio521085_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        // Writes everything onCreate restores. The scroll offset is read from the live dialog only
        // while it is showing; otherwise no offset is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        // Save pending track info fetch
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Save last bad7 html
        outState.putString(LAST_BAD7_HTML, lastBadUrl);

        // Save track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // BIND_AUTO_CREATE creates AudioService if it is not running, so binding alone brings
            // it up; bindRequested is set first so a repeated onStart before the connection
            // arrives skips this.
            bindRequested = true;
            Intent intent = new Intent("com.EvleVex.audio.action.START", null, Audio521085.this, AudioService.class);
            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            // This bind is issued whenever the cache connection is not yet up; the cache-backed
            // context actions use the service it yields.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // One filter for every playback broadcast that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.Audio521085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvleVex.Audio521085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvleVex.Audio521085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvleVex.Audio521085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvleVex.Audio521085.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the controls with whatever service state is known now; onServiceConnected syncs
        // again once the bind completes.
        updatePlaybackUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, stops
        // the cache pass, undoes the bindings and registrations made by onStart, drops cached
        // views and stops the refresh animation.
        super.onStop();

        if (playlistExpandable && !Audio521085_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' colour alone; the text colour goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void setContentView() {
        // audio_main must provide the ids looked up in onCreate, such as the recycler, the
        // music_controls stub and the content ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for messages from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * {@inheritDoc}
         */
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver registered with the local broadcast manager to receive messages from the audio player
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * {@inheritDoc}
         */
        @Override public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast while the service is not on this playlist. State changes
            // update buttons, title, time and blinking and then redraw the rows; position changes
            // move the seek bar; now-playing text and errors go to the title.
            String action = intent.getAction();

            // Make sure our service belongs to the current activity
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Audio player state changed
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and hold a PlaybackState name, since valueOf
                // throws otherwise.
                String stateString = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {

                    // Switching to new audio or radio
                    case Preparing:
                        // Preparing shows the new title and the pause button at once and resets
                        // the time to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Audio player is stopped
                    case Stopped:
                        // Stopped resets the bar and time and clears the title unless it already
                        // shows no_track; for example "Song" becomes "".
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused
                    case Paused:
                        // Paused shows play and starts the blinker on the time label.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Audio player is playing
                    case Playing:
                        // Playing does a full refresh, which also restarts the progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Audio player position changed
            else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only move a seek bar that is already cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            // Now playing information text received
            else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and a real title is shown; for example, stopped with "Song" showing, new
                // text sets the title to "".
                String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = Audio521085.this.getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            // Audio player track changed
            else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Audio player error
            else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist entry with files
     * on disk and, when the audio service is connected, with its playback state. doInBackground
     * reports whether any entry changed, and onPostExecute redraws the rows then. The activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio521085 activity;

        /**
         * {@inheritDoc}
         */
        @Override protected void onCancelled() {
        }

        /**
         * {@inheritDoc}
         */
        @Override protected Boolean doInBackground(Void... params) {
            // Cancellation is checked before each entry, so onStop's cancel ends the loop early.
            boolean refreshList = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean downloadingEnabled = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        // Check playlist item against cache
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem itemState = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry stays pinned only if caching is enabled and its
                                // named file exists. Example: downloaded set, file name "abc",
                                // file deleted: the entry is unpinned and the list redrawn.
                                if (itemState.downloaded) {
                                    boolean validPinnedFile = false;
                                    if (cachingEnabled && (activity.audioCacheService != null)) {
                                        if ((itemState.fileName != null) && (itemState.fileName.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getFilePath(itemState.fileName));
                                            if (file.exists()) {
                                                validPinnedFile = true;
                                            }
                                        }
                                    }
                                    if (!validPinnedFile) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        refreshList = true;
                                    }
                                }
                                else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validUnpinnedFile = false;
                                    if (cachingEnabled && (activity.audioCacheService != null)) {
                                        if ((itemState.fileName != null) && (itemState.fileName.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getFilePath(itemState.fileName));
                                            if (file.exists()) {
                                                validUnpinnedFile = true;
                                            }
                                        }
                                    }
                                    if (validUnpinnedFile) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                                CacheItem.CacheState state = itemState.state;
                                // With automatic downloading on, a QUEUED entry for a cacheable,
                                // non-live item is started now.
                                if (downloadingEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // Show accurate player state for currently playing item
                            if (isSamePlaylist && isCurrentItem) {
                                // The current item's entry takes the service's live state:
                                // STREAMING or PLAYING while playing, PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshList = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; player states are left
                    // unchanged.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        // Check playlist item against cache
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem itemState = activity.audioCacheService.getCacheItem(url);
                                if (itemState.downloaded) {
                                    boolean validPinnedFile = false;
                                    if (cachingEnabled && (activity.audioCacheService != null)) {
                                        if ((itemState.fileName != null) && (itemState.fileName.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getFilePath(itemState.fileName));
                                            if (file.exists()) {
                                                validPinnedFile = true;
                                            }
                                        }
                                    }
                                    if (!validPinnedFile) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        refreshList = true;
                                    }
                                }
                                else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validUnpinnedFile = false;
                                    if (cachingEnabled && (activity.audioCacheService != null)) {
                                        if ((itemState.fileName != null) && (itemState.fileName.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getFilePath(itemState.fileName));
                                            if (file.exists()) {
                                                validUnpinnedFile = true;
                                            }
                                        }
                                    }
                                    if (validUnpinnedFile) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }
            return refreshList;
        }

        /**
         * {@inheritDoc}
         */
        @Override protected void onPostExecute(Boolean result) {
            // A cancelled task does not touch the list.
            if (!isCancelled()) {
                if (result && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver registered with the local broadcast manager to receive messages from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * {@inheritDoc}
         */
        @Override public void onReceive(Context context, Intent intent) {
            // Handles playlist-manager results. LOADED and EXPANDED both install the manager's
            // current playlist with the saved modes, sync it with the service and refresh list and
            // indicators; LOADED also saves it, refreshes the controls and restarts blinking when
            // paused, while EXPANDED stops the refresh animation. NOT_LOADED starts an expansion,
            // and an ERROR with ERROR_EXPANDING stops the animation.
            String action = intent.getAction();
            if ("com.EvleVex.Audio521085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds one that isSameAs the old one.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio521085_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        // A service that held the old playlist, or none, is given the new one with
                        // its start position reset to 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.EvleVex.Audio521085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.EvleVex.Audio521085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio521085_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.EvleVex.Audio521085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.EvleVex.Audio521085.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise.
                String playlistStatus = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver registered with the local broadcast manager to find out whether setting a ringtone succeeded
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
