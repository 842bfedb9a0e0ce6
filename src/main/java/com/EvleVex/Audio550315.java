/*
 * Shows a playlist of audio tracks with playback controls, drives a bound AudioService for
 * playback and a bound AudioCacheService for downloads, and lets the user share a track or set it
 * as ringtone, notification or alarm sound. onStart binds both services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so the live service calls happen
 * between those two callbacks. A fixed playlist is built at once from resource arrays. An
 * expandable one is loaded or expanded by Audio550315_PlaylistManager and handed back through
 * PlaylistManagerReceiver, which swaps it in, aligns the service with it and refreshes the list.
 * Playback changes come back as AudioServiceReceiver broadcasts and through a once-a-second
 * progress runnable, and shuffle and repeat modes kept in shared preferences take priority over
 * the playlist's own modes whenever they are read.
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
 * Activity that acts as the click listener for the transport buttons and as the row-click and
 * row-context-menu listener for its PlaylistAdapter. Much of its state is written by one callback
 * and read by a later one (service connection, broadcasts, dialogs, permission results). Fields
 * such as pendingTrackIndex, pendingTrackInfoItem and autoPlayTrack therefore act as hand-offs
 * between those callbacks, not as plain caches.
 */
public class Audio550315
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    // Static variables
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private static boolean sFirstRun = true;

    // App theme
    int appNameId = -1;

    // Permissions constants
    private static final int REQUEST_FILE_SAVE_RINGTONE_PERMISSION = 1;
    /**
     * Request codes 1 to 3 also serve as the pending sound type. requestRingtonePermission stores
     * one in pendingRingtoneType and passes it as the runtime permission request code, and
     * onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private static final int REQUEST_FILE_SAVE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_FILE_SAVE_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen. It differs from 1 to 3 so
     * onActivityResult can tell this result apart from the storage permission requests.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. The progress dialog starts a track-info lookup when it is prepared, and
     * showTrackInfo then removes it and opens the info dialog with the results.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Context-menu group ids. Each menu item's id is the playlist position of the row it was
     * opened on, so onContextItemSelected switches on the group and uses the item id as the track
     * index.
     */
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int REMOVE_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int PLAY_TRACK_ALT_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int DELETE_CACHE_GROUP_ID = 19;

    // Ringtone saving variables
    private int pendingRingtoneType = -1;
    /**
     * A value of -1 in both pending fields means no sound request is in progress. They carry the
     * chosen type and track across the permission dialogs and the settings screen, and each path
     * that ends a request puts them back to -1.
     */
    private int pendingTrackIndex = -1;

    // UI elements
    private ImageButton playButton;
    /**
     * Looked up lazily and kept, so updatePlayPauseButtons can swap play and pause visibility
     * without a findViewById on each state change.
     */
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. onStop and playTrackAt set it back to null, so the next setTrackTitle
     * looks it up again, and updatePlaybackUi treats null as "no title shown yet".
     */
    private TextView trackTitleView;

    // User interface variables
    private int primaryColor = 0xdfffffff;
    /**
     * Filled by applyThemeColors: primaryColor tints the play, pause, prev and next controls and
     * the text, and secondaryColor tints the shuffle and repeat indicators and marks their
     * inactive state.
     */
    private int secondaryColor = 0xdfffffff;

    // Context menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag controls both adding the matching item in onCreateItemContextMenu and acting on it
     * in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Options menu
    private boolean shareActionEnabled = true;

    // Runtime state
    private SeekBar seekBar;
    /**
     * Visibility to apply on the next blink tick. It flips on each tick, so the time text
     * alternates between shown and hidden while paused.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * they go through the saved-instance bundle so a recreated activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. While true,
     * onSaveInstanceState also records the dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured on save, restored on create
     * and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * When true, track 0 starts once both the service and the playlist are ready, checked in
     * onServiceConnected and refreshList. Each of them clears it after the check.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists, whose tracks
     * come from the playlist manager.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Records a spinner request made while refreshMenuItem was still null. onCreateOptionsMenu
     * shows the spinner once the item exists.
     */
    private boolean progressPending;

    // Service connections and broadcast receivers
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared on unbind. It stops onStart from binding a second
     * time while a connection is still on its way.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager. onStart creates and registers, and onStop unregisters and clears.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers use this in-process broadcast manager, so they only receive broadcasts
     * sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in the cache connection callbacks and in onStop. When it is false, onStart binds the
     * cache service again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects. No shown code sets it to a value.
     */
    private CacheSession cacheSession;
    /**
     * The latest CacheSyncTask started by the cache connection or by refreshList. onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    // Getting remote info
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info lookup is pending. It is set before showDialog so onPrepareDialog can start
     * the lookup, and it is parcelled on save so a recreated activity shows the dialog again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared by hasNewBadHtml: a live stream whose uri equals this value gets empty info without
     * a network lookup. It is restored from the saved-instance bundle.
     */
    volatile String lastBadUrl;

    // Playlist display
    private boolean resumedFlag;
    /**
     * Shared by saveListPosition and restoreListPosition, which read and scroll the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The options menu's refresh item, or null when the menu lacks it or has not been built yet.
     * The spinner methods then only record or clear progressPending.
     */
    private MenuItem refreshMenuItem;

    // Playback information
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by whichever of onServiceConnected or refreshList finds both the playlist and the
     * service first.
     */
    private int autoPlayTrack = -1;

    // Miscellaneous
    private int toolbarColor;
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Single toast that showToast reuses. Quick repeated taps on shuffle or repeat change its text
     * instead of stacking new toasts.
     */
    private Toast toast = null;

    // UI-thread handler
    private final Handler uiHandler = new Handler();

    /**
     * Both connections are created at construction and kept, because unbindService must receive
     * the same ServiceConnection object that was given to bindService.
     */
    private ServiceConnection serviceConnection = createServiceConnection();
    private ServiceConnection cacheServiceConnection = createCacheServiceConnection();

    // Blinks the playback time display while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The tick does nothing until currentTimeView has been looked up, which
            // setCurrentTimeText does on first use.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Example: starting from false, ticks give INVISIBLE, VISIBLE, INVISIBLE and so
                // on, as the field flips after each update.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the playback time once a second while playing
    private Runnable updateProgressTask = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs on the UI thread through seekBar.postDelayed. It does nothing once the service
            // or seek bar is gone, and onStop nulls the seek bar, which ends the loop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, and the time display
                    // then shows 0:00 instead of a formatted value.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable posts itself again only while the service reports playing, so
                    // the 1000 ms loop stops after a pause or stop. updatePlaybackUi posts it
                    // again when playback resumes.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio550315.this.updateProgressTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the playback connection. On connect it stores the service, refreshes the controls,
     * reconciles the service's playlist with ours and runs any pending auto-play.
     */
    private ServiceConnection createServiceConnection()
    {
        return new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder exposes the service object itself, so the activity calls its methods
                // directly as well as sending it action intents.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

                serviceBound = true;
                // Controls are refreshed before the playlist reconciliation below, so the seek bar
                // state first reflects whatever the service held on connecting.
                updatePlaybackUi();

                // A service found paused on this playlist restarts the blinking time display, as
                // the Paused broadcast would.
                if (audioService != null && isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    // Three cases. An empty service gets our playlist with auto-play off. A
                    // service already on an equal playlist makes its instance ours, so list and
                    // service share one object with one current index and player state. A service
                    // on another playlist is left alone.
                    if (tempPlaylist == null || tempPlaylist.size() == 0)
                    {
                        // Service does not have playlist yet, so set it
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        if (playlist.isSameAs(tempPlaylist))
                        {
                            playlist = tempPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // The adapter is switched to the shared instance so row highlighting
                            // follows the service's current index.
                            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.setPlaylist(tempPlaylist);
                            }
                        }
                    }

                    // Auto-play may start only when the service is idle: stopped, or paused on a
                    // different playlist. Example: service paused on this same playlist gives
                    // false, so the pending auto-play is dropped and the paused track stays.
                    boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0)
                    {
                        if (canStart)
                        {
                            playTrackAt(autoPlayTrack);
                        }
                        // Cleared whether or not playback started, so the intent's auto-play is
                        // tried only once.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (canStart)
                        {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }

                }
                setShuffleModeIcon(getShuffleMode());
                setRepeatModeIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0)
            {
                // Only the bound flag is cleared. audioService keeps its last value until
                // onDestroy sets it to null.
                serviceBound = false;
            }

        };
    }

    /**
     * Builds the cache connection. On connect it chooses the shared cache file, merges the
     * per-activity file into it and starts a CacheSyncTask to reconcile the playlist with the
     * cache.
     */
    private ServiceConnection createCacheServiceConnection()
    {
        return new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                // Order matters: the shared file is selected first so mergeAndDelete has a target
                // to merge the per-activity file into.
                cacheBound = true;

                // Select the cache file for use
                audioCacheService.selectFile("audio_cache.dat");

                // Merge any existing cache file for this activity
                audioCacheService.mergeAndDelete("Audio550315_cache.dat");
                // A new sync task per connection. Its owner must be set before execute, because
                // doInBackground reads every field through it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio550315.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                // The session is dropped along with the flag, and onStart binds again later
                // because cacheBound is false.
                cacheSession = null;
            }
        };
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the -1 RecyclerView uses for NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds items only for a valid row. Every item's id is the row position, and the group id
     * selects the action handled in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Must be valid track
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            // With no item, the header falls back to a generic title and the track-info item is
            // left out, but the sound and share items are still added.
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                // The ringtone item needs a device with a phone type. Notification and alarm items
                // are offered on any device.
                if (isPhoneTypeKnown())
                {
                    menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled)
            {
                menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio550315_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled here. Whether access was granted is
        // read back with canWriteSettings, not from resultCode.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION)
        {
            // When granted, the interrupted request carries on to the storage permission step with
            // the type and row saved before the settings screen opened.
            if (canWriteSettings())
            {
                // Permission granted
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    // Check the file write permission
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // Refused: the pending request is dropped, so a later result cannot act on a stale
                // track index.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        int viewId;
        if (v == null)
        {
            return;
        }
        viewId = v.getId();
        // Play hands the service our whole playlist and starts it at the playlist's current index,
        // or at 0 with no playlist.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                Intent startIntent;
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        // Pause and stop are sent as action intents, with the action strings taken from the bound
        // service.
        if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;
        }

        if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;
        }

        // When the service holds this playlist, the service moves to the previous track. Otherwise
        // only our playlist's current index moves and the list is redrawn to show it, without
        // starting playback.
        if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else
            {
                // Not controlling playlist
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                // Not controlling playlist
                if (playlist != null)
                {
                    // Same split as prev. The MANUAL reason is passed when the user advances the
                    // local playlist.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
            // state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so such items go straight to the superclass.
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case RINGTONE_GROUP_ID:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // From Android 6.0 (API 23), changing system sounds needs write-settings
                        // access. Without it the user is sent through the settings screen first,
                        // and onActivityResult resumes the request from the saved type and index.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(REQUEST_FILE_SAVE_RINGTONE_PERMISSION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_FILE_SAVE_RINGTONE_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case NOTIFICATION_SOUND_GROUP_ID:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(REQUEST_FILE_SAVE_NOTIFICATION_PERMISSION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_FILE_SAVE_NOTIFICATION_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case ALARM_SOUND_GROUP_ID:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(REQUEST_FILE_SAVE_ALARM_PERMISSION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_FILE_SAVE_ALARM_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                // Shares the selected row's text, not the playing track's. No intent is started
                // when there is no playlist or item, and a toast says why.
                case SHARE_GROUP_ID:
                {
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        String nowPlayingText;
                        String shareText;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                nowPlayingText = getNowPlayingText(audioItem);
                                shareText = nowPlayingText;
                                // getNowPlayingText already wraps its text in the listening_to
                                // string, so this check looks at the formatted result. Only an
                                // empty result falls back to the app name.
                                if (nowPlayingText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Download-then-play only for cacheable, non-live items. The play intent is
                // wrapped in a PendingIntent given to the cache service with the download,
                // carrying the row index, player type, playlist id, manager action prefix,
                // optional title and a wrapped load request for Audio550315_playlist.json.
                case PLAY_GROUP_ID:
                {
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            // Taken before the intent is built, and a second IdGenerator value is
                            // used for the load PendingIntent, so the two never share a request
                            // code.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                intent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio550315_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                intent.putExtra("com.EvleVex.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio550315_PlaylistManager.createLoadIntent(this, "Audio550315_playlist.json");
                            intent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // Both PendingIntents use FLAG_IMMUTABLE alone, so an existing PendingIntent with
                            // the same request code and an equal Intent (extras are not compared)
                            // would be returned with its old extras. A fresh IdGenerator code for
                            // each one keeps a new track index and title from being lost.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                            if (autoPlayIntent != null)
                            {
                                // Use the AudioCacheService to download the file and then play it
                                if (audioCacheService != null)
                                {
                                    // With the cache service bound, the download is queued by a
                                    // direct call. Otherwise the same request goes out as a
                                    // DOWNLOAD intent, which starts the cache service if needed.
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    // Create an intent to send to the service
                                    Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    // Enqueue the item for download
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only. The direct download call is used when the cache service is bound,
                // and a DOWNLOAD intent with AUTOPLAY false otherwise. Live and non-cacheable
                // items are skipped.
                case DOWNLOAD_GROUP_ID:
                {
                    // Download but do not play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                // Create an intent to send to the service
                                Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service, and nothing is sent when it
                // is not bound.
                case REMOVE_DOWNLOAD_GROUP_ID:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached file for the row, directly when bound or through a DELETE
                // intent otherwise.
                case DELETE_CACHE_GROUP_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                // Create an intent to send to the service
                                Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case TRACK_INFO_GROUP_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Show the track information
                            pendingTrackInfoItem = audioItem;
                            // onPrepareDialog for this id reads pendingTrackInfoItem, set just
                            // above, and starts the lookup that matches the item's source.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Both play groups share the row-click path, so a menu play behaves like tapping
                // the row.
                case PLAY_TRACK_GROUP_ID:
                case PLAY_TRACK_ALT_GROUP_ID:
                {
                    // Play
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PAUSE_GROUP_ID:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause, stop and reset act on the service only when it holds this
                        // playlist and the chosen row is its current track. For any other row,
                        // pause and stop do nothing, but the item still counts as handled.
                        boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (match)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case STOP_GROUP_ID:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (match)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Reset rewinds a matching playing track to 0 and clears its stored progress. For
                // any other row only the stored progress is cleared, which needs the cache
                // service. Example: the service plays row 2 and row 5 is reset, so only
                // setItemProgress with row 5's uri and 0 runs.
                case RESET_GROUP_ID:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (match)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        // The list is redrawn only when something was reset, so rows showing
                        // progress are updated.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    // Groups not handled here go to the superclass, which returns its own result
                    // instead of true.
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is expected to have set the content view by now, since everything below
        // looks views up with findViewById.
        super.onCreate(savedInstanceState);

        boolean isTrackInfoShowing;

        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550315_activity_title);

        // Inflate the music controls
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedMusicControls = musicControlsView.inflate();
            if (inflatedMusicControls == null)
            {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // The null checks let fields that are already set be reused, and each found button gets
        // this activity as its click listener.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Set up the recycler view for the playlist
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout must supply R.id.recycler. It is used here without a null check, and later
        // handlers call getAdapter on it directly.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache the app theme
        if (appNameId == -1)
            appNameId = AppConfig.getAppNameId(this);

        if (savedInstanceState != null)
        {
            // Restores the track-info state written by onSaveInstanceState, including the scroll
            // offset and the pending lookup.
            isTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = isTrackInfoShowing;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A lookup still pending when the activity was destroyed counts as a showing dialog,
            // which also changes the maximum age of the playlist load below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                isTrackInfoShowing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back in the title view right away, before any service broadcast
            // arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore the progress and action refresh pending flags
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored flags keep the refresh item and spinner consistent with a load or expansion
            // that is still running in the manager.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            isTrackInfoShowing = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The launching intent can name a track to auto-play. -1 means none, and the value is
            // used when the service connects or the list refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // With the manager idle, the playlist source is chosen now. An expandable playlist is
        // loaded from its saved JSON and arrives through PlaylistManagerReceiver. A fixed one is
        // built here from resource arrays.
        if (!Audio550315_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio550315_track_types,
                    R.array.Audio550315_track_files);
            if (playlistExpandable)
            {
                // Normally a saved copy up to 86400000 ms (24 hours) old is accepted, and
                // PLAYLIST_NOT_LOADED makes the receiver expand it afresh.
                refreshNeeded = true;

                // When the track info dialog is being restored, load without a maximum age
                loadPlaylistFromManager(showingTrackInfo || isTrackInfoShowing ?
                        0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so the fixed and expanded builds carry one
                // playlist id.
                playlistExpander.id = "Audio550315/playlist_10";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio550315_track_files,
                        R.array.Audio550315_track_titles,
                        R.array.Audio550315_track_descriptions,
                        R.array.Audio550315_track_types);
                playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Modes come from the saved preferences, so a rebuilt playlist keeps the user's
                // shuffle and repeat choice.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                // refreshList creates the adapter and runs any auto-play the service is ready for.
                refreshList();
            }
        }
        else
        {
            // The manager is busy. A fresh start recomputes the flags, while a restored bundle
            // already has them. The spinner shows only while the manager is expanding, and the
            // playlist arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio550315_track_types,
                        R.array.Audio550315_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio550315_PlaylistManager.isExpanding(this))
            {
                // Expanding or loading saved playlist
                showRefreshSpinner();
            }
        }

        // Set the stream control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE)))
                .getDefaultDisplay();
        if (display != null)
        {
            // Saves the display rotation in the rotation field.
            rotation = display.getRotation();
        }

        // Apply the theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;
        int layoutId;

        switch (id)
        {
            // The progress dialog's cancel aborts a running lookup and removes the dialog, so the
            // next showDialog builds a fresh one. With no task set, cancelling only closes it.
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            // The info view is inflated once and kept in trackInfoView. onPrepareDialog fills it
            // from the trackInfo fields each time the dialog is shown.
            case DIALOG_TRACK_INFO:
            {
                layoutId = R.layout.audio_track_info;

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(layoutId, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Closing by OK or cancel clears the flag, so onSaveInstanceState stops
                        // recording the scroll position and the dialog is not treated as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem shareMenu;
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is always shown in the app bar with its icon, or the item is removed
        // when sharing is turned off.
        if (shareActionEnabled)
        {
            shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that need refreshing. A spinner requested
        // before the menu existed is shown now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stop the track info task if it is currently running
        if (trackInfoTask != null)
        {
            // Cancels a lookup still running so its callback does not post dialogs for a destroyed
            // activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Drops the service reference last, after the lookup fields are cleared.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId())
        {
            // The scroll position is saved before re-expanding so refreshList can scroll back to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // The service's text is used only when it has a track, and the no_track
                // placeholder is never shared. Remote tracks add their uri after the text.
                if (audioService != null && audioService.hasTrack())
                {
                    // Get the track title
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 &&
                            !description.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, description);
                    }

                    // Append the track address when it is shared with the text
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current row is shared, using the
                    // same formatting as the context-menu share.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // Last fallback: a listening_to line with the app name.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                            AppConfig.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The repeat options need a playlist. Without one the item is not marked handled and
            // goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The shuffle options apply even without a playlist, but they leave handled false, so
            // the superclass also receives the item.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the first fully visible row and the playlist state to this activity's preferences.
        saveListPosition();
        resumedFlag = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        String newTrackTitle;
        TextView titleView;
        View lineView;
        View headingView;
        String property;

        if (id == DIALOG_TRACK_INFO)
        {
            // Fills the info dialog only while it is meant to be showing and its view has been
            // inflated.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text, so the
                        // title line is never blank.
                        newTrackTitle = trackInfoTitle;
                        if (newTrackTitle == null || newTrackTitle.length() <= 0)
                        {
                            newTrackTitle = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(newTrackTitle);
                    }

                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    // For each optional field, the heading, divider line and text are shown only
                    // when the value is non-empty, and all three are hidden with GONE otherwise,
                    // so no empty section remains.
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    property = trackInfoArtist;
                    if (property != null && property.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(property);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    property = trackInfoAlbum;
                    if (property != null && property.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(property);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                    }

                    // Year of release
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    property = trackInfoYear;
                    if (property != null && property.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(property);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                    }

                    // Shoutcast meta data information
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    property = trackInfoShoutcast;
                    if (property != null && property.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(property);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                    }

                    // The description section also restores the saved scroll offset, since it is
                    // the part that can run longer than the dialog.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    property = trackInfoDescription;
                    if (property != null && property.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (titleView != null)
                        {
                            titleView.setText(property);
                            titleView.setVisibility(View.VISIBLE);

                            // Scroll to last saved y-position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the current layout pass.
                                // Scrolling before the ScrollView has measured its content would
                                // have nothing to scroll.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                    }

                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            AudioItem item = pendingTrackInfoItem;
            // Preparing the progress dialog is what starts a lookup. With no pending item, a
            // NoItemRunnable is posted instead.
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    // For a live stream, the fetch runs only when the URI differs from
                    // lastBadUrl. Otherwise the dialog opens at once with empty info, and no
                    // network lookup is made.
                    if (hasNewBadHtml(item.uri))
                    {
                        // The pending item is set before the task starts, so a save during the
                        // fetch still records it.
                        pendingTrackInfoItem = item;
                        RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // No lookup: the info dialog opens with the empty TrackInfo2, which
                        // showTrackInfo treats as having no stream metadata.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    // Assets and streams share one Audio550315$17 callback built from this
                    // activity and the item.
                    Audio550315$17 callback = new Audio550315$17(this, item);
                    if (item.isAsset())
                    {
                        // Asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String pathName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when it has one. Example:
                            // folder "sounds" with uri "a.mp3" opens "sounds/a.mp3". An empty or
                            // null folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder))
                                pathName = folder + "/" + pathName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened clears the lookup state and posts a
                            // FailedItemRunnable, so the progress dialog does not stay open with
                            // no task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new FailedItemRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Stream
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        // The task is kept in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (uiHandler != null)
            {
                uiHandler.post(new NoItemRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle and repeat mode menu options
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Ticks the sub-menu item matching the current mode. Any shuffle mode other than
                // SEQUENTIAL ticks shuffle-on.
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF is the default, so a repeat mode not listed below also ticks repeat-off.
                int id = R.id.repeat_mode_off; // Default (off)
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions,
                                           int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty
        switch (requestCode)
        {
            case REQUEST_FILE_SAVE_RINGTONE_PERMISSION:
                // The request code is the pending type, and the index saved by
                // requestRingtonePermission picks the track. An empty grant array means the dialog
                // was dismissed and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_FILE_SAVE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_FILE_SAVE_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, including codes handed to the superclass, so each request is
        // used once.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the stopped state, the manager's status decides what happens. EXPANDED
        // runs the expansion again, SAVED reloads the JSON with the 24-hour maximum age, and other
        // statuses leave the playlist as it is.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio550315_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromManager(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Sets resumedFlag before the base class returns its retained object. onPause sets it back
        // to false.
        resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle save)
    {
        super.onSaveInstanceState(save);

        // Parcelled only while a lookup is pending. onCreate treats its presence as a dialog being
        // shown.
        if (pendingTrackInfoItem != null)
        {
            save.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        save.putString("LastBad7Html", lastBadUrl);
        save.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no value is written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                save.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Written whether or not the dialog is open, so a restored dialog has its contents before
        // any new lookup.
        save.putString("TrackInfoTitle", trackInfoTitle);
        save.putString("TrackInfoAlbum", trackInfoAlbum);
        save.putString("TrackInfoArtist", trackInfoArtist);
        save.putString("TrackInfoYear", trackInfoYear);
        save.putString("TrackInfoShoutcast", trackInfoShoutcast);
        save.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress and action refresh pending flags
        save.putBoolean("StartProgressWhenActionReady", progressPending);
        save.putBoolean("NeedRefreshAction", refreshNeeded);
        save.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saved so onCreate can put the title back at once.
        save.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reset the podcast player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the playback service
        if (!serviceBound && !serviceBindRequested)
        {
            // Binds with a START intent, and BIND_AUTO_CREATE creates the service if it is not
            // running. onServiceConnected then finishes the setup.
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound)
        {
            // The cache service is bound whenever onStart finds it unbound.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast
        if (audioServiceReceiver == null)
        {
            // The receiver hears state, now-playing text, position, track and error broadcasts. It
            // ignores them while the service is on another playlist.
            IntentFilter audioServiceFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.EvleVex.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
            }
        }

        // Registered for the manager's loaded, not-loaded, saved, expanded and error results. The
        // broadcast names carry this activity's prefix.
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerServiceFilter = new IntentFilter("com.EvleVex.Audio550315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerServiceFilter.addAction("com.EvleVex.Audio550315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerServiceFilter.addAction("com.EvleVex.Audio550315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerServiceFilter.addAction("com.EvleVex.Audio550315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerServiceFilter.addAction("com.EvleVex.Audio550315.PlaylistManager.broadcast.ERROR");
            playlistManagerServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerServiceFilter);
            }
        }

        // Update the enabled states of the playback controls
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the state of the playlist
        if (playlistExpandable && !Audio550315_PlaylistManager.isSaving(this))
        {
            // Hands the current playlist to the manager to save as JSON, unless a save is already
            // running.
            savePlaylist();
        }

        // Cancelled first so the task's isCancelled checks end its loop before the cache service
        // is unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Both bind flags are cleared, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and their fields set to null, so onStart registers fresh
        // ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so they are looked up again after a restart, and the
        // updateProgressTask loop stops because it needs seekBar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int appColor)
    {
        // A toolbar color of -1 means none, and the music controls keep their background.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The app color is still applied when the toolbar color is missing.
        applyThemeColors(appColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName()
    {
        // Lower-casing "Audio" gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item: title, then artist, album and year in parentheses, then
     * the uri for remote tracks, all wrapped in the listening_to string. Example: title "Song", no
     * artist, album "Live" and year "1999" for a local track give "Song (Live, 1999)".
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;

            String name;
            String artist;
            String album;
            String year;
            String address;

            name = audioItem.title;
            // Without a title, the text is the uri alone, with no metadata in parentheses and no
            // second copy of the uri. A null item gives an empty text, which is still wrapped.
            if (name == null || name.length() <= 0)
            {
                // The track address is used in place of a missing title
                name = audioItem.uri;
                if (name != null && name.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
            else
            {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the present values are joined with ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    name += " (";
                    if (hasArtist)
                    {
                        name += artist;
                        if (hasAlbum)
                        {
                            name += ", " + album;
                        }
                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            name += album;
                            if (hasYear)
                            {
                                name += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            name += year;
                        }
                    }

                    name += ")";
                }

                // Append the track address when it is shared with the text
                if (audioItem.isRemote())
                {
                    address = audioItem.uri;
                    // A space separates the title from the uri.
                    if (name.length() > 0)
                    {
                        name += " ";
                    }
                    name += address;
                }

                nowPlayingText = name;
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types used by setAsSound have names, and any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private SharedPreferences getPrefs()
    {
        // One private preferences file keyed by name, holding the saved shuffle and repeat modes.
        return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // Reached only when getPrefs returns null, because the saved lookup otherwise defaults to
        // OFF.
        if (repeatMode == null)
        {
            // Default to the repeat mode in the playlist or the audio service
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // As with repeat: the preference defaults to SEQUENTIAL, so the playlist and service
        // fallbacks run only with null preferences.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            // Default to the shuffle mode in the playlist or the audio service
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // constant name. setRepeatMode stores name(), so renaming a constant breaks
            // preferences that are already saved. Because of the OFF default, the result is null
            // only when getPrefs returns null.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException when the stored string under PLAYLIST_MODE
            // is not a ShuffleMode constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        return shuffleMode;
    }

    private boolean hasNewBadHtml(String html)
    {
        // True for a non-null uri that differs from lastBadUrl. A null uri gives false.
        return (html != null && !html.equals(lastBadUrl));
    }

    private boolean canWriteSettings()
    {
        boolean permission;
        int currentAPIVersion = Build.VERSION.SDK_INT;
        // Below API 23 no special access is needed, so the result is always true there.
        if (currentAPIVersion >= Build.VERSION_CODES.M)
        {
            permission = Settings.System.canWrite(this);
        }
        else
        {
            permission = true;
        }
        return permission;
    }

    private boolean isPhoneTypeKnown()
    {
        // A ringtone is only offered on devices that have a phone type
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a known phone type, so the ringtone item is then
        // still offered.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts. A read-only state differs from MEDIA_MOUNTED, so it
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null)
        {
            // True whenever the service holds a playlist that isSameAs ours, whether it is
            // playing, paused or stopped.
            playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return playingThisPlaylist;
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // False with no bound cache service or an empty file name. Otherwise it asks the cache
        // service for the file's path and checks that the file exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks the storage permission for a pending sound request. Granted: the sound is set at
     * once. Refused before: a rationale dialog comes first. Otherwise the system prompt opens, and
     * onRequestPermissionsResult finishes the request.
     */
    private void requestRingtonePermission(int type, int itemId)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = itemId;

        // Write-external-storage is required because SetRingtoneService is sent the track to save
        // as a sound file.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted yet and must be requested
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show a reason for requesting this permission before asking for it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The rationale's Yes button reads pendingRingtoneType
                                        // when clicked, so the request code still matches the type
                                        // saved above.
                                        ActivityCompat.requestPermissions(Audio550315.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // No, or any other button, drops the pending request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            else
            {
                // Show the permission request dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // The type doubles as the request code, so the result handler can tell which sound
                // was asked for.
                return;
            }
        }
        else
        {
            // The permission has already been granted
            switch (type)
            {
                case REQUEST_FILE_SAVE_RINGTONE_PERMISSION:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_FILE_SAVE_NOTIFICATION_PERMISSION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_FILE_SAVE_ALARM_PERMISSION:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished synchronously, so the pending fields are cleared here.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int itemId)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = itemId;

        // Both dialog buttons share one listener, and which tells them apart.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the system screen that grants the settings write permission
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The uri names the package com.EvleVex, so it must match the
                                // app's package for the settings screen to show this app.
                                intent.setData(Uri.parse("package:com.EvleVex"));
                                // The result comes back to onActivityResult under request code 50.
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining drops the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * JSON. The result returns as PLAYLIST_EXPANDED, and the spinner shows meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.EvleVex.Audio550315.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550315_PlaylistManager.class);

        // The playlist built here has only id, load mode, modes and owner set. It goes to the
        // manager through its static slot before the expand intent is sent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio550315/playlist_10";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Static hand-off slot in the manager. expandPlaylist and savePlaylist put a playlist
        // there, and the receiver reads the result back with getLoadedPlaylist.
        Audio550315_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550315_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550315_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550315_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550315_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550315_playlist.json");
        // Expanding also saves, so a later LOAD can find the JSON file.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    private void loadPlaylistFromManager(long maxAgeMillis)
    {
        Intent intent = new Intent("com.EvleVex.Audio550315.PlaylistManager.action.LOAD", null, this,
                Audio550315_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550315_playlist.json");
        // A saved copy older than maxAgeMillis is expected to be refused by the manager, which the
        // receiver answers with PLAYLIST_NOT_LOADED by expanding afresh.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the service the newly loaded playlist while keeping its place. The current track is
     * found in the new list and the service's player state is carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service's playlist does not match ours, the sync goes on only if the
                // new playlist isSameAs the service's. Otherwise the service keeps its own
                // playlist.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the current item is searched in the
                    // new list, first as an item and then by uri. Example: the playing item sits
                    // at 4 in the old list and 6 in the new one, so index 6 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list shows the right state for the
                // current row.
                newPlaylist.playerState = audioService.getState();
            }
            // The service ends up holding the new playlist at start position 0, including when it
            // had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the current playlist in the list, restores the scroll position, starts a cache sync if
     * the cache service is bound, and runs any auto-play the service is ready for.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // Set the adapter if it has not been initialized
        if (recyclerView.getAdapter() == null)
        {
            // The adapter gets this activity as its context, row-click listener and context-menu
            // listener, and uses the row layout for this activity.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio550315);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Update the playlist data
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
            {
                // Later calls only swap the playlist in the existing adapter, so the list keeps
                // its state.
                listAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition, or row 0 when none is saved.
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }

        // Auto-play if a track has been specified or auto-play is pending
        if (playlist != null && audioService != null)
        {
            boolean playerIsPlayingThisPlaylist;
            // Same idle rule as onServiceConnected: play only if the service is stopped, or paused
            // on another playlist. The explicit track wins over the generic pending flag.
            if (autoPlayTrack >= 0)
            {
                playerIsPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerIsPlayingThisPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                playerIsPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerIsPlayingThisPlaylist))
                    playTrackAt(0);
            }
            else
            {
                // Nothing pending, so the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Activity.getPreferences uses a file named after this activity class. The key
            // listIndex defaults to row 0.
            int playlistIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(playlistIndex);
            }
        }
    }

    private void saveListPosition()
    {
        int firstVisibleItemPosition;

        if (layoutManager != null)
        {
            // The first fully visible row. When none is fully visible the result is NO_POSITION,
            // which is stored as 0.
            firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                firstVisibleItemPosition = 0;
            }
        }
        else
        {
            return;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor settingsEditor = preferences.edit();
            if (settingsEditor != null)
            {
                settingsEditor.putInt("listIndex", firstVisibleItemPosition);
                if (playlist != null)
                {
                    // Player state and current track are stored beside the scroll position under
                    // playerState and currentTrack.
                    settingsEditor.putString("playerState", playlist.playerState.name());
                    settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously before onPause returns.
                settingsEditor.commit();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, our playlist, the indicator and the saved preference.
     * A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        setRepeatModeIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by constant name, the form getSavedRepeatMode reads back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Checks before handing a track to SetRingtoneService: storage mounted, playlist present,
     * valid row, not a live stream, and a phone type for ringtones. Each failed check gives its
     * own toast instead.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        AudioItem audioItem = null;

        if (isExternalStorageMounted())
        {
            // Set as sound of the type specified
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    // A live stream cannot be used as a sound
                    if (!audioItem.source.isLiveStream())
                    {
                        // Only the ringtone needs a phone type. Notification and alarm sounds go
                        // ahead on any device.
                        if (isPhoneTypeKnown() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Save the sound and set it in a service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder (to locate asset
                            // files) and the type. Its outcome is broadcast as RINGTONE_SET or
                            // ERROR.
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // A live stream has no fixed file, so the toast names the sound type it
                        // could not be used as.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.EvleVex.Audio550315.PlaylistManager.action.SAVE", null, this,
                Audio550315_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550315_playlist.json");
        // The playlist goes through the manager's static slot, and the SAVE intent only names the
        // target file.
        Audio550315_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String time)
    {
        // The view is looked up on first use and kept, and the blink timer and resetBlinking use
        // the same reference.
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            // Set the formatted playback time
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            // Set the formatted total time
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text)
    {
        // Save the status text
        statusText = text;

        // statusText is updated even when the title view is missing, so a later save still records
        // it.
        if (trackTitleView == null)
            trackTitleView = (TextView) this.findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons use one listener and the callers switch on which. Back or outside touch
        // calls cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Plays a row. Our playlist's index moves first, so the service receives the playlist already
     * at that track, and then a play intent with the index is sent.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter, item or service nothing is played,
        // though the playlist index has already moved.
        AudioItem audioItem = (listAdapter != null ? listAdapter.getItem(position) : null);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Dropped so the next setTrackTitle finds the title view again.
            trackTitleView = null;
            // Not bound yet: bind with the same start intent and return. onServiceConnected then
            // refreshes the controls.
            if (!serviceBound)
            {
                // Bind to service after start
                serviceBindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the enabled states of the playback controls
            updatePlaybackUi();
        }
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls with them. The literal
     * 0xffffffff is the int -1, so onCreate's call applyThemeColors(-1) takes the derive branch,
     * and a missing toolbar theme leaves primaryColor at its previous value.
     */
    private void applyThemeColors(int appColor)
    {
        // Without a color, derive it from the toolbar theme
        if (appColor == 0xffffffff)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                appColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));

                primaryColor = appColor;
            }
        }
        else
        {
            primaryColor = appColor;
        }

        // Secondary starts equal to primary and is replaced by the theme's secondary color when a
        // toolbar theme exists.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Set the playback control button colors
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(primaryColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    private void setRepeatModeIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                // Each mode sets its own icon. ONE_TRACK and ALL_TRACKS use the primary tint as
                // the active color, while OFF uses the secondary tint.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                // OFF and any other mode share the plain repeat icon in the secondary color.
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleModeIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                // The tint alone shows the mode: primary for SHUFFLE, secondary for SEQUENTIAL.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Switching to shuffle reorders our playlist at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Apply the mode to the playlist held by the audio service too
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when hasSameOrder does not report it in
            // our order, or when we have no playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        setShuffleModeIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by constant name under PLAYLIST_MODE, read back by getSavedShuffleMode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void showRefreshSpinner()
    {
        // Without the refresh item, the request is only recorded, and onCreateOptionsMenu replays
        // it once the menu exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears the pending request either way, so a late menu build does not show a finished
        // spinner.
        progressPending = false;
    }

    /**
     * Callback target of the lookup tasks. It clears the lookup state at once and posts the dialog
     * work to the UI handler, which replaces the progress dialog with the info dialog built from
     * the item and the fetched info.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Replace the progress dialog with the track information dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Update the dialog data
                    String metadata;
                    // Identity test against TrackInfo2.empty(): only real stream info adds the
                    // song title and the status block.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String newlineText = System.getProperty("line.separator");
                        // The stream's song title goes under the item title, separated by two line
                        // breaks.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newlineText + newlineText + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines joined by the system line separator: online or offline
                        // status, current and unique listeners, peak, maximum, and bitrate.
                        metadata = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newlineText + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                newlineText + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +
                                newlineText + getString(R.string.metadata_max_listeners,
                                info.maxListeners) +
                                newlineText + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        metadata = "";
                    }
                    // Artist, album and year are always set empty here, so only the title, stream
                    // status and description sections appear.
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog triggers onPrepareDialog, which copies the fields set above into
                    // the view.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Reuse the toast if it has been created already
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            // The text replaces the last message, so quick presses show only the newest one.
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and play or pause button from the service. It needs the
     * seek bar: without R.id.seekbar nothing is updated.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        // Update the seekbar and the enabled state of the playback controls
        if (seekBar != null)
        {
            // The controls are active only when the service holds this playlist. Otherwise
            // everything resets to the no-track display.
            if (audioService != null && isPlayingThisPlaylist())
            {
                // Enable the seekbar
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int progress;
                    int max;
                    String time;

                    // The seek bar's maximum is the track duration, so progress and seeking both
                    // use the service's position units.
                    max = audioService.getDuration();
                    seekBar.setMax(max);

                    // A non-placeholder title already on screen is kept. The service's text is
                    // used when the view is missing, nothing was shown, or it shows no_track.
                    if (!(trackTitleView != null && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))))
                    {
                        // Update the displayed title
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    progress = audioService.getCurrentPosition();
                    // A position of -1 resets the display to 0:00.
                    if (progress != -1)
                    {
                        // Set the formatted playback time
                        seekBar.setProgress(progress);
                        time = TimeFormat.format(progress);
                    }
                    else
                    {
                        // Reset the formatted playback time
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    // A duration of -1 also shows 0:00.
                    progress = audioService.getDuration();
                    if (progress != -1)
                    {
                        time = TimeFormat.format(progress);
                    }
                    else
                    {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    // Keep updating the progress while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(updateProgressTask, 1000L);
                }
                else
                {
                    // No current track
                    seekBar.setProgress(0);
                }

                // Enable position manipulation by the user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. setProgress calls from this class arrive with
                        // fromUser false and are ignored here.
                        if (fromUser && audioService != null)
                        {
                            // This is a user driven request to seek to a certain position
                            if (isPlayingThisPlaylist())
                            {
                                // The service is asked to seek only when it is on this playlist,
                                // but the time text follows the drag either way.
                                audioService.seekTo(progress);
                            }
                            // Update the elapsed time displayed
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Update the enabled states of the playback controls
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disable the seekbar and show the start icon
                seekBar.setEnabled(false);
                // The inactive state: disabled bar at 0, play button shown and times at 0:00.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // Reset the playback time display
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stops any pause blinking and leaves the time visible.
                resetBlinking();

                // Un-highlight the selected list item
                RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                // The adapter is redrawn so no row stays highlighted.
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean updateState)
    {
        boolean show;
        // Pause replaces play only when the caller says playing and the service is on this
        // playlist.
        if (updateState && isPlayingThisPlaylist())
        {
            show = true;
        }
        else
        {
            show = false;
        }
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);

        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void resetBlinking()
    {
        // Only runs once the time view has been found. Stopping the timer can leave the text
        // hidden, so it is made visible again.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ===========================================================================
    // Inner classes
    // ===========================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. State changes update the buttons, blinking
     * and list; position and text changes update the display; errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored entirely while the service plays some other playlist, and
            // errors from it are not shown.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a missing or unknown STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing shows the new title, switches to the pause button and zeroes the
                    // position before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Set the formatted playback time
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs the full refresh, which sets the duration and starts the
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;

                    // Paused shows the play button and starts the blink. The progress loop has
                    // stopped by itself, since isPlaying is now false.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the playback time
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Stopped zeroes the display, and a real title is replaced by an empty one
                    // while the no_track placeholder stays.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Set the formatted playback time
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinking();

                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Refresh the list highlighting
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                // Every state change redraws the list so the current row's highlight follows the
                // state.
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }

            // Position change
            if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position arrives in the seek bar's units, and a missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);

                    // Set the seek bar progress
                    seekBar.setProgress(seekPosition);

                    // Set the formatted playback time
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }

            // Now-playing text
            if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitle = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // on screen, new text clears the title instead.
                if (newTitle == null || newTitle.length() == 0)
                {
                    newTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Stopped: clear the title
                    newTitle = "";
                }
                setTrackTitle(newTitle);
                return;
            }

            // Error
            if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.EvleVex.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title, and a null message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes playlists back from the manager. Loaded or expanded ones replace ours and are synced
     * to the service and the list, not-loaded triggers an expansion, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.EvleVex.Audio550315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap, so it checks the old playlist: the service follows the
                // new list only if it held nothing or held ours.
                boolean mustMatchPlayingSong = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Get the existing playlist repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, so the user's modes carry over to the new
                // playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the new playlist
                Playlist tempPlaylist = Audio550315_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null)
                {
                    // The loaded playlist replaces ours, and its stored modes are overwritten by
                    // the current ones.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync before the list refresh, so refreshList's auto-play check sees the
                    // service already holding the new playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    setShuffleModeIcon(getShuffleMode());
                    setRepeatModeIcon(getRepeatMode());

                    // Saved again right away, so the file carries the current modes.
                    savePlaylist();

                    // Synchronize the audio service with the new playlist
                    if (mustMatchPlayingSong)
                    {
                        // Hands the new playlist to the service when it was idle or on our old
                        // list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the controls against the new playlist, and restarts the blink if the
                    // service is paused on it.
                    updatePlaybackUi();

                    // Restart blink timer if necessary
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.EvleVex.Audio550315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.EvleVex.Audio550315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as the loaded case, but without a save, since expanding already saved,
                // and it hides the spinner started by expandPlaylist.
                boolean mustMatchPlayingSong = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Get the existing playlist repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the new playlist
                Playlist tempPlaylist = Audio550315_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    setShuffleModeIcon(getShuffleMode());
                    setRepeatModeIcon(getRepeatMode());

                    if (mustMatchPlayingSong)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when no playlist came back, so the spinner does not stay.
                hideRefreshSpinner();
            }
            else if ("com.EvleVex.Audio550315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.EvleVex.Audio550315.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has a handler.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.EvleVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass over the playlist that lines up each cache record with the files on disk,
     * the cache settings and current playback. It returns Boolean true when any record changed, so
     * onPostExecute redraws the list. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and views are used. All access goes through this
         * field, not the outer instance.
         */
        Audio550315 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Stays false when no record changed, so the list is not redrawn.
            boolean result = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                int size;
                int i;

                // Get cache settings
                boolean allowCache = CachePrefs.isCacheEnabled();
                // Both settings are read once per pass, and every item is judged with the same
                // values.
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                final AudioService audioService = owner.audioService;
                if (audioService != null)
                {
                    // Synchronize cache state with playback state
                    boolean playlistIsOnPlayer = owner.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for
                    // current, so no row matches.
                    AudioItem current = (playlistIsOnPlayer ? audioService.getCurrentItem() :
                            AudioItem.empty());

                    size = owner.playlist.size();
                    // isCancelled is checked on every item, so the cancel in onStop ends the loop
                    // early.
                    for (i = 0; i < size && !isCancelled(); i++)
                    {
                        // Get the track item from the playlist
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String address = audioItem.uri;
                            boolean matchingItem = AudioItem.areSame(audioItem, current);
                            // Only items the cache already tracks have their download state
                            // checked.
                            if (owner.audioCacheService.containsItem(address))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(address);

                                if (cacheItem.downloaded)
                                {
                                    // A downloaded record loses its flag when caching is off or
                                    // its file is gone. Example: the user turns caching off, so
                                    // every downloaded record is marked not downloaded.
                                    if (!(allowCache && owner.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setItemDownloaded(address, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // DOWNLOADED state without the flag: the flag is set back if
                                    // the file still exists, and the record is reset to NONE
                                    // otherwise.
                                    if (allowCache && owner.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // File exists from before
                                        owner.audioCacheService.setItemDownloaded(address, true);
                                    }
                                    else
                                    {
                                        // Remove the cache item
                                        owner.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Read from the record fetched before any updates in this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued items start downloading, except
                                // live or non-cacheable ones.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
                                    {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsOnPlayer || !matchingItem))
                                {
                                    // The item is no longer being played
                                    owner.audioCacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The playing row's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as it is.
                            if (playlistIsOnPlayer && matchingItem)
                            {
                                // Set the state of the item being played
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(address, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(address, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(address, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // Skips the result flag, since nothing was written.
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Synchronize cache state with the settings
                    size = owner.playlist.size();
                    // No service bound: only files and settings are checked, without touching
                    // playback states.
                    for (i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String address = audioItem.uri;
                            if (owner.audioCacheService.containsItem(address))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(address);

                                if (cacheItem.downloaded)
                                {
                                    // A downloaded record whose file exists under enabled caching
                                    // is already correct and is skipped.
                                    if (allowCache && owner.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // File exists from before
                                        continue;
                                    }
                                    // Flag cleared because the file is gone or caching is off.
                                    owner.audioCacheService.setItemDownloaded(address, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // DOWNLOADED state without the flag: restored if the file
                                    // exists, and reset to NONE otherwise.
                                    if (allowCache && owner.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // File exists from before
                                        owner.audioCacheService.setItemDownloaded(address, true);
                                    }
                                    else
                                    {
                                        // Remove the cache item
                                        owner.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    // Other states need no change without a service.
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The Boolean is autoboxed into the Object result that onPostExecute unboxes.
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast and unboxing below have a value
            // to work with.
            Boolean cacheUpdated = (Boolean)result;

            // A cancelled task or an unchanged cache leaves the list alone, and a null recycler
            // view skips the redraw.
            if (!isCancelled() && cacheUpdated && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Repaint the list
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
