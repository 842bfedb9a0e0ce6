/*
 * Shows one playlist as a scrolling list with play, pause, previous, next, shuffle and repeat
 * controls, driving playback through a bound AudioService and per-track downloads through a bound
 * AudioCacheService. The playlist is either built from resource arrays in onCreate or requested
 * from Audio521078_PlaylistManager, whose answers arrive as local broadcasts and are read back
 * through its static last playlist. onStart binds both services and registers three receivers;
 * onStop saves, cancels the cache sync and undoes them. The playlist, audioService and
 * cacheService fields are shared by UI callbacks, receivers and the background CacheSyncTask.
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

public class Audio521078 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static and set to true here. In the live-stream info error callback it selects between
     * showing an empty info dialog and dropping the progress dialog with a toast.
     */
    private static boolean enabledFlag = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then painted onto
     * the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. updatePlaybackUi and the receivers compare it with the
     * no_track string to decide whether the title may be replaced, and it is saved under
     * "StatusText" so the title survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * The three receiver fields are null exactly when that receiver is not registered: onStart
     * registers only a null one, and onStop unregisters and nulls it, so a start after a stop
     * registers afresh.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true in the connection callback, not when the bind is requested, and is cleared in
     * onStop after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent cache sync task. A new one is started when the cache service connects and
     * whenever refreshPlaylistView runs with the cache service present; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, onSaveInstanceState
     * stores them and onCreate restores them, so a recreated activity can redisplay the same
     * details.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null means a fetch is pending.
     * onContextItemSelected sets it before showing dialog 3, and it is saved under
     * "GettingTrackInfo" so onCreate can tell a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info request failed. Dialog 3 skips a new request for that
     * same uri and shows the item's own data at once; written from the fetch error callback, hence
     * volatile.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager
     * (load, expand, save). False means the playlist is built locally in onCreate and never saved
     * by onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not coming from a notification. It is consumed, and
     * cleared, the first time both the playlist and the service are present, in either
     * onServiceConnected or refreshPlaylistView.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created with a refresh item. While null,
     * startRefreshAnimation only records the request in startProgressWhenReady, which
     * onCreateOptionsMenu replays.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; true only for an expandable
     * playlist, and saved across recreation.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource, which the share texts fall back to.
     */
    int appNameId;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry one
     * ringtone request across the rationale dialog, the write-settings screen and the permission
     * result. -1 in either means nothing is pending; every ending path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each message replaces the text of the same toast object.
     */
    private Toast toast = null;
    /**
     * Color filters for the transport and indicator views. applyThemeColors overwrites
     * primaryColor when given a color or when a toolbar theme resolves, and sets secondaryColor
     * from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as a bind
     * is issued, so onStart does not bind a second time while a connection is on its way; onStop
     * clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These flags gate the matching long-press entries in onCreateItemContextMenu and the actions
     * in onContextItemSelected, and the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; toggled after every tick.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity; track info callbacks post their dialog
     * work through it.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none. It takes priority over
     * autoStartPending and is reset to -1 once acted on.
     */
    private int pendingAutoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Repeatedly runs a tick that blinks the current-time text while playback is paused.
     */
    private BlinkTimer blinker;
    /**
     * Refreshes the seek bar and time text once a second while the service is playing.
     */
    private Runnable progressRunnable;

    public Audio521078() {
        super();
        this.appNameId = -1;
        this.serviceBound = false;
        this.bindRequested = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.pendingAutoPlayTrack = -1;
        // The same connection object is used for every bindService and unbindService, which is why
        // it is kept in a field.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service object is read through the binder's serviceRef; if that yields null,
                // each later step that needs the service is skipped by its own null check.
                Audio521078.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio521078.this.serviceBound = true;
                // The UI is refreshed first, so the seek bar and title show the service's state
                // before any playlist swap below.
                Audio521078.this.updatePlaybackUi();
                if (Audio521078.this.audioService != null && Audio521078.this.isPlayingCurrentPlaylist() && Audio521078.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio521078.this.startBlinking();
                }
                // Reconciles the two playlists. If the service holds none or an empty one, it
                // receives this screen's playlist; if it already holds the same playlist, this
                // screen adopts the service's object so both share one current index and state,
                // and the adapter is pointed at it.
                if (Audio521078.this.playlist != null && Audio521078.this.audioService != null) {
                    final Playlist servicePlaylist = Audio521078.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio521078.this.audioService.setPlaylist(Audio521078.this.playlist);
                        Audio521078.this.audioService.startPosition = 0;
                        Audio521078.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio521078.this.playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's instance means later changes to its current track
                        // are seen here without copying.
                        Audio521078.this.playlist = servicePlaylist;
                        Audio521078.this.audioService.startPosition = 0;
                        Audio521078.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio521078.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track requested through the AutoPlayTrack extra takes priority over the
                    // plain start at track 0. Both flags are cleared, so a later reconnect does
                    // not start playback again. If the playlist has not arrived yet, they stay
                    // pending and refreshPlaylistView acts on them.
                    // As in refreshPlaylistView, auto play never interrupts playback.
                    final boolean canAutoPlay = Audio521078.this.audioService.isStopped() || (Audio521078.this.audioService.isPaused() && !Audio521078.this.playlist.isSameAs(Audio521078.this.audioService.getPlaylist()));
                    if (Audio521078.this.pendingAutoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Audio521078.this.playTrack(Audio521078.this.pendingAutoPlayTrack);
                        }
                        Audio521078.this.pendingAutoPlayTrack = -1;
                        Audio521078.this.autoStartPending = false;
                    }
                    else if (Audio521078.this.autoStartPending) {
                        if (canAutoPlay) {
                            Audio521078.this.playTrack(0);
                        }
                        Audio521078.this.autoStartPending = false;
                    }
                }
                // Indicators are drawn last, after the playlist may have been replaced, so they
                // show that playlist's modes when no saved mode exists.
                Audio521078.this.updateModeIndicators();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio521078.this.serviceBound = false;
            }
        };
        // On connect, the shared cache file is selected before this activity's own cache file is
        // passed to mergeAndDelete. On disconnect, cacheSession is dropped as well.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio521078.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio521078.this.cacheBound = true;
                Audio521078.this.cacheService.selectFile("audio_cache.dat");
                Audio521078.this.cacheService.mergeAndDelete("Audio521078_cache.dat");
                // The sync runs now that the cache is reachable. If the playlist has not arrived
                // yet, the task finds it null and does nothing, and refreshPlaylistView starts
                // another sync when it arrives.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio521078.this;
                cacheTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Dropping the service also drops the session tied to it.
                Audio521078.this.cacheBound = false;
                Audio521078.this.cacheSession = null;
            }
        };
        // Each tick flips the current-time text between visible and invisible; stopBlinking stops
        // the ticks and forces it visible so it is never left hidden.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio521078.this.currentTimeView != null) {
                    Audio521078.this.currentTimeView.setVisibility(Audio521078.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio521078.this.blinkVisible = !Audio521078.this.blinkVisible;
                }
            }
        });
        // Reposts itself on the seek bar every 1000 ms only while the service reports playing;
        // updatePlaybackUi starts the chain again when playback resumes.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio521078.this.audioService == null || Audio521078.this.seekBar == null) {
                    return;
                }
                final int position = Audio521078.this.audioService.getCurrentPosition();
                // -1 means the service has no position, and the time text then reads 0:00.
                if (position != -1) {
                    Audio521078.this.seekBar.setProgress(position);
                    Audio521078.this.setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    Audio521078.this.seekBar.setProgress(position);
                    Audio521078.this.setCurrentTimeText("0:00");
                }
                if (Audio521078.this.audioService.isPlaying()) {
                    Audio521078.this.seekBar.postDelayed(Audio521078.this.progressRunnable, 1000L);
                }
            }
        };
    }
    
    /**
     * Holds the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE, in a named file,
     * separate from the per-activity preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check passes
     * without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Precedence: saved preference, then this playlist, then the service, then SEQUENTIAL. Since
     * loadSavedShuffleMode defaults to SEQUENTIAL whenever the preferences object exists, the
     * later fallbacks are reached only if getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Same precedence as getShuffleMode: saved preference, this playlist, the service, and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * True unless a telephony manager exists and reports PHONE_TYPE_NONE. It hides the ringtone
     * entry and blocks setting a ringtone on devices without a phone radio; notification and alarm
     * sounds are unaffected.
     */
    private boolean hasTelephony() {
    	final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager==null ||  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Example: nothing stored returns SEQUENTIAL; "SHUFFLE" stored returns SHUFFLE. A stored name
     * that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.ShuffleMode sequential = null;
        if (audioPrefs != null) {
            sequential = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return sequential;
    }
    
    /**
     * Same pattern as loadSavedShuffleMode, defaulting to OFF; an unknown stored name throws
     * IllegalArgumentException from valueOf.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        Playlist.RepeatMode off = null;
        if (audioPrefs != null) {
            off = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return off;
    }
    
    /**
     * Ringtone setting requires mounted external storage; setRingtone checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Yes and no both go to the same click listener, which tells them apart by the which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * If storage permission is already granted, the ringtone is set at once from requestCode and
     * the pending fields are cleared. Otherwise the request goes to the system, with a rationale
     * dialog first when Android asks for one, and onRequestPermissionsResult finishes it using the
     * stored pendingTrackIndex.
     */
    private void requestRingtonePermission(final int requestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; any other button cancels the
                            // pending request.
                            case -1: {
                                // The field is read here rather than the parameter, because the
                                // dialog answers later and the field is what the permission result
                                // is matched against.
                                ActivityCompat.requestPermissions(Audio521078.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio521078.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio521078.this.pendingRequestCode = -1;
                                Audio521078.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio521078.this.pendingRequestCode = -1;
                        Audio521078.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Example: a notification-sound request for track 5 arrives as code 2 and becomes
            // setRingtone(5, TYPE_NOTIFICATION). Any other code sets nothing but still clears the
            // pending fields.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Used when system settings cannot be written yet. On yes it opens the manage-write-settings
     * screen for this package with request code 50; onActivityResult then resumes through
     * requestRingtonePermission if the grant was given.
     */
    private void requestWriteSettings(final int requestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.EvleVex"));
                        Audio521078.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio521078.this.pendingRequestCode = -1;
                        Audio521078.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio521078.this.pendingRequestCode = -1;
                Audio521078.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Scrolls to the index stored by saveListPosition, or to the top (0) when none is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible (for example
     * an empty list), is stored as 0. The current player state and track index of the playlist are
     * written in the same commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * The playlist object travels through the manager's static last-playlist slot; the intent only
     * names the target file. The resulting PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.EvleVex.Audio521078.PlaylistManager.action.SAVE", null, this, Audio521078_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521078_playlist.json");
        Audio521078_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * maxAgeMillis is the maximum age in milliseconds of the saved file. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.EvleVex.Audio521078.PlaylistManager.action.LOAD", null, this, Audio521078_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521078_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The expander result placed in the last-playlist slot carries the id, modes and
     * owner class; fromResources is not called here, since the arrays are sent as resource ids.
     * The answer comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.EvleVex.Audio521078.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio521078_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio521078/playlist_3";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio521078_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521078_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521078_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521078_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521078_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521078_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Stopped again by the PLAYLIST_EXPANDED broadcast, an ERROR broadcast with
        // ERROR_EXPANDING, or onStop.
        this.startRefreshAnimation();
    }
    
    /**
     * Called whenever this.playlist changes. The first call creates the adapter, passing this
     * activity three times along with the playlist and row layout; later calls swap the adapter's
     * playlist. It then restores the scroll position, syncs the cache and handles any pending auto
     * play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio521078));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Restored after the data is set, so the stored index refers to rows that now exist.
        this.restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
        // Auto play needs both the playlist and the service; if either is missing the flags stay
        // set and onServiceConnected deals with them. Example: a service stopped, or paused on a
        // different playlist, starts the requested track; one paused on this playlist keeps its
        // pause.
        if (this.playlist != null && this.audioService != null) {
            if (this.pendingAutoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            }
            else {
                // Nothing pending: return before clearing, which leaves autoStartPending false as
                // it already is.
                if (!this.autoStartPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoStartPending = false;
        }
    }
    
    /**
     * Without a menu item the request is only remembered; onCreateOptionsMenu calls this again
     * once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        else {
            this.startProgressWhenReady = true;
            return;
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Also forgets a request still waiting for the menu, so a later menu creation does not start
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Requires the current-time view; the view is made visible after stopping so a blink tick
     * cannot leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Looks the seek bar up again when onStop has cleared the cached reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    /**
     * Null or empty text shows nothing. A single Toast object is created lazily and its text
     * replaced on each call.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * A null url counts as not different, so a live stream without a uri skips the remote fetch
     * and gets empty info.
     */
    private boolean isDifferentFromLastBad(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }
    
    /**
     * False without a bound cache service or with a null or empty name; otherwise the cache
     * service maps the name to a path and the file must exist on disk.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }
    
    // Brings the service's playlist state (current track, player state) over to the newly loaded playlist.
    private void mergeServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist matches this screen's previous one, its index is
                // kept. When it matches neither the old nor the new playlist, the method returns
                // and the service keeps its own playlist. Otherwise the service's current track is
                // located in the new playlist.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used directly only if it points at the item actually
                    // playing. Otherwise the playing item is searched by identity and then by uri;
                    // for example an item found only by uri at position 4 makes 4 current. -1 (not
                    // found) leaves the new playlist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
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
                // Copies the service's play, pause or stop state so rows and controls show it on
                // the new list.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached unless the early return fired; the service switches to the new object and
            // restarts at position 0 from the start of its track.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * Applies the mode to the service and this playlist, redraws the indicator, saves it under
     * REPEAT_MODE, then shows the optional message; null or empty shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Applies the mode to this screen's list and to the service's, updates the indicator and saves
     * the choice. message is an optional toast; null or empty shows none.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Every switch to SHUFFLE reshuffles, even when the list was already shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service list is not shuffled again when it already has this list's order, which
            // keeps the two in step; with no local playlist it is shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color, SHUFFLE keeps the current icon in
     * the primary color; any other value falls back to the sequential look and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the primary color; any other value falls back
     * to the OFF look.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The pause button shows only when playing is true and the service is playing this screen's
     * playlist; in every other case the play button shows. Button references are found lazily and
     * kept.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * -1 means no color was given: the primary color is taken from the toolbar theme, if one
     * resolves. The secondary color derives from the theme and the primary, or equals the primary
     * without a theme; primary tints the transport buttons and times, secondary the mode
     * indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Records the text in statusText before touching the view, so state checks and saved state see
     * it even when the view is missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * This check decides whether buttons act through the service or only move the local list. It
     * is false without a bound service, without a playlist, or when the service plays another
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Selects track trackIndex locally, hands this playlist to the service and starts that index.
     * startService keeps the service running apart from the binding. A bind is added only when not
     * yet bound, and the connection callback then refreshes the UI. recyclerView must exist, so
     * this is valid only after onCreate.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The track must exist in the adapter; if it does not, or no service is bound, the local
        // index has changed but nothing is sent.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            // The service's own play action and class are used, with the index in TRACK_INDEX;
            // bindService below reuses the same intent.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }
    
    /**
     * Re-reads the seek bar each call and returns if the layout has none. With the service playing
     * this playlist it fills the duration, position, title and progress chain; otherwise it resets
     * the controls to an idle state and redraws the list.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The seek bar's range is the track duration, in the same units as
                // getCurrentPosition, so progress equals position.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no view was cached, no status is stored, or the
                // status is still the no_track placeholder; otherwise newer text from the
                // now-playing broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                String currentTimeText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTimeText = TimeFormat.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                this.setCurrentTimeText(currentTimeText);
                final int duration = this.audioService.getDuration();
                String totalTimeText;
                if (duration != -1) {
                    totalTimeText = TimeFormat.format(duration);
                }
                else {
                    totalTimeText = "0:00";
                }
                this.setTotalTimeText(totalTimeText);
                // Each call while playing posts another progress tick after 1000 ms; the runnable
                // keeps itself going until playback stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek the service, and only when it plays this playlist; the time
            // text follows the drag in either case. Programmatic setProgress calls arrive with
            // fromUser false and are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int seekPosition, final boolean fromUser) {
                    if (fromUser && Audio521078.this.audioService != null) {
                        if (Audio521078.this.isPlayingCurrentPlaylist()) {
                            Audio521078.this.audioService.seekTo(seekPosition);
                        }
                        Audio521078.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            // Here the service is missing or busy with another playlist, so every control is reset
            // and the list redrawn without playing marks.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int id;
    	switch(ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
    	case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
    	case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
    	default: throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringtoneType));
    	}
    	return this.getString(id);
    }
    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and a phone radio when the type is a ringtone. The first failed check shows a long
     * toast and returns; a notification or alarm sound is still allowed without telephony.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
    	if(!isExternalStorageMounted()) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	if(playlist==null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	AudioItem item = null;
    	if(playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
    	if(item == null) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	if(item.source.isLiveStream()) {
    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}
    	// The work happens in SetRingtoneService; its outcome comes back as a RINGTONE_SET or
    	// ERROR broadcast to SetRingtoneReceiver.
    	Intent intent = new Intent(this, SetRingtoneService.class);
    	intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
    	intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the per-track menu. Each item's id is the track index position, and its group selects
     * the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for
     * an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally requires a phone radio, matching the check in
            // setRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio521078_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Play, pause and stop go straight to the bound service; previous and next go through the
     * service only when it plays this list, and otherwise move this list's current index and
     * redraw without playing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts at the list's current
                    // index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states; any mode other than SEQUENTIAL is treated as
                // on and switches to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming
                // each new mode.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * The item id is a track index and the group picks the action. Groups 1 to 3 set sounds after
     * permission checks: without the write-settings grant the settings screen comes first,
     * otherwise the storage permission request. -1 and unknown groups go to the superclass;
     * handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
            	if(ringtoneEnabled) {
	            	if(canWriteSettings()) requestRingtonePermission(1, itemId);
	            	else requestWriteSettings(1, itemId);
	            }
                break;
            }
            case 2: {
            	if(notificationEnabled) {
	            	if(canWriteSettings()) requestRingtonePermission(2, itemId);
	            	else requestWriteSettings(2, itemId);
	            }
                break;
            }
            case 3: {
            	if(alarmEnabled) {
	                if(canWriteSettings()) requestRingtonePermission(3, itemId);
	                else requestWriteSettings(3, itemId);
                }
                break;
            }
            case 4: {
            	if(this.shareContextEnabled) {
	                Intent intent = null;
	                if(playlist != null) {
	                	final AudioItem selectedItem = playlist.getItem(itemId);
	                	if(selectedItem != null) {
	                		// The text comes from getListeningText; the app-name fallback applies
	                		// only if that text is empty.
	                		String shareText = getListeningText(selectedItem);
		                    if (shareText.length() == 0) {
		                        shareText = this.getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameId));
		                    }
		                    intent = new Intent("android.intent.action.SEND");
		                    intent.setType("text/plain");
		                    intent.putExtra("android.intent.extra.TEXT", shareText);
	                	}
	                	else {
	                		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                	}
	                }
	                else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	                if(intent!=null) this.startActivity(intent);
	            }
                break;
            }
            case 6: {
	            if(this.playlist != null) {
	            	final AudioItem selectedItem = this.playlist.getItem(itemId);
	            	if(selectedItem != null) {
		            	// The item is stored before dialog 3 is shown, because onPrepareDialog
		            	// reads it to start the fetch.
		            	this.trackInfoItem = selectedItem;
		            	this.showDialog(3);
	            	}
	            }
            	break;
            }
            case 11: {
                if(this.playlist != null) {
	            	final AudioItem selectedItem = this.playlist.getItem(itemId);
	            	if((selectedItem!=null) && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
	                	// Fresh request codes keep this PendingIntent and the playlist-load one
	                	// distinct from earlier ones, so another track's intent is not reused.
	                	final int cacheRequestCode = IdGenerator.next();
	                	final Playlist playlist = this.playlist;
	                	final String title = selectedItem.title;
	                	final Intent intent2 = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
	                    intent2.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
	                    intent2.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
	                    if (playlist != null) {
	                        intent2.putExtra("com.EvleVex.extra.PLAYLIST_ID", playlist.id);
	                    }
	                    intent2.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio521078_PlaylistManager.getPackagePrefix());
	                    if (title != null && !title.isEmpty()) {
	                        intent2.putExtra("com.EvleVex.extra.TITLE", title);
	                    }
	                    final Intent loadIntent = Audio521078_PlaylistManager.createLoadIntent(this, "Audio521078_playlist.json");
	                    intent2.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
	                    final PendingIntent service = PendingIntent.getService(this, cacheRequestCode, intent2, PendingIntent.FLAG_IMMUTABLE);
	                    // The play intent is given to the cache service as the action to run when
	                    // the download finishes, either directly when bound or via a DOWNLOAD
	                    // intent with AUTOPLAY true.
	                    if (service != null) {
	                        if (this.cacheService != null) {
	                            this.cacheService.enqueueDownload(selectedItem.uri, false, true, service);
	                        }
	                        else {
	                            final Intent intent3 = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	                            intent3.putExtra("com.EvleVex.extra.FROM_URI", selectedItem.uri);
	                            intent3.putExtra("com.EvleVex.extra.AUTOPLAY", true);
	                            intent3.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", service);
	                            this.startService(intent3);
	                        }
	                        getEventName();
	                        this.getActivityTitleForAnalytics();
	                    }
	                    else {
	                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    }
	            	}
	            }
                break;
            }
            case 12: {
                if(this.playlist != null) {
	            	final AudioItem selectedItem = this.playlist.getItem(itemId);
	            	if((selectedItem!=null) && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
	                    // Without a bound cache service the download is requested by intent
	                    // instead, with AUTOPLAY false.
	                    if(this.cacheService == null) {
	                        final Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	                        intent.putExtra("com.EvleVex.extra.FROM_URI", selectedItem.uri);
	                        intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
	                        this.startService(intent);
	                    }
	                    else this.cacheService.download(selectedItem.uri);
	            	}
	            }
                break;
            }
            case 13: {
                // Cancelling requires the bound cache service; without it this does nothing but
                // still reports handled.
                if(this.playlist != null && this.cacheService != null) {
	            	final AudioItem selectedItem = this.playlist.getItem(itemId);
	            	if(selectedItem!=null) {
	                    this.cacheService.cancelDownload(selectedItem.uri);
	            	}
	            }
                break;
            }
            case 14:
            case 15: {
            	playTrack(itemId);
            	getEventName();
            	this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
            	// Pause and stop act only when the chosen row is the current track of the playlist
            	// the service is playing.
            	if((this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
        			this.audioService.startPosition = 0;
        			this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        		}
                break;
            }
            case 17: {
            	if((this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
        			this.audioService.startPosition = 0;
        			this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        		}
                break;
            }
            case 18: {
            	if((this.audioService != null) && (this.playlist != null)) {
            		boolean changed = false;
            		// For the current playing track both the player and the saved cache progress
            		// go back to 0; for any other track only the cache progress is reset, which
            		// needs the cache service. The list redraws only if something was reset.
            		if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
        				this.audioService.startPosition = 0;
        				this.audioService.setAutoPlay(false);
        				this.audioService.seekTo(0);
            			if(this.cacheService!=null) {
            				this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
            			}
            			changed = true;
            		}
            		else if(this.cacheService!=null) {
            			this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
            			changed = true;
            		}
                	if(changed) {
                		final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                		if (adapter != null) adapter.notifyDataSetChanged();
                	}
            	}
            	break;
            }
            case 19: {
                if(this.playlist != null) {
	            	final AudioItem selectedItem = this.playlist.getItem(itemId);
	            	if(selectedItem!=null) {
	                    if(this.cacheService == null) {
	                        final Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	                        intent.putExtra("com.EvleVex.extra.FROM_URI", selectedItem.uri);
	                        this.startService(intent);
	                    }
	                    else this.cacheService.deleteCached(selectedItem.uri);
	            	}
	            }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The answer is delegated to the shared static checker.
        return Audio521078.reachabilityChecker.isReachable(this, "material");
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    	// 50 comes from requestWriteSettings. With the grant now given and a request pending, the
    	// flow resumes at the storage permission step; without it the request is dropped.
    	if(requestCode == 50) {
    		if(canWriteSettings()) {
    			if((pendingRequestCode!=-1) && (pendingTrackIndex!=-1)) requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
    		}
    		else {
    			pendingRequestCode = -1;
    			pendingTrackIndex = -1;
    		}
    	}
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Sets up controls and list, restores dialog and menu state from the bundle, reads launch
     * extras, then obtains the playlist either from the manager or from resources. The list view
     * must exist, since later code uses recyclerView without null checks.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio521078_activity_title);
        // Inflates the music controls into the stub; setInflatedId(View.NO_ID) leaves the inflated
        // view's own id in place, and a failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppConfig.getAppNameId(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // gettingTrackInfo records that a track info fetch was underway when the state was
            // saved.
            if(this.trackInfoItem!=null) gettingTrackInfo = true;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if(this.statusText!=null) this.setTrackTitle(this.statusText);
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if(intent!=null) {
        	// An AutoPlayTrack of 3 plays track 3 once playlist and service are ready; -1 requests
        	// nothing.
        	this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else fromNotification = false;
        // Only a fresh launch not opened from a notification starts playback at track 0;
        // recreation and notification launches leave playback alone.
        this.autoStartPending = ((bundle == null) && !fromNotification);
        // When the manager is idle a load is started or the playlist is built here. When it is
        // already loading or expanding, no new request is made and the pending broadcast delivers
        // the playlist.
        if(!Audio521078_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521078_track_types, R.array.Audio521078_track_files);
            if(this.playlistExpandable) {
            	this.needsRefresh = true;
            	long maxAgeMillis = 0L;
            	// Normally a saved file up to 86400000 ms (24 hours) old is accepted. While a
            	// track info dialog is shown or being fetched, 0 is passed instead.
            	if(!this.showingTrackInfo && !gettingTrackInfo) maxAgeMillis = 86400000L;
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once; auto play then waits for onServiceConnected, since the
                // service is not bound yet in onCreate.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio521078/playlist_3";
                final Playlist.PlaylistExpander fromResources = playlistExpander.fromResources(this, R.array.Audio521078_track_files, R.array.Audio521078_track_titles, R.array.Audio521078_track_descriptions, R.array.Audio521078_track_types);
                fromResources.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                fromResources.shuffleMode = this.getShuffleMode();
                fromResources.repeatMode = this.getRepeatMode();
                fromResources.ownerClassName = this.getClass().getName();
                this.playlist = fromResources.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
            	this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521078_track_types, R.array.Audio521078_track_files);
            	this.needsRefresh = this.playlistExpandable;
            }
            if (Audio521078_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay!=null) this.rotation = defaultDisplay.getRotation();
        this.applyThemeColors(-1);
    }
    
    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while details
     * are fetched. Cancelling dialog 3 cancels the task and removes the dialog, so the next
     * showDialog(3) builds and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        DialogInterface.OnCancelListener onCancelListener = null;
        DialogInterface.OnClickListener onClickListener = null;
        switch (id) {
            case 2: {
            	this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                    	// OK and back both end the info display, so onSaveInstanceState stops
                    	// storing it as open.
                    	Audio521078.this.showingTrackInfo = false;
                    }
                };
            	onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                    	Audio521078.this.showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
                break;
            }
            case 3: {
                final ProgressDialog indeterminate = new ProgressDialog(this);
                dialog = indeterminate;
                indeterminate.setMessage(this.getString(R.string.getting_track_info));
                indeterminate.setIndeterminate(true);
                indeterminate.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio521078.this.trackInfoTask != null) {
                            Audio521078.this.trackInfoTask.cancel(true);
                            Audio521078.this.trackInfoTask = null;
                            Audio521078.this.trackInfoItem = null;
                            Audio521078.this.removeDialog(3);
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
     * The share item shows as an action when enabled. The refresh item is kept only when
     * needsRefresh; keeping a reference lets start and stop animation calls reach it, and a start
     * requested earlier is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Called from the fetch callbacks. Task and item are cleared at once so the progress dialog's
     * cancel listener finds nothing to cancel; the dialog swap runs later on the handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 downloadResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                	String shoutcastText;
                    Audio521078.this.removeDialog(3);
                    // A null or empty result shows only the item's title and no server section.
                    if(downloadResult==null || downloadResult==TrackInfo2.empty()) {
                    	Audio521078.this.trackInfoTitle = audioItem.title;
                    	shoutcastText = "";
                    }
                    else {
                        final String property = System.getProperty("line.separator");
                        // Example: title "Live" with song "Tune" becomes "Live", two line
                        // separators, then "Tune"; an empty song title leaves just "Live".
                        if (downloadResult.getSongTitle().length() > 0) Audio521078.this.trackInfoTitle = audioItem.title + property + property + downloadResult.getSongTitle();
                        else Audio521078.this.trackInfoTitle = audioItem.title;
                        final StringBuilder sb = new StringBuilder();
                        int stringRes;
                        // A nonzero status picks the online label; the four numbers follow on
                        // separate lines.
                        if (downloadResult.status != 0) stringRes = R.string.metadata_status_online;
                        else stringRes = R.string.metadata_status_offline;
                        shoutcastText = sb.append(Audio521078.this.getString(stringRes)).append(property).append(Audio521078.this.getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))).append(property).append(Audio521078.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))).append(property).append(Audio521078.this.getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))).append(property).append(Audio521078.this.getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate))).toString();
                    }
                    Audio521078.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so their rows are hidden by
                    // onPrepareDialog.
                    Audio521078.this.trackInfoArtist = "";
                    Audio521078.this.trackInfoAlbum = "";
                    Audio521078.this.trackInfoYear = "";
                    Audio521078.this.trackInfoDescription = audioItem.description;
                    Audio521078.this.trackInfoScrollY = 0;
                    Audio521078.this.showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies these fields into the
                    // view.
                    Audio521078.this.showDialog(2);
                    Audio521078.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Example: title "A", artist "B", year "1999" gives "A (B, 1999)"; a remote item then appends
     * a space and its uri. Without a title only the uri is used. The result is always formatted
     * into the listening_to string.
     */
    private String getListeningText(final AudioItem audioItem) {
        final StringBuilder sb = new StringBuilder();
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            sb.append(audioItem.title);
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                sb.append(" (");
                if (hasArtist) {
                    sb.append(artist);
                    if (hasAlbum) {
                        sb.append(", ").append(album);
                    }
                    if (hasYear) {
                        sb.append(", ").append(year);
                    }
                }
                else if (hasAlbum) {
                    sb.append(album);
                    if (hasYear) {
                        sb.append(", ").append(year);
                    }
                }
                else if (hasYear) {
                    sb.append(year);
                }
                sb.append(")");
            }
            if (audioItem.isRemote()) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(audioItem.uri);
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            sb.append(audioItem.uri);
        }
        return this.getString(R.string.listening_to, sb.toString());
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * The fetch is cancelled so no callback posts dialogs after destruction, and the service
     * reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // With a track in the service the text is built from its now-playing text plus the uri
            // of a remote item; otherwise from this playlist's current item. Empty text falls back
            // to the app name.
            case R.id.share: {
                String shareText = "";
                if(audioService != null && audioService.hasTrack()) {
                	final String nowPlaying = audioService.getNowPlayingText();
	                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
	                	shareText = getString(R.string.listening_to, nowPlaying);
	                }
                	final AudioItem item = audioService.getCurrentItem();
	                if(item!=null && item.isRemote()) {
	                	if(shareText.length()>0) shareText += " ";
	                	shareText += item.uri;
	                }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                	shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items are reported handled only when a playlist exists; without one they
                // reach the superclass unapplied.
                if(playlist != null) {
                	handled = true;
                	this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                	handled = true;
                	this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                	handled = true;
                	this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion, so refreshPlaylistView restores
                // it once the new list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                handled = true;
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
        }
        // Shuffle items leave handled false, so after being applied they also reach the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the list position and current track are stored every time the activity
        // leaves the foreground.
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    /**
     * Dialog 2 is filled from the stored fields; each of five sections (artist, album, year,
     * server, description) shows its heading, line and text only when its text is non-empty.
     * Dialog 3 starts the fetch matching the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if(!this.showingTrackInfo || this.trackInfoView == null) break;
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                String trackInfoTitle = this.trackInfoTitle;
                if (textView != null) {
                    // A null or empty title shows the no-title string instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackInfoTitle);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is applied in a post, after the dialog has laid out the
                            // text, so the stored offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio521078.this.trackInfoScrollY);
                                }
                            });
                        }
                        break;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem audioItem = this.trackInfoItem;
                // No item means nothing to fetch; the error runnable is posted on the handler.
                if (audioItem == null) {
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                if (audioItem.source.isLiveStream()) {
                    // A uri that failed last time skips the network and shows the item's own data
                    // with an empty result.
                    if (this.isDifferentFromLastBad(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        final RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener() {
                            @Override
                            public final void onResult(final TrackInfo2 downloadResult) {
                            	Audio521078.this.showTrackInfo(audioItem, downloadResult);
                            }
                            
                            @Override
                            public final void onError(final String url, final int errorCode) {
                                // The failing uri is recorded so reopening the dialog for the same
                                // stream does not retry.
                                if (Audio521078.enabledFlag) {
                                    Audio521078.this.lastBadUrl = audioItem.uri;
                                    Audio521078.this.showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                                else {
                                    Audio521078.this.removeDialog(3);
                                    Audio521078.this.trackInfoTask = null;
                                    Audio521078.this.trackInfoItem = null;
                                    Audio521078.this.showToast(Audio521078.this.getString(R.string.metadata_unable_to_get_data));
                                }
                            }
                        };
                        final RemoteInfoTask audioFetcher = new RemoteInfoTask(listener);
                        this.trackInfoTask = audioFetcher;
                        audioFetcher.execute(new String[] { audioItem.uri });
                        break;
                    }
                    this.showTrackInfo(audioItem, TrackInfo2.empty());
                    break;
                }
                this.trackInfoItem = audioItem;
                final TrackInfoListener metadataListener = new TrackInfoDialogListener(this, audioItem);
                // Assets are opened from the playlist folder when one is set. Example: folder
                // "music" and uri "a.mp3" give "music/a.mp3"; no folder or an empty one uses the
                // uri as is.
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = audioItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, for example
                        // when it is absent; the catch below then clears the fetch state and
                        // reports the failure.
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio521078.this.removeDialog(3);
                                    Audio521078.this.showToast(Audio521078.this.getString(R.string.metadata_unable_to_get_data));
                                }
                            });
                        }
                    }
                    break;
                }
                // Anything neither a live stream nor an asset is read from its uri by
                // StreamInfoTask.
                final StreamInfoTask remoteInfoTask = new StreamInfoTask(metadataListener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { audioItem.uri });
                break;
            }
        }
    }
    
    /**
     * Marks the shuffle and repeat choices in the submenus to match the current modes; repeat
     * defaults to the off item for OFF or any unlisted mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
    	final MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            final SubMenu subMenu2 = item2.getSubMenu();
            if (subMenu2 != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item3 = subMenu2.findItem(checkedId);
                if (item3 != null) {
                    item3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grant array, as on a cancelled request, or a denial sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared in every case, so a stale index cannot be reused by a later request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED status triggers a new expansion, SAVED
        // a load accepting a file up to 24 hours old; other statuses do nothing.
        if(playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio521078_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED) this.loadPlaylist(86400000L);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause sets it back to
        // false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise the last stored value is saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the player service with the START action and PLAYER_TYPE 0 unless a bind is done or on
     * its way, binds the cache service, registers any unregistered receivers, then draws the
     * controls from what is known so far.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
        	this.bindRequested = true;
            final Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // These actions cover the service's state, now-playing text, position, track change
            // and error broadcasts.
            final IntentFilter intentFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if(this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.EvleVex.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.EvleVex.Audio521078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.EvleVex.Audio521078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.EvleVex.Audio521078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.EvleVex.Audio521078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.EvleVex.Audio521078.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Until onServiceConnected runs, audioService may be null, so this first draw may show the
        // idle state.
        this.updatePlaybackUi();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since that run
        // writes the file itself.
        if (this.playlistExpandable && !Audio521078_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding depends on serviceBound, which only the connection callback sets.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no swatch, leaving the control bar background unchanged; the text color is
        // applied in any case.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // The activity layout must contain the recycler, music controls stub and ad layout that
        // onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvleVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.EvleVex.Audio521078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the old one: true when the service holds none or the same playlist, and
                // only then does the service take the new object below.
                boolean serviceTakesPlaylist = Audio521078.this.audioService != null && (Audio521078.this.audioService.getPlaylist() == null || Audio521078.this.audioService.getPlaylist().isSameAs(Audio521078.this.playlist));
                // Modes are read before the swap, so saved preferences win over whatever the file
                // stored.
                final Playlist.RepeatMode repeatMode = Audio521078.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio521078.this.getShuffleMode();
                final Playlist playlist = Audio521078_PlaylistManager.getLastPlaylist();
                if(playlist!=null) {
                	Audio521078.this.playlist = playlist;
                	Audio521078.this.playlist.repeatMode = repeatMode;
                	Audio521078.this.playlist.shuffleMode = shuffleMode;
                    Audio521078.this.mergeServicePlaylist(Audio521078.this.playlist);
                    Audio521078.this.refreshPlaylistView();
                    Audio521078.this.updateModeIndicators();
                    // The merged playlist is written back to the file right away.
                    Audio521078.this.savePlaylist();
                    if(serviceTakesPlaylist) {
                        Audio521078.this.audioService.setPlaylist(Audio521078.this.playlist);
                        Audio521078.this.audioService.startPosition = 0;
                    }
                    Audio521078.this.updatePlaybackUi();
                    if (Audio521078.this.audioService != null && Audio521078.this.isPlayingCurrentPlaylist() && Audio521078.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    	Audio521078.this.startBlinking();
                    }
                }
            }
            else if ("com.EvleVex.Audio521078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio521078.this.expandPlaylist();
            }
            else if ("com.EvleVex.Audio521078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the extra save, since the expand request
                // already asked the manager to save.
                boolean serviceTakesPlaylist = Audio521078.this.audioService != null && (Audio521078.this.audioService.getPlaylist() == null || Audio521078.this.audioService.getPlaylist().isSameAs(Audio521078.this.playlist));
            	final Playlist.RepeatMode repeatMode = Audio521078.this.getRepeatMode();
            	final Playlist.ShuffleMode shuffleMode = Audio521078.this.getShuffleMode();
                final Playlist playlist = Audio521078_PlaylistManager.getLastPlaylist();
                if(playlist!=null) {
                	Audio521078.this.playlist = playlist;
                	Audio521078.this.playlist.repeatMode = repeatMode;
                	Audio521078.this.playlist.shuffleMode = shuffleMode;
                    Audio521078.this.mergeServicePlaylist(Audio521078.this.playlist);
                    Audio521078.this.refreshPlaylistView();
                    Audio521078.this.updateModeIndicators();
                    if(serviceTakesPlaylist) {
                        Audio521078.this.audioService.setPlaylist(Audio521078.this.playlist);
                        Audio521078.this.audioService.startPosition = 0;
                    }
                }
                Audio521078.this.stopRefreshAnimation();
            }
            else if (!"com.EvleVex.Audio521078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.EvleVex.Audio521078.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if(stringExtra!=null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch(PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: Audio521078.this.stopRefreshAnimation(); break;
                        default: break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts about a playlist other than this screen's are ignored entirely.
            final String action = intent.getAction();
            if (!Audio521078.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing already shows the pause button and a zero time, before any
                    // position arrives.
                    case Preparing: {
                        if(Audio521078.this.audioService != null) {
                        	Audio521078.this.setTrackTitle(Audio521078.this.audioService.getNowPlayingText());
                        }
                        Audio521078.this.updatePlayPauseButtons(true);
                        Audio521078.this.stopBlinking();
                        if (Audio521078.this.seekBar != null) {
                        	Audio521078.this.seekBar.setProgress(0);
                        }
                        Audio521078.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio521078.this.resetProgress();
                        Audio521078.this.updatePlayPauseButtons(false);
                        Audio521078.this.stopBlinking();
                        // A stop clears the title to empty, except when it already shows the
                        // no_track placeholder.
                        if (Audio521078.this.statusText != null && !Audio521078.this.statusText.equals(Audio521078.this.getString(R.string.no_track))) {
                            Audio521078.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio521078.this.updatePlaybackUi();
                        Audio521078.this.updatePlayPauseButtons(true);
                        Audio521078.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio521078.this.updatePlayPauseButtons(false);
                        Audio521078.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so row marks follow the player.
                final RecyclerView.Adapter adapter = Audio521078.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio521078.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    Audio521078.this.seekBar.setProgress(intExtra);
                    Audio521078.this.setCurrentTimeText(TimeFormat.format(intExtra));
                }
            }
            else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. A non-empty text arriving while
                // stopped is blanked, unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio521078.this.getString(R.string.no_track);
                }
                else if (Audio521078.this.audioService != null && Audio521078.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio521078.this.statusText != null && !Audio521078.this.statusText.equals(Audio521078.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio521078.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action) && "com.EvleVex.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio521078.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }
    
    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the background thread reads the activity's fields directly.
         */
        Audio521078 activity;
        
        /**
         * Returns whether any cache entry changed. With a service bound, each item's download flag
         * is checked against the file on disk, queued items are downloaded when auto download is
         * on, and play states follow the player; without one only the download flags are checked.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    final boolean playingThis = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the current item is an empty item, so
                    // every row is treated as not current.
                    final AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item, so a cancel from onStop
                    // ends it early.
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = AudioItem.areSame(audioItem, currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is gone, or with caching
                                    // disabled, loses its flag. Example: cache off and file
                                    // present still clears it.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                final AudioCacheService cacheService;
                                final CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Redraws the list only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
