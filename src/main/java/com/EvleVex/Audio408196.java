/*
 * Shows a playlist of audio tracks and plays them through a bound AudioService, while a second
 * bound AudioCacheService keeps per-track download and playback states. onCreate either builds the
 * playlist at once from resource arrays or asks Audio408196_PlaylistManager to load or expand it;
 * the manager's results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters, so service
 * references and broadcasts are live only between those two calls. Playback broadcasts drive the
 * seek bar, time labels, play/pause buttons and the paused blink. Shuffle and repeat modes are
 * persisted in shared preferences and pushed to both the local playlist and the service's
 * playlist.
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
 * context-menu listener for the PlaylistAdapter, so taps on rows and buttons all land in methods
 * of this class.
 */
public class Audio408196
extends AndromoActivity
implements View.OnClickListener,
           PlaylistAdapter.ItemClickListener,
           PlaylistAdapter.ContextMenuListener
{
    /**
     * The first three keys live in the activity's private preferences from getPreferences and are
     * written by saveScrollPosition. The repeat and playlist-mode keys live in the named file
     * returned by getPrefs, and getRepeatMode and getShuffleMode read them back.
     */
    private static final String SELECTED_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String SCROLL_POSITION_KEY = "listIndex";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Request codes for the storage permission request. The same values are kept in
     * pendingRequestCode, and onRequestPermissionsResult and onActivityResult switch on them to
     * pick the RingtoneManager sound type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Kept apart from 1 to 3, so that onActivityResult can tell the write-settings screen's result
     * apart from a sound request code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the row context menu. onContextItemSelected switches on the group id, while
     * the item id carries the row index, so the values must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_METADATA = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_INTERRUPT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog once per id and onPrepareDialog
     * runs on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The folder and name joined as "Audio408196/playlist_8" form the id set on every expander
     * built here. The filename is the file the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_FOLDER = "Audio408196";
    private static final String PLAYLIST_FILENAME = "Audio408196_playlist.json";
    private static final String PLAYLIST_NAME = "playlist_8";

    /**
     * When the cache service connects it selects CACHE_FILENAME, and mergeAndDelete is then called
     * with OLD_CACHE_FILENAME.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio408196_cache.dat";

    /**
     * Maximum age passed to loadPlaylist on a normal start and on restart: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms. onCreate passes 0 instead while a track info dialog is showing or being
     * fetched.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so at most one of each is registered at a time.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when the info dialog is first created. onPrepareDialog fills its fields on each
     * show, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, set by showTrackInfo and saved and restored across
     * recreation, so a dialog the system reopens shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewBadHtml compares a uri with this value, and a uri equal to it counts as not new. It is
     * saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * The track whose info the progress dialog is fetching. It is set before the progress dialog
     * is shown, because onPrepareDialog starts the fetch from it. It is cleared when info arrives,
     * on cancel, on a failed asset open and in onDestroy.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. onPrepareDialog fills the view only
     * while it is set, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Set when showRefreshAction runs before the options menu has a refresh item;
     * onCreateOptionsMenu then expands the item once it has found it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitleText, kept even when the view is missing. The handlers
     * compare it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    /**
     * -1 means the app name id has not been looked up yet; onCreate resolves it once.
     */
    int appNameId = -1;
    /**
     * Remember the sound request and row while a permission dialog or the write-settings screen is
     * open. Both at -1 means nothing is pending, and every path that finishes or abandons a
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Tints for the controls, recomputed by applyToolbarColors. The mode indicators use
     * accentColor when a mode is on and secondaryColor when it is off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The last valid toolbar swatch color, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It selects the
     * load/expand path in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification. It is consumed the first
     * time both the playlist and the service are ready, and then cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * bindRequested stops onStart and playTrackAt from binding a second time while a first bind is
     * still pending. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set by the cache connection callbacks; onStart binds only while it is false.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    private CacheSession cacheSession;
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags gate which context menu entries are added and acted on, and all start enabled.
     * shareActionEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created on first use and then reused, so each message updates the same Toast instead of
     * creating a new one.
     */
    private Toast toast = null;
    private boolean titleVisible = false;
    /**
     * Whenever BlinkTimer runs this runnable, it flips the current-time label between visible and
     * invisible; titleVisible holds the state the next run will set. It is started on pause, and
     * stopBlinking stops it and forces the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reschedules itself on the seek bar only while
     * the service is playing, so the chain ends by itself once playback pauses or stops.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. ProgressBar clamps the value into its
                    // range, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from info-task callbacks
     * run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Row from the "AutoPlayTrack" launch extra, -1 when absent. It is consumed by whichever of
     * refreshAdapter and onServiceConnected first finds both the playlist and the service ready.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    @Override // PlaylistAdapter.ItemClickListener
    public void onItemClick(final int rowIndex)
    {
        // A negative row, such as RecyclerView's NO_POSITION, is ignored.
        if (rowIndex < 0) return;
        playTrackAt(rowIndex);

        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    @Override // PlaylistAdapter.ContextMenuListener
    public void onCreateItemContextMenu(final ContextMenu menu, final int rowIndex)
    {
        // Entries are added only for a valid row. Each entry uses its action as the group id and
        // the row index as the item id, which onContextItemSelected decodes back.
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            final AudioItem track = playlist.getItem(rowIndex);

            // A null track at a valid index gets the generic header and no track info entry.
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_METADATA, rowIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; see isPhoneCapable.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_RINGTONE, rowIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, rowIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, rowIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, rowIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio408196_activity_title);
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

    /** @return The fully-qualified class names of this activity's parents. */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than being coded here.
        return  getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing this activity and the theme family name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The last step of a set-sound request, run once permissions are settled. It checks in order
     * that external storage is mounted, a playlist exists, the row is valid, the track is not a
     * live stream, and a ringtone is set only on a phone. The first failing check shows a toast
     * and nothing starts. On success SetRingtoneService receives the track, the playlist folder
     * and the RingtoneManager type.
     */
    private void startSetSoundService(final int trackIndex, final int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (trackItem != null) {
                    if (!trackItem.source.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE needs telephony.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName throws for unknown types. Callers here pass only the
                        // three RingtoneManager types it maps.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
     * The middle step of a set-sound request, after write-settings access is known. It records the
     * pending request, then asks for WRITE_EXTERNAL_STORAGE, first showing a rationale dialog when
     * the platform says one is due. If the permission is already granted, it maps the request code
     * to a RingtoneManager type and starts the service at once. A permission result returns to
     * onRequestPermissionsResult under the same request code.
     */
    private void requestSetSound(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field rather than the parameter because the answer
                                // arrives later; pendingRequestCode holds the same value unless
                                // another request has replaced it.
                                ActivityCompat.requestPermissions(Audio408196.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            } break;

                            // The No button also reaches this listener, because showConfirmDialog
                            // wires both buttons to it; any button other than Yes drops the
                            // request.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            } break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With the permission already held there is no callback to wait for, so the service
            // starts synchronously and the pending state is cleared right after.
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing telephony service counts as capable, so only a reported PHONE_TYPE_NONE blocks
     * ringtones. For example, a tablet reporting PHONE_TYPE_NONE loses the ringtone entry and gets
     * the Wi-Fi toast.
     */
    private boolean isPhoneCapable()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The first step when the app may not write system settings. It asks the user to open the
     * write-settings screen for this package, and the screen's result returns to onActivityResult
     * under REQUEST_WRITE_SETTINGS, which continues with requestSetSound if access was granted.
     * Declining or cancelling the dialog clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton)
            {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri must match the app's package for the settings
                        // screen to show this app's toggle.
                        intent.setData(Uri.parse("package:com.EvleVex"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type)
    {
        final int stringResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringResId = R.string.ringtone;
            } break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResId = R.string.notification_sound;
            } break;
            case RingtoneManager.TYPE_ALARM: {
                stringResId = R.string.alarm_sound;
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(stringResId);
    }

    /**
     * Builds the share text for a track. It starts from the title and appends the non-empty parts
     * among artist, album and year in parentheses, comma separated. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". A remote track adds a space and
     * its uri, and a track without a title uses its uri alone. The listening_to format is applied
     * even when the text is empty.
     */
    private String buildListeningText(final AudioItem track)
    {
        String text = "";

        if (track != null) {
            String title = track.title; if (title == null) title = "";
            if (title.length() > 0) {
                String artist = track.artist; if (artist == null) artist = "";
                String album = track.album; if (album == null) album = "";
                String year = track.year; if (year == null) year = "";
                final boolean hasArtist = artist.length() > 0;
                final boolean hasAlbum = album.length() > 0;
                final boolean hasYear = year.length() > 0;
                // The three branches keep the comma list free of leading or doubled separators:
                // album alone gives "(Album)", album and year give "(Album, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = track.isRemote() ? title + (title.length() > 0 ? " " : "") + track.uri : title;
            } else {
                // No title: the uri stands in if it is non-empty, otherwise the text stays empty.
                final String uri = track.uri;
                text = uri != null && uri.length() > 0 ? track.uri : text;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called with the fetched info, or TrackInfo2.empty(), when a fetch ends. It clears the
     * in-flight task state at once. Then, on the main thread, it removes the progress dialog,
     * fills the dialog fields and shows DIALOG_TRACK_INFO. This path always sets artist, album and
     * year to empty, so only the title, listener statistics and description can show.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast = "";
                    // The statistics block is built only for real info; empty info is recognised
                    // by identity with TrackInfo2.empty().
                    if (info != null && info != TrackInfo2.empty()) {
                        final String eol = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the track title, a blank
                        // line, then the song title; otherwise it is the track title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + eol + eol + info.getSongTitle() : track.title;
                        // A non-zero status shows as online. Each statistic goes on its own line
                        // using the platform line separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the track itself, not from the fetched info.
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Creates the track info dialog and the progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and clears its state, so the
                // next request starts fresh. Nothing happens if no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            } break;

            case DIALOG_TRACK_INFO: {
                // Kept in a field because the dialog is created once and reused, and
                // onPrepareDialog refills this view on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            // Both the OK and the cancel path clear the flag, so a later
                            // recreation does not bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    /**
     * Runs each time one of these dialogs is shown. For the info dialog it shows or hides each
     * heading, line and text trio depending on whether its field has text, then restores the
     * scroll. For the progress dialog this is where the fetch starts, chosen by track kind:
     * RemoteInfoTask for live streams, AssetInfoTask on an asset file descriptor, and
     * StreamInfoTask for the rest. Each task gets a listener bound to this activity and the track.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is not meant to be showing or the view was never inflated.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for artist, album, year, statistics and
                // description, and each view is null-checked because the layout may lack it.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) { descriptionText.setText(trackInfoDescription); descriptionText.setVisibility(View.VISIBLE); }
                    else return;
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    return;
                }
                // Reached only when the description text view exists and has text. The scroll is
                // posted so that it runs after the view has laid out the new content.
                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    scroll.post(new Runnable() {
                        public void run()
                        {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // gettingTrackInfo is set by the track info menu action and restored from saved state,
            // so a recreated activity restarts the fetch here.
            if (gettingTrackInfo != null) {
                final AudioItem track = gettingTrackInfo;

                // A live stream runs a RemoteInfoTask only when isNewBadHtml reports its uri as
                // differing from lastBadUrl; otherwise the dialog opens at once with empty info.
                if (track.source.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        gettingTrackInfo = track;
                        final RemoteInfoTask.ResultListener callback = new ItemDownloadResultListener(this, track);
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { track.uri });
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfo = track;
                    final TrackInfoListener callback = new TrackInfoLoadedListener(this, track);
                    // An asset is read through a file descriptor from the AssetManager, while
                    // other non-live tracks hand their uri to StreamInfoTask.
                    if (track.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = track.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Assets under a playlist folder are opened as folder/uri, so folder
                            // "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
                            // leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, track));
                            }
                        }
                    } else {
                        final StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { track.uri });
                    }
                }
            } else {
                // No pending track, for example after onDestroy cleared it, so an
                // unable-to-get-info message is posted.
                Handler h = handler;
                if (h != null) {
                    h.post(new ShowUnableToGetInfoRunnable(this));
                }
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadUrl, and false for null or an equal uri.
     * While lastBadUrl is null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(final String uri)
    {
        final boolean isNewBadHtml;

        if (uri != null && !uri.equals(lastBadUrl)) {
            isNewBadHtml = true;
        } else {
            isNewBadHtml = false;
        }

        return isNewBadHtml;
    }

    /**
     * Decodes a selection as group id = action and item id = row. Any recognised group counts as
     * handled even when its checks fail quietly, and unknown groups go straight to the superclass.
     * Sound actions pass through write-settings access, then storage permission, before
     * startSetSoundService runs.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int rowIndex = item.getItemId();
        boolean handled = false;

        // Items without a row index (-1) are not row actions and fall through to the superclass.
        if (rowIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Without write-settings access, the detour through the settings screen comes
                // first and requestSetSound follows from onActivityResult.
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_SET_RINGTONE, rowIndex);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, rowIndex);
                        }
                    }
                } break;
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_SET_NOTIFICATION, rowIndex);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, rowIndex);
                        }
                    }
                } break;
                case CONTEXT_MENU_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_SET_ALARM, rowIndex);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM, rowIndex);
                        }
                    }
                } break;
                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        // If the share text were empty, the app name would stand in as the subject
                        // of listening_to.
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(rowIndex);
                            if (track != null) {
                                String listeningTo = buildListeningText(track);

                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppConfig.getAppName(Audio408196.this, appNameId));
                                }
                                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                startActivity(shareIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } break;
                // Applies only to cacheable, non-live tracks. Without a bound cache service, a
                // DOWNLOAD intent starts the service with the uri and autoplay off; with one, the
                // bound service is called directly.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(rowIndex);
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", track.uri);
                                intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(track.uri);
                            }
                        }
                    }
                } break;
                // Cancel needs the bound service; when it is not bound, nothing is sent.
                case CONTEXT_MENU_CANCEL: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem track = playlist.getItem(rowIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                } break;
                // Play and interrupt both just start the row, replacing whatever the service was
                // playing.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_INTERRUPT: {
                    playTrackAt(rowIndex);

                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                } break;
                // Acts only when this playlist is the service's and the row is its current track,
                // so a row from another playlist cannot pause unrelated playback.
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                // Stop uses the same guard as pause: an active playlist and the current row.
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                // Only records the track and shows the spinner; onPrepareDialog starts the actual
                // fetch.
                case CONTEXT_MENU_METADATA: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(rowIndex);
                        if (track != null) {
                            gettingTrackInfo = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                } break;
                // For the current track of the active playlist it seeks to 0 and, when the cache
                // service is bound, zeroes the stored progress. For other rows only the stored
                // progress is zeroed, which needs the cache service. The list redraws only when
                // something changed.
                case CONTEXT_MENU_RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(rowIndex), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(rowIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                // Builds a PLAY intent for AudioService with the row, player type 0, the playlist
                // id, the manager action prefix and the title when present. It adds a
                // PendingIntent that loads the playlist file and wraps PLAY itself in an immutable
                // PendingIntent. That PendingIntent goes to the cache service's enqueueDownload,
                // or, without a bound service, travels as AUTOPLAY_INTENT in a DOWNLOAD intent.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(rowIndex);
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            // Each PendingIntent takes its own IdGenerator.next() request code,
                            // because Android treats PendingIntents with equal intents and an
                            // equal request code as the same one.
                            final int requestId = IdGenerator.next();
                            final Playlist queue = playlist;
                            final String title = track.title;
                            Intent play = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.EvleVex.extra.TRACK_INDEX", rowIndex);
                            play.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                            if (queue != null) {
                                play.putExtra("com.EvleVex.extra.PLAYLIST_ID", queue.id);
                            }
                            play.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio408196_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                play.putExtra("com.EvleVex.extra.TITLE", title);
                            }
                            final Intent loadPlaylist = Audio408196_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            play.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestId, play, PendingIntent.FLAG_IMMUTABLE);
                            // A null PendingIntent means nothing can start playback after the
                            // download, so the user gets an error toast and no download is queued.
                            if (pendingPlay != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, pendingPlay);
                                } else {
                                    final Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.EvleVex.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                    intent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(intent);
                                }

                                final String eventName = getEventName();
                                final String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;
                // Deletes the cached file, through the bound service when available and otherwise
                // through a DELETE intent that starts it.
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(rowIndex);
                        if (track != null) {
                            final Intent deleteIntent;
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                            } else {
                                deleteIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.EvleVex.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                } break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } // rowIndex != -1

        // Rows handled above return true, and everything else asks the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Handles the audio service's local broadcasts, but only while this playlist is the one the
     * service holds, so another screen's playback leaves this UI alone. STATE_CHANGED updates the
     * title, buttons, blinking and seek bar, then redraws the list; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (isCurrentPlaylistActive()) {
                if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.EvleVex.extra.STATE");
                    intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, because Enum.valueOf
                    // throws on null or on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing resets the bar and clock to zero and shows pause before any
                        // position arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        } break;

                        // refreshPlaybackUi also restarts the one-second position poll, which
                        // stopped while not playing.
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                        } break;

                        // While paused the clock label blinks, and the next Playing, Preparing or
                        // Stopped stops it.
                        case Paused: {
                            updatePlayPauseVisibility(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        } break;

                        // The title is blanked unless it already shows the no_track text, which
                        // stays visible.
                        case Stopped: {
                            resetSeekBarUi();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        } break;

                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped, a real text is
                    // blanked unless the title currently shows no_track or nothing has been set
                    // yet.
                    String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitleText(text);
                } else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
                    // currently ignored
                } else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    final String error = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Listens for the set-ringtone result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's loaded
     * playlist with the current repeat and shuffle modes, give it to the service when the service
     * has no playlist or the same one, and refresh the list. LOADED also saves the playlist and
     * refreshes playback. NOT_LOADED falls back to expanding from resources, and EXPANDED and
     * ERROR_EXPANDING end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.EvleVex.Audio408196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because isSameAs must compare the
                // service's playlist with the old one.
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read first and copied onto the new playlist, so a playlist coming
                // from the file keeps the user's current shuffle and repeat settings.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio408196_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateRemoteSessionRefs(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.EvleVex.Audio408196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was on file or it was too old, so the playlist is expanded from
                // the resource arrays, which ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.EvleVex.Audio408196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio408196_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateRemoteSessionRefs(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist was delivered.
                hideRefreshAction();

            } else if ("com.EvleVex.Audio408196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.EvleVex.Audio408196.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise; only ERROR_EXPANDING is acted on.
                final String statusName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        } break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * A background pass over the playlist that reconciles cache entries with the files on disk and
     * with the service's playback. The activity field must be set before execute(). It reads
     * activity fields on a worker thread and checks isCancelled before each track, and onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator right after construction; every access in doInBackground goes through
         * it.
         */
        Audio408196 activity;

        /**
         * Brings the cache service's item states in line with the playlist and the playback state.
         *
         * @param params Ignored.
         * @return Whether the list needs a refresh.
         */
        @Override
        protected Object doInBackground(final Object[] params)
        {
            boolean needUpdate = false;

            // Without a bound cache service there is nothing to reconcile, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A file counts as valid only when caching is enabled, the entry has a file name
                // and that file exists. For example, turning caching off makes every downloaded
                // entry invalid, so all of them are unmarked.
                final boolean autoCache = CachePrefs.isCacheEnabled();
                final boolean deleteQueueEnabled = CachePrefs.isAutoDownloadEnabled();
                final int count;
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    final boolean isPlaylistServiceAware = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, an empty placeholder stands in for
                    // the current item; the isPlaylistServiceAware checks below also guard that
                    // case.
                    final AudioItem currentTrack = isPlaylistServiceAware ? audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            final String uri = track.uri;
                            // Tells which row is the service's current track, used both for
                            // stale-state cleanup and for the state update at the end of the loop.
                            final boolean isCurrentTrack = AudioItem.areSame(track, currentTrack);

                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                // An entry flagged downloaded whose file is not valid loses the
                                // flag, and the list needs a redraw.
                                if (item.downloaded) {
                                    boolean hasValidItem = autoCache
                                            && activity.audioCacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();

                                    if (!hasValidItem) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasValidItem = autoCache
                                            && activity.audioCacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();

                                    if (hasValidItem) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                final CacheItem.CacheState downloadState = item.state;
                                // When isAutoDownloadEnabled is on, queued entries for cacheable,
                                // non-live tracks are started.
                                if (deleteQueueEnabled && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                // A track marked as playing or streaming that is not the current one gets stopped.
                                } else if (downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistServiceAware || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // Runs even for uris with no cache entry: the current track is marked
                            // STREAMING or PLAYING while playing, PAUSED when paused, and left
                            // alone when stopped.
                            if (isPlaylistServiceAware && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    final CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    needUpdate = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        } // if (track != null)
                    } // loop through playlist
                } else { // No audio service.
                    // No service, so only the file checks run; there is no current track whose
                    // playback state could be recorded.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            final String uri = track.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                if (item.downloaded) {
                                    boolean hasValidItem = autoCache
                                            && activity.audioCacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();

                                    if (!hasValidItem) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasValidItem = autoCache
                                            && activity.audioCacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();

                                    if (hasValidItem) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            } // if (activity.audioCacheService.containsItem(uri))
                        } // if (track != null)
                    } // loop through playlist
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed to Boolean, which onPostExecute unboxes.
            return needUpdate;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            // Runs on the main thread. A cancelled task or a pass without changes leaves the list
            // alone.
            final Boolean isNeededUpdate = (Boolean)result;

            if (isCancelled() || !isNeededUpdate) return;

            if (activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it accentColor, while SEQUENTIAL or any other
     * value resets the drawable and tints it secondaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
            case SHUFFLE:
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each for
     * SHUFFLE. The service's playlist is reshuffled only if there is no local playlist or its
     * order differs from the local one, so two playlists already in the same order are not
     * shuffled again. It then updates the indicator, persists the mode and shows a non-empty
     * message.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both fields point at one shared playlist, it has just been shuffled above,
                // so hasSameOrder should keep it from being shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously. getShuffleMode reads this preference, so the next
                // toggle in onClick sees the new mode.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * accentColor, and ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following SRC_IN call replaces this filter, so accentColor is what
                    // shows.
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and the local playlist, updates the indicator, persists it
     * under REPEAT_MODE_KEY and shows a non-empty message.
     */
    private void applyRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text)
    {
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
     * Yes and No go to the same listener, which tells them apart by the button constant;
     * dismissing with back or outside goes to cancelListener.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist.
     * Then, when both the playlist and the service are ready, it consumes a pending autoplay: the
     * explicit row first, otherwise row 0 on a fresh start. Playback starts only if the service is
     * stopped, or paused on another playlist, so a track already running here is not restarted.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio408196));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by saveScrollPosition, so a refresh or reload returns to the same
        // place.
        restoreScrollPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
        // onServiceConnected runs the same autoplay check, so whichever of the two finds both the
        // playlist and the service ready consumes it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isAudioActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isAudioActive) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean isAudioActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isAudioActive) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending and autoPlayOnStart is already false here, so returning skips
                // nothing.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named file, unlike getPreferences, which is keyed to this activity class and holds the
     * scroll state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF, and a stored string that is not a RepeatMode name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The saved preference wins. Only a null falls back to the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * Back from the write-settings screen: if access is now granted, the pending request continues
     * with the storage permission step in requestSetSound; otherwise it is dropped. The superclass
     * is always called.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // ActivityCompat.OnRequestPermissionsResultCallback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked, because a single permission is requested. A
        // denial starts nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // Cleared on every path, including the superclass path, so a stale row cannot reach a
        // later request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the first fully visible row and, with a playlist, its player state name and current
     * index, all in the activity's private preferences. restoreScrollPosition reads back only the
     * row.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            final int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            final int playlistIndex = scrollIndex == -1 ? 0 : scrollIndex;
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_POSITION_KEY, playlistIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(SELECTED_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing key scrolls to row 0.
     */
    private void restoreScrollPosition()
    {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int playlistIndex = preferences.getInt(SCROLL_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(playlistIndex);
            }
        }
    }

    /**
     * On bind it takes the service from the binder's serviceRef, refreshes the UI and resumes the
     * blink if this playlist is paused. It then reconciles the playlists and consumes any pending
     * autoplay, using the same rule as refreshAdapter.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives ours, paused at position 0
                // with autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Playback may start only if the service is stopped, or paused on a different
                // playlist; a track already playing or paused here is left as it is.
                final boolean isAudioActive = playlist.isSameAs(audioService.getPlaylist());
                final boolean canStart = audioService.isStopped() || (audioService.isPaused() && !isAudioActive);
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Every connect selects the current cache file, merges in the old one and starts a fresh
     * CacheSyncTask to reconcile states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            // cacheBound mirrors the connection; a disconnect also drops cacheSession.
            cacheBound = true;
            // Called before the sync task starts, so the sync reads from the selected cache file.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(OLD_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio408196.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Hands the newly loaded playlist to the audio service, carrying over the
     * service's current track and player state.
     */
    private void updateRemoteSessionRefs(final Playlist newPlaylist)
    {
        // Without a service, or with a null new playlist, the service is not touched.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When servicePlaylist.matches(playlist) is false, the current index carries over
                // to the new playlist: the service's index if it still points at the service's
                // current item, otherwise the current item found by identity and then by uri. A -1
                // or invalid index leaves the new playlist's own index.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other playlist is left alone and does not receive
                        // the new playlist.
                        return;
                    }
                    // For example, if the service is on row 3 and its current item is still row 3,
                    // row 3 becomes current in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the list shows the
                // right state for the current row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the current index locally. Then, if the adapter has a track at that row and the service
     * is known, it installs this playlist in the service and sends PLAY with the index. Without a
     * service only the index changes. It binds if not yet bound, otherwise it refreshes the UI at
     * once.
     */
    private void playTrackAt(final int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The track comes from the adapter rather than the playlist, so a row the adapter cannot
        // supply does not start playback.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes refreshPlaybackUi treat the title as unset and take
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Play resumes at the playlist's current index, or 0 without a playlist. Prev and next go
     * through the service when this playlist is active; otherwise they only move the local index
     * and redraw. Shuffle toggles between two modes, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS to OFF, showing a toast each time.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            final int id = view.getId();

            // Play installs this playlist in the service first, so pressing play always plays this
            // screen's list even if the service held another.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistActive implies audioService is non-null, which the intent below
                // relies on.
                if (isCurrentPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, which applyShuffleMode updates, so
                // repeated taps alternate.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // For example, three taps from OFF give ONE_TRACK, ALL_TRACKS and then OFF again.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState keeps the last
     * intended title.
     */
    private void setTrackTitleText(final String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause shows only when playing and this playlist is active. If the service is playing another
     * playlist, this screen still shows play.
     */
    private void updatePlayPauseVisibility(final boolean isPlaying)
    {
        final boolean showPauseButton = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing until the time view has been looked up, because forcing visibility needs the
     * view.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the clock back at zero without touching the total time.
     */
    private void resetSeekBarUi()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on each call, because onStop nulls it. When this playlist is
     * active it enables the bar, sets max and position from the service, sets the total time,
     * restarts the poll if playing and installs the seek listener. Otherwise it disables the bar,
     * resets everything to the no-track state and redraws the list.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet or the title is
                    // empty or no_track, so an error or stream text from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the one-second poll; progressUpdater keeps itself going only while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on the active playlist; the label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The central test used throughout: a service exists and holds the same playlist as this
     * screen.
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks that external storage is mounted before any file-writing step.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores in the manager a playlist built from an expander carrying the id, modes and owner
     * class, then starts EXPAND with the resource arrays and the file to save to. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.EvleVex.Audio408196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio408196_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_FOLDER + "/" + PLAYLIST_NAME;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads its input from this static slot, so it must be set before
        // startService.
        Audio408196_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio408196_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio408196_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio408196_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio408196_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to write the current playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.EvleVex.Audio408196.PlaylistManager.action.SAVE", null, this, Audio408196_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before the service starts, because the manager takes the playlist from this static
        // slot.
        Audio408196_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks the submenu entries that match the current modes; SHUFFLE and any unknown shuffle
     * value check the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final int itemId;
                switch (mode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final int itemId;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items leave handled false and so also reach the superclass. The repeat items act
     * only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
            // Menu shuffle passes no message, so no toast appears, unlike the indicator button.
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            // Shows a toast without moving the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            // The share text comes from the service's now-playing text plus the uri for a remote
            // track. Without a service track it uses the playlist's current track, and failing
            // both it uses the app name.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    final AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem track = playlist.getCurrentItem();
                    listeningTo = buildListeningText(track);
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
            } break;
            // The scroll is saved first, so the adapter refresh after the expand restores the same
            // row.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                handled = true;
            } break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * -1 means no swatch. The colors are recomputed from the title color either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int selectedTitleTextColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(selectedTitleTextColor);
    }

    /**
     * Play, pause, prev, next and the texts take accentColor. Shuffle and repeat take
     * secondaryColor, which the theme derives from the accent, until their own updates retint
     * them.
     */
    private void applyToolbarColors(final int selectedTitleTextColor)
    {
        ImageView view;
        TextView text;
        // -1 means no title color was picked; the toolbar theme's primary color is used then.
        if (selectedTitleTextColor == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            accentColor = selectedTitleTextColor;
        }
        // Falls back to the accent when the toolbar theme attribute is not set.
        secondaryColor = accentColor;
        final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), accentColor);
        }
        view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * The layout must contain the music_controls stub and the recycler that onCreate looks up.
     */
    @Override // AndromoActivity
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets things up in this order: inflate the controls stub, wire the buttons, set up the list,
     * restore the saved dialog, title and refresh state, read the autoplay extras, then choose
     * where the playlist comes from. If the manager is already busy, nothing starts and its
     * broadcasts will deliver the playlist. An expandable playlist loads from file; otherwise it
     * is built from resource arrays and shown at once.
     */
    @Override // AndromoActivity
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio408196_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep its own id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is required: the code here and the playback handlers dereference it without
        // a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        // Restores the track info state, the title text and the refresh flags, so dialogs and the
        // spinner survive recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh launch: recreation and a notification tap both keep the current
        // playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is mid-load or mid-expand, the result arrives later as a broadcast
        // instead.
        if (!Audio408196_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio408196_track_types, R.array.Audio408196_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While an info dialog must come back, max age 0 asks for a fresh load; otherwise
                // a file up to a day old is accepted.
                loadPlaylist(showingTrackInfo || gettingTrackInfo != null ? 0 : DAY_IN_MILLISECS);
            } else {
                // A non-expandable playlist comes straight from the four resource arrays, so it is
                // ready synchronously and refreshAdapter can show it now.
                Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(Audio408196.this);
                base.id = PLAYLIST_FOLDER + "/" + PLAYLIST_NAME;
                Playlist.PlaylistExpander expander = base
                    .fromResources(this, R.array.Audio408196_track_files, R.array.Audio408196_track_titles, R.array.Audio408196_track_descriptions, R.array.Audio408196_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // On recreation the saved flags already hold these values, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio408196_track_types, R.array.Audio408196_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio408196_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Record the current orientation.
        final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors apply until a toolbar swatch arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll is saved on every pause, so returning to the screen restores the row.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only for expandable playlists: an EXPANDED status expands again, and SAVED reloads a file up
     * to a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus playlistStatus = Audio408196_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.EvleVex.Audio408196.PlaylistManager.action.LOAD", null, this, Audio408196_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the dialog state and refresh flags read back in onCreate. The scroll offset is read
     * live from the view, since the field is only updated here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START action and the cache service, registers the three
     * receivers, and refreshes the UI. Binding is asynchronous, so the first refresh may show the
     * inactive state until onServiceConnected runs.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while an earlier one, for example from playTrackAt,
        // is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null; onStop nulls it, so every start registers a
        // fresh one.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.EvleVex.Audio408196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EvleVex.Audio408196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EvleVex.Audio408196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EvleVex.Audio408196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EvleVex.Audio408196.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the current state right away rather than waiting for the next service broadcast.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, cancels the sync, unbinds both services, unregisters the receivers and
     * drops the cached views, undoing onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio408196_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only bound connections are unbound; bindRequested is reset, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Cleared so the next refresh looks the views up again instead of using stale ones.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed; startProgressWhenActionReady is reset, so it will not reappear
        // by itself.
        hideRefreshAction();
    }

    /**
     * Share is always placed as an action when enabled. Refresh stays only while needRefreshAction
     * is set, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is off, the share item is removed from the menu entirely.
        if (shareActionEnabled) {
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
        // The menu item is cached for showRefreshAction and hideRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets a flag so
     * onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the deferred-start flag.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }
}
