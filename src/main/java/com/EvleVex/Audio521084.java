/*
 * Runs an audio playlist screen: it gets a playlist either built straight from resource arrays or
 * loaded and expanded by Audio521084_PlaylistManager, lists it in a RecyclerView, and drives
 * playback by binding to AudioService and sending it action intents. A second binding to
 * AudioCacheService lets context-menu actions download, cancel, reset or delete cached copies,
 * which CacheSyncTask reconciles with the files on disk. Results come back as local broadcasts
 * handled by AudioServiceReceiver and PlaylistManagerReceiver, which update the seek bar, times,
 * title, buttons and list. onStart binds and registers, and onStop saves, unbinds and unregisters,
 * so code reading the shared playlist, audioService and cacheService fields checks them for null.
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

public class Audio521084 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. updateSeekBar
     * and AudioServiceReceiver compare it with the no_track string to tell a real title from the
     * placeholder, and it is saved under StatusText across recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time text, and active
     * shuffle and repeat indicators. applyThemeColors overwrites it when given a color or when the
     * toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors sets it to primaryColor,
     * or to a color derived from primaryColor through the toolbar theme when that theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected and onStop
     * reset serviceBound but leave this reference, so a non-null value does not prove that the
     * binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before the bindService calls and cleared in onStop together with serviceBound. While it
     * is true, onStart does not bind again.
     */
    private boolean bindPending = false;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a service plays it, if
     * allowed, and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * True only for a fresh launch that was not opened from the notification. It asks to play
     * track 0 once both a playlist and a service exist, unless autoPlayTrack names a track, and it
     * is cleared after the first attempt either way.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private int toolbarColor;
    private Playlist playlist;
    private CacheSession cacheSession;
    private static boolean firstRun = true;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is true for playlists the manager can
     * expand, and it is restored from the bundle.
     */
    private boolean needRefreshAction;
    private boolean retainedInstance;
    private boolean playlistExpandable;
    /**
     * Refresh item kept so that its action view can be expanded and collapsed as the progress
     * animation. It is null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh began before refreshMenuItem existed, so onCreateOptionsMenu starts
     * the animation once the item is there. It is saved under StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the item
     * context menu and the handlers for those entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Resource id of the app name used in share text. onCreate looks it up once while it is still
     * -1.
     */
    int appNameId = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Static, so every instance uses the same checker. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean shareMenuEnabled = true;
    /**
     * True while the track info dialog (id 2) is meant to be shown. Its OK and cancel handlers
     * clear it, and it is saved so that onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2. onCreateDialog creates it, and onPrepareDialog and
     * onSaveInstanceState search it for the section views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it, and showTrackInfo resets it to zero for a new item.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections. showTrackInfo fills them and onPrepareDialog hides any
     * section whose text is null or empty. All of them are saved to and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * GettingTrackInfo so that a recreated screen resumes the fetch, and it is cleared when the
     * fetch ends, fails or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri that hasNewHtml treats as not new. A live stream with this uri skips the remote fetch
     * and shows empty metadata. It is saved under LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Pending sound request, carried across the confirm dialog, the system settings screen and the
     * permission prompt. The type is 1, 2 or 3 for ringtone, notification or alarm, and the item
     * id is the list position. Both fields return to -1 when the request is finished or abandoned.
     */
    private int permRequestType = -1;
    private int permRequestItemId = -1;
    /**
     * Built when the activity is constructed, so it posts to that thread's looper. Dialog work
     * from the info fetch goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for one item. With a title, the name is the title plus a parenthesised
     * list of whichever of artist, album and year are present, then the uri for remote items.
     * Without a title, the uri alone is the name. Example: title Song, no artist, album LP and
     * year 1999 give Song (LP, 1999). The name is always wrapped in the listening_to string, so a
     * null item still yields that string around an empty name.
     */
    private String format(final AudioItem item) {
        String itemName = "";
        if (item != null) {
            final String trackTitle = item.title, trackArtist = item.artist, trackAlbum = item.album, trackYear = item.year;
            // A field counts as present only when it is non-null and non-empty, so empty strings
            // never produce stray commas or empty parentheses.
            final boolean haveTitle = trackTitle != null
                    && trackTitle.length() > 0, haveArtist = trackArtist != null
                    && trackArtist.length() > 0, haveAlbum = trackAlbum != null
                    && trackAlbum.length() > 0, haveYear = trackYear != null
                    && trackYear.length() > 0;

            if (haveTitle) {
                itemName = trackTitle;
                boolean haveExtraData = haveArtist || haveAlbum || haveYear;
                if (haveExtraData) {
                    itemName += " (";
                    // The artist leads when present, and album and year follow after commas.
                    // Without an artist, the album leads and the year follows, or the year stands
                    // alone.
                    if (haveArtist) {
                        itemName += trackArtist;
                        if (haveAlbum) {
                            itemName += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            itemName += ", " + trackYear;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            itemName += trackAlbum;
                            if (haveYear) {
                                itemName += ", " + trackYear;
                            }
                        }
                        else if (haveYear) {
                            itemName += trackYear;
                        }
                    }
                    itemName += ")";
                }

                // The uri is appended only in the titled branch, because the untitled branch
                // already uses the uri as the whole name.
                if (item.isRemote()) {
                    itemName += itemName.length() > 0 ? " " : "";
                    itemName += item.uri;
                }
            }
            else {
                // Use URL.
                final String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    itemName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemName);
    }

    /**
     * Connection for AudioService. On connect it reconciles the screen's playlist with the
     * service's, applies any pending autoplay and refreshes the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceRef. The code below checks
            // audioService for null, so it tolerates a null result.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs first so that the seek bar, times, title and buttons reflect whatever the
            // service is already doing.
            updateSeekBar();

            // Handle case when service is already playing.
            if (audioService != null) {
                // A service that is already paused on this playlist restarts the blinking time
                // display that the Paused broadcast would otherwise have started.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final AudioService svc = audioService;
                final Playlist plSvc = svc.getPlaylist();
                // A service with no playlist, or an empty one, receives this playlist with
                // autoplay off, so binding alone never starts sound.
                if (plSvc == null || plSvc.size() == 0) {
                    // Service has no playlist, so send current playlist.
                    svc.setPlaylist(playlist);
                    svc.startPosition = 0;
                    svc.setAutoPlay(false);
                }
                else {
                    // When the service already holds an equivalent playlist, the activity and the
                    // adapter adopt the service's instance, so index and state changes made by
                    // either side are seen by both.
                    if (playlist.isSameAs(plSvc)) {
                        playlist = plSvc;
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // Service has the same playlist, so use its instance.
                        svc.startPosition = 0;
                        svc.setAutoPlay(false);
                        if (adapter != null) {
                            adapter.setPlaylist(plSvc);
                        }
                    }
                }

                // Now play at selected position if selected on launch.
                final boolean canStart = svc.isStopped() || (svc.isPaused() && !playlist.isSameAs(svc.getPlaylist()));
                // An explicit track wins over the generic request. Both flags are reset whether or
                // not playback began, so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn because getShuffleMode and getRepeatMode can fall back to
            // the playlist or to the service that is now known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection for AudioCacheService. On connect it prepares the cache file and starts a
     * CacheSyncTask; on disconnect it drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Both calls run before the sync task starts, so the task reads the cache only after
            // selectFile and mergeAndDelete have run with these fixed file names.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio521084_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist, the services and the recycler through host, so host
            // must be set before execute.
            cacheTask.host = Audio521084.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session is dropped when the cache service goes away.
            cacheSession = null;
        }
    };

    // Toggles visibility of the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility and then the flag. titleVisible starts false, so
                // the first tick hides the time and the second shows it again.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;

    /**
     * True whenever the service holds a playlist judged the same as this one, whatever its
     * playback state, paused and stopped included. The control updates and the handling of service
     * broadcasts depend on this test.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Changing system sounds needs the write-settings grant only from API 23 (M); earlier versions
     * always pass.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second step of setting a sound, reached once write-settings access is known. It records the
     * request and checks the storage permission. If the permission is held, the sound is set at
     * once. If not, a rationale dialog or a direct prompt asks for it with a request code equal to
     * type, so onRequestPermissionsResult maps code 1, 2 or 3 back to ringtone, notification or
     * alarm and reads the stored item id.
     */
    private void setSoundWithPermission(final int type, final int itemId) {
        permRequestType = type;
        permRequestItemId = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Yes asks for the permission. No, or any other button, abandons
                                // the request by clearing both pending fields.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio521084.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permRequestType = -1;
                                        permRequestItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button also abandons
                                // the request.
                                permRequestType = -1;
                                permRequestItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Example: type 2 with the permission already granted calls setAsSound(itemId,
            // TYPE_NOTIFICATION) directly, then clears the pending request.
            switch (type) {
                case 1: {
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permRequestType = -1;
            permRequestItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds as an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        Intent intent = new Intent("com.EvleVex.Audio521084.PlaylistManager.action.LOAD", null, this,
                Audio521084_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521084_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Periodically update the progress bar so user knows audio is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service reports no position. The bar is still given
                // -1, which a ProgressBar clamps to its minimum, and the text reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself every second only while playing. After a pause or
                // stop the loop ends until updateSeekBar posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * First step when write-settings access is missing. It explains the need, and on yes opens the
     * system screen for this package with request code 50. The pending type and position stay set,
     * so onActivityResult can resume through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {
        permRequestType = type;
        permRequestItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch settings so that user can allow app to change system settings.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.EvleVex"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permRequestType = -1;
                                permRequestItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permRequestType = -1;
                        permRequestItemId = -1;
                    }
                }
        );
    }

    /**
     * A single Toast is reused and only its text changes, so repeated status messages update one
     * toast. Null or empty text shows nothing.
     */
    private void showToast(final String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * A primary of -1 means no color was supplied. The toolbar theme's primary color is then used
     * if the theme attribute resolves; otherwise primaryColor keeps its value. secondaryColor is
     * derived from primaryColor through the same theme, or equals it. Views are looked up afresh
     * on each call, so the controls inflated from the stub in onCreate are tinted even before the
     * cached view fields are set.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = primary;
            }
        }
        else {
            this.primaryColor = primary;
        }
        // Default for when the toolbar theme does not resolve: the indicators then share the
        // primary tint.
        secondaryColor = this.primaryColor;
        final int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0) {
            // Dim down the text color from primary color (title).
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolBarTheme),
                    primaryColor);
        }
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the dimmer tint here. updateShuffleIcon and updateRepeatIcon switch
        // them to primaryColor when a mode is active.
        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. If all pass, it hands the item, the playlist folder and the sound type to
     * SetRingtoneService; each failure shows its own long toast. Example: on a device without
     * telephony, TYPE_NOTIFICATION proceeds, while TYPE_RINGTONE shows the
     * unable_to_set_ringtone_on_wifi message.
     */
    private void setAsSound(final int listItem, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range position yields null and the could-not-get-item toast rather
                // than an exception.
                item = playlist.isValidIndex(listItem) ? playlist.getItem(listItem) : null;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view lazily and caches it. If there is no such view, the text is dropped.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track at the given position and asks the service to play it.
     *
     * @param position Zero-based index of item to play.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is stored even when no service is bound yet. The Play button sends the
            // playlist's current index, so it later starts from this track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. With no adapter, or no item at that position, nothing
        // is sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            final AudioService svc = audioService;
            if (svc != null) {
                // The service gets this playlist before the play intent, so TRACK_INDEX refers to
                // positions in it. Autoplay stays off, so only the intent starts playback.
                svc.setPlaylist(playlist);
                svc.startPosition = 0;
                svc.setAutoPlay(false);
                final Intent intent = new Intent(svc.getPlayAction(), null, Audio521084.this,
                        audioService.getClass());
                intent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the title test in updateSeekBar pass, so
                // the new track's now-playing text replaces the old title.
                titleView = null;
                // If the binding is gone, the play intent is also used to bind again, and
                // onServiceConnected then refreshes the controls. Otherwise the controls refresh
                // at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the fixed word and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types used here to their display labels. Any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resid;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resid = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resid = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resid = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(resid);
    }

    /**
     * Shows the track title.
     *
     * @param trackTitle Text to display.
     */
    private void setTrackTitle(final String trackTitle) {
        // Stored before the view lookup, so the text survives a missing view and is saved with the
        // instance state.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Registers a playlist shell as the manager's current playlist, carrying this screen's id, the
     * current shuffle and repeat modes and the owner class. It then asks the manager to expand
     * that shell from the four resource arrays and to save the result to the playlist file.
     * PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING, later stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.EvleVex.Audio521084.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521084_PlaylistManager.class);
        // Same id as the playlist built from resources in onCreate.
        final String playlistId = "Audio521084/playlist_12";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistId;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio521084_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521084_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521084_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521084_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521084_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                "Audio521084_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the list. The first call creates the adapter; later calls swap
     * the playlist into it. Then the saved scroll position is restored. A bound cache service
     * triggers a fresh CacheSyncTask, because the one started on connect may have run before this
     * playlist existed. Finally, if the service is connected, any pending autoplay is applied as
     * in onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521084);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            // The list came after the cache service connected: sync it with the cache now.
            if (cacheService != null) {
                cacheTask = new CacheSyncTask();
                cacheTask.host = this;
                cacheTask.execute();
            }

            if (playlist != null) {
                final AudioService svc = audioService;
                if (svc != null) {
                    // isPlaying here holds the same may-start test as canStart in
                    // onServiceConnected: the service is stopped, or paused on another playlist.
                    // Example: a service playing any list gives false, so the autoplay request is
                    // dropped without interrupting it.
                    final boolean hasAudio = playlist.isSameAs(svc.getPlaylist()),
                            isPlaying = svc.isStopped()
                            || svc.isPaused() && !hasAudio;
                    if (autoPlayTrack >= 0) {
                        if (isPlaying) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    }
                    else {
                        // With no pending request the method returns early, and autoPlayPending is
                        // already false.
                        if (!autoPlayPending) {
                            return;
                        }
                        if (isPlaying) {
                            playTrackAt(0);
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat choices under PLAYLIST_MODE and
     * REPEAT_MODE. It is separate from the activity's own preferences, which hold the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order is the saved preference, then the playlist, then the service, then OFF.
     * Because loadRepeatPref supplies OFF when nothing is stored, the saved preference decides
     * whenever the preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        final Playlist.RepeatMode pref = loadRepeatPref();
        if (pref != null) {
            mode = pref;
        }
        else if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (audioService != null) {
            mode = audioService.getRepeatMode();
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String pref = prefs
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // setRepeatMode writes only name() values.
            mode = Playlist.RepeatMode.valueOf(pref);
        }
        return mode;
    }

    /**
     * Same resolution as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        final Playlist.ShuffleMode pref = loadShufflePref();
        if (pref != null) {
            mode = pref;
        }
        else if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String pref = prefs
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Stored values come from name() in setShuffleMode; valueOf would throw on any other
            // string.
            mode = Playlist.ShuffleMode.valueOf(pref);
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved, using the
     * activity's own preferences.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and NO_POSITION, returned when no row is
            // fully visible, becomes 0. The playlist's player state and current index are saved
            // alongside. commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != RecyclerView.NO_POSITION
                    ? listIndex : 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * A missing TelephonyManager counts as telephony. Only a device that reports PHONE_TYPE_NONE
     * is treated as unable to ring.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * False without a bound cache service, or with a null or empty name. Otherwise the cache
     * service resolves the name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(final String cachedPath) {
        return cacheService != null && cachedPath != null && cachedPath.length() > 0
                && new File(cacheService.getFilePath(cachedPath)).exists();
    }

    /**
     * Without the menu item, progressRunning records the request for onCreateOptionsMenu. With the
     * item, expanding its action view shows the animation and the flag stays false.
     */
    private void startRefreshProgress() {
        progressRunning = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapsing the action view ends the animation. The flag is cleared so that a later menu
     * creation does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears it. When the service holds
     * this playlist, the bar is enabled and set from the service's duration and position, the
     * title is filled if missing, the progress loop starts while playing, and a user-seek listener
     * is attached. Otherwise the bar, times and title return to the idle state and the list is
     * redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the duration, so progress values and the TimeFormat text
                    // both use the service's units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view has to be looked up
                    // again, or when nothing or the placeholder is showing. A title set by a
                    // broadcast, such as an error message, is therefore kept.
                    if (titleView == null || (statusText == null
                            || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    // Example: a position of -1 resets the progress to 0 and the text to 0:00. A
                    // duration of -1 likewise shows 0:00 as the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1
                            ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener that replaces the previous one. Only user
                // drags seek, and only while this playlist is still the service's; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTitle();
                // The list is redrawn so that the rows reflect that the service is not on this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when playing is true and
     * the service holds this playlist. Example: a service playing a different playlist still
     * leaves the play button showing here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean isCurrent = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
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
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The save intent carries only the file name. The playlist itself reaches the manager through
     * its static current playlist, which is set before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.EvleVex.Audio521084.PlaylistManager.action.SAVE", null,
                Audio521084.this, Audio521084_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521084_playlist.json");
        Audio521084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service that has no playlist simply receives the new one.
            final Playlist plSvc = audioService.getPlaylist();
            if (plSvc != null) {
                Playlist.checkState();
                // When the service's playlist no longer matches the activity's, the new one is
                // adopted only if isSameAs holds. Otherwise the return leaves the service on its
                // unrelated playlist.
                if (!plSvc.matches(playlist)) {
                    if (!plSvc.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri. The index stays -1 when neither
                    // search finds it or when there is no current item.
                    int index = plSvc.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(plSvc.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, persists it, and
     * shows the status text if there is any. On SHUFFLE the local list is shuffled; the service's
     * list is shuffled only when there is no local list or hasSameOrder is false for the two
     * lists. Menu callers pass null text, so they get no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist plSvc = audioService != null ? audioService.getPlaylist() : null;
        if (plSvc != null) {
            plSvc.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !plSvc.hasSameOrder(playlist)) {
                    plSvc.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the secondary tint. SHUFFLE keeps the
     * current drawable and uses primaryColor. The default branch handles any other mode with the
     * secondary tint and returns before the shared tint call.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }

                default: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the indicator, persists
     * REPEAT_MODE with commit, and toasts any non-empty status text.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the secondary tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both in primaryColor, which the final
     * setColorFilter applies.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops blinking the current time and shows it again.
     */
    private void stopBlinkingTitle() {
        // Does nothing until the time view is known. Otherwise it forces the view visible, because
        // the blinker may have stopped while the view was hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position plays the tapped row through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected reads back. Group 6 (track info) appears only for a non-null item.
     * Group 1 (ringtone) also needs telephony. Groups 2, 3 and 4 depend only on their enabled
     * flags. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing the style name material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a request is pending,
     * setSoundWithPermission continues with the storage permission step; if access is still
     * missing, the pending request is dropped. Every request code is also passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Returning from the write settings screen; retry the pending sound action.
                if (canWriteSettings()) {
                    if (permRequestType != -1
                            && permRequestItemId != -1) {
                        setSoundWithPermission(permRequestType, permRequestItemId);
                    }
                }
                else {
                    permRequestType = -1;
                    permRequestItemId = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, pause and stop become service intents. Previous and next
     * go to the service when it holds this playlist; otherwise they only move the local current
     * index and redraw the list. Shuffle toggles, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        final AudioService svc = audioService;
                        // The service first receives this playlist, then a play intent for the
                        // playlist's current index, or 0 when there is no playlist.
                        svc.setPlaylist(playlist);
                        svc.startPosition = 0;

                        final Intent intent = new Intent(svc.getPlayAction(), null, Audio521084.this,
                                svc.getClass());
                        final int trackIndex = playlist != null
                                ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    final AudioService svc = audioService;

                    if (svc != null) {
                        final Intent intent = new Intent(svc.getPauseAction(), null, Audio521084.this, svc.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio521084.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // When the service is not on this playlist, previous only moves the
                    // highlighted index and nothing plays.
                    if (isCurrentPlaylistPlaying()) {
                        final Intent intent = new Intent(audioService.getPrevAction(), null,
                                Audio521084.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio521084.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. A position of -1 and any
     * unknown group go to the superclass; the groups handled here return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Download, then play. Builds a PLAY intent for AudioService carrying the track
                // index, playlist id, manager prefix, title, and a PendingIntent that starts the
                // manager's load of the playlist file. It wraps that intent in an immutable
                // PendingIntent and gives it to the cache service. Each PendingIntent gets a new
                // request code from IdGenerator, because PendingIntents whose intents differ only
                // in extras would otherwise match and reuse the first one's extras.
                case 11: {
                    final AudioCacheService cacheSvc = cacheService;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream()) {
                            final int pendingReqId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String trackTitle = audioItem.title;
                            final Intent audioIntent = new Intent("com.EvleVex.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                audioIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            audioIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio521084_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioIntent.putExtra("com.EvleVex.extra.TITLE", trackTitle);
                            }
                            final Intent loadIntent = Audio521084_PlaylistManager.buildLoadIntent(this,
                                    "Audio521084_playlist.json");
                            audioIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            final PendingIntent audioPendingIntent = PendingIntent.getService(this,
                                    pendingReqId,
                                    audioIntent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            if (audioPendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent carrying the autoplay extras starts the service.
                                if (cacheSvc != null) {
                                    // Setting pending intent will download and play once downloaded.
                                    cacheSvc.enqueueDownload(audioItem.uri, false, true, audioPendingIntent);
                                }
                                else {
                                    final Intent i = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                    i.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                    startService(i);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Track info: remembers the item, then shows progress dialog 3, whose
                // onPrepareDialog starts the fetch.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads without autoplay, through the bound service, or through a DOWNLOAD
                // intent when the service is unbound. Live streams and items that are not
                // cacheable are skipped.
                case 12: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService == null) {
                                final Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling works only through a bound cache service; when the service is
                // unbound, nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both groups play the row as a tap would.
                case 14:
                case 15: {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 17: {
                    // Just like pause, only stops service.
                }

                // Group 17 falls through to here. The intent is pause for group 16 and stop for
                // group 17, and it is sent only when the row is the current track of the service's
                // playlist.
                case 16: {
                    final AudioService svc = audioService;
                    if (svc != null && playlist != null
                            && playlist.isSameAs(svc.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        svc.startPosition = 0;
                        svc.setAutoPlay(false);
                        final Intent intent = new Intent(
                                item.getGroupId() == 16
                                        ? audioService.getPauseAction() : audioService.getStopAction(),
                                null,
                                Audio521084.this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                }

                // Reset. For the current track of the service's playlist, it seeks to 0 and zeroes
                // the cached progress. For other rows only the cached progress is zeroed, which
                // needs a bound cache service. The list is redrawn when anything changed.
                case 18: {
                    final AudioService audioSvc = audioService;
                    final AudioCacheService cacheSvc = cacheService;
                    boolean refresh = false;
                    if (audioSvc != null && playlist != null) {
                        // Stop downloading and playing.
                        if (playlist.isSameAs(audioSvc.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioSvc.startPosition = 0;
                            audioSvc.setAutoPlay(false);
                            audioSvc.seekTo(0);
                            if (cacheSvc != null) {
                                cacheSvc.setItemProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheSvc != null) {
                            cacheSvc.setItemProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is unbound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                final Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Sound actions. With write-settings access, they go straight to the storage
                // permission step; without it, they ask for write-settings access first. The type
                // number matches the switch in setSoundWithPermission.
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                // Shares one row. format builds the text and the app-name fallback covers an empty
                // result; errors are reported by toast instead of sharing.
                case 4: {
                    if (shareEnabled) {
                        Intent i = null;
                        int toastId = 0;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String msg = format(item1);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                toastId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            toastId = R.string.error_no_playlist;
                        }

                        if (toastId != 0) {
                            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains a playlist in one of
     * three ways. If the manager is idle and the playlist can be expanded, a load of the saved
     * file is requested. If the manager is idle and the playlist cannot be expanded, the playlist
     * is built from resources and shown at once. If the manager is busy, its pending broadcasts
     * are awaited. Binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup broadcast manager used for intercommunication between this
        // activity, the PlaylistManager service, and the AudioService.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521084_activity_title);

        // Load track info/play button.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The six control buttons all route to onClick, and each one is optional in the layout.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used here and in later handlers
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // The restored values mirror the keys written in onSaveInstanceState. A saved
        // GettingTrackInfo item marks an info fetch to resume.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // Check if there is an AudioItem being retrieved in which case resume task.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState
                    .getString("StatusText");
            // The saved title is shown again at once rather than waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayPending, set below, is true only when there is no saved state and the launch
            // did not come from the notification. Example: after a rotation, saved state exists,
            // so there is no autoplay; a launch from the notification also skips it and leaves the
            // service's current playback alone.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Handle autoplay before things get started.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, its result broadcast will deliver the
        // playlist, so no second request is made.
        if (!Audio521084_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521084_track_types,
                    R.array.Audio521084_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms. While an info fetch or the info
                // dialog is involved, the limit is 0 instead.
                long maxAgeMillis = gettingTrackInfo || showingTrackInfo
                        ? 0 : 24 * 60 * 60 * 1000; // Limit is one day.
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays with the saved modes and shown immediately.
                final String playlistId = "Audio521084/playlist_12";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = playlistId;
                Playlist.PlaylistExpander filledExpander = expander
                        .fromResources(this, R.array.Audio521084_track_files,
                        R.array.Audio521084_track_titles,
                        R.array.Audio521084_track_descriptions,
                        R.array.Audio521084_track_types);
                filledExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = this.getClass().getName();
                playlist = filledExpander.build();
                refreshAdapter();
            }
        }
        else {
            // After recreation, playlistExpandable and needRefreshAction were restored from the
            // bundle, so they are computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521084_track_types,
                        R.array.Audio521084_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio521084_PlaylistManager.isExpanding(this)) {
                // Start animation now so it works even if there is no device rotation.
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog, and both its
     * OK and its cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the fetch and removes the dialog, so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled. The fields are cleared so that the
                        // item is not resumed after recreation.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu and forces the share item onto the bar when sharing is enabled. It
     * keeps the refresh item only when needRefreshAction is set, starting its animation if a
     * refresh is already running.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            // Need to hang onto menu item so that animation can be stopped later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final int containerId = R.id.contentAdLayout;
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(containerId));
    }

    /**
     * Cancels an unfinished info fetch and drops its item, then forgets the service reference
     * before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        // Cancel task if needed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The result is true when handled is set. The shuffle items leave handled false, and the
     * repeat items leave it false without a playlist, so in those cases the item also reaches
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The scroll position is saved first, so restoreListPosition can return to it after
            // the expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio521084.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The assignment makes handled true only when a playlist exists; without one, the
                // item goes to the superclass.
                if (handled = playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (handled = playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (handled = playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            // The share text prefers the service's now-playing text, ignoring the no_track
            // placeholder, plus the uri of a remote current item. Without a service track, it
            // formats the playlist's current item. An empty result falls back to the app name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackName = audioService.getNowPlayingText();
                    if (currentTrackName != null
                            && currentTrackName.length() > 0
                            && !currentTrackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, currentTrackName);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = format(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position, the player state and the current index each time the screen leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on every show. In each of the artist, album,
     * year, metadata and description sections, the heading, divider line and text are shown only
     * for non-empty text and are otherwise all set to GONE. A missing title shows the
     * track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Custom logic to populate track info.
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog's pending
                                // layout pass. A scrollTo made before layout would be limited by
                                // an empty content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the info fetch when the progress dialog is prepared. Live streams are fetched
            // only if their uri differs from lastBadUrl, otherwise they go straight to the dialog
            // with an empty result. Assets and other items use their own task types.
            case 3: {
                final AudioItem itemToHandle = pendingInfoItem;
                if (itemToHandle != null) {
                    if (itemToHandle.source.isLiveStream()) {
                        if (hasNewHtml(itemToHandle.uri)) {
                            pendingInfoItem = itemToHandle;
                            RemoteInfoTask.ResultListener callback = new Audio521084$16(this, itemToHandle);
                            RemoteInfoTask fetcher = new RemoteInfoTask(callback);
                            infoTask = fetcher;
                            fetcher.execute(new String[]{itemToHandle.uri});
                        }
                        else {
                            showTrackInfo(itemToHandle, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingInfoItem = itemToHandle;
                        TrackInfoListener callback = new Audio521084$17(this, itemToHandle);
                        // Asset items are read from the app's assets, under playlist.folder when
                        // that is non-empty. Example: folder music and file song give the path
                        // music/song.
                        if (itemToHandle.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                final String fileName = itemToHandle.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                final String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // runnable is posted to the handler, so it runs after
                                // onPrepareDialog returns.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio521084$18(this, itemToHandle));
                                }
                            }
                        }
                        else {
                            StreamInfoTask remoteTask = new StreamInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{itemToHandle.uri});
                        }
                    }
                }
                else {
                    // With no pending item, no fetch starts and a runnable is posted to the
                    // handler instead.
                    if (handler != null) {
                        handler.post(new Audio521084$19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes. Repeat defaults to the off entry,
     * which covers OFF and any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode pMode = getShuffleMode();
                final int id = pMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode rMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (rMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItem = repeatSubMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set by setSoundWithPermission, and the row comes from
     * permRequestItemId. A grant sets the sound and a denial does nothing. The pending request is
     * cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String permissions[],
            final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permRequestItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permRequestItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permRequestType = -1;
        permRequestItemId = -1;
    }

    /**
     * For expandable playlists, coming back refreshes the ad and acts on the manager's saved
     * status. EXPANDED triggers a new expansion and SAVED a reload limited to one day; other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio521084_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000); // Limit is one day.
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is handing state to the next configuration; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll is captured only while
     * that dialog is meant to be shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless it is bound or a bind is pending, and binds
     * the cache service unless it is bound. Then it registers the three local receivers and
     * refreshes the controls. Each receiver is created only when its field is null, and onStop
     * nulls it, so each is registered at most once between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The audio receiver listens for the service's state, now-playing text, position,
            // track and error broadcasts.
            final IntentFilter intentFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
            // and error broadcasts under this screen's action prefix.
            final IntentFilter intentFilter = new IntentFilter("com.EvleVex.Audio521084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EvleVex.Audio521084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EvleVex.Audio521084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EvleVex.Audio521084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EvleVex.Audio521084.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The controls are refreshed now, and onServiceConnected refreshes them again once the
        // service connects.
        updateSeekBar();
    }

    /**
     * Saves the playlist unless the manager is saving or expanding, cancels the cache sync,
     * unbinds both services, unregisters the receivers, forgets the cached title view and seek
     * bar, and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Audio521084_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancel task if needed.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Close the connection to music playback service.
        if (serviceBound) {
            // bindPending is reset together with serviceBound, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Close the connection to audio service broadcasts.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Close the connection to ringtone broadcasts.
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Close the connection to playlist broadcasts.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that setTrackTitle and updateSeekBar look them up again
        // after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch color other than -1 paints the music controls' background. textColor goes to
     * applyThemeColors, where -1 again means taking the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the screen layout audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies service broadcasts to the controls, and ignores all of them while the service is not
     * on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore state change if it is not for current source.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // Preparing shows the now-playing text, the pause button and zero progress.
                // Playing reruns updateSeekBar, which restarts the progress loop. Paused starts
                // the blinking time. Stopped resets progress and time and blanks a real title. The
                // list is redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTitle();

                        // A Stopped state blanks the title to an empty string unless the no_track
                        // placeholder is showing.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent
                        .getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                if (nowPlayingText != null
                        && nowPlayingText.length() != 0) {
                    // Example: while the service is Stopped and a real title is showing, new text
                    // yields an empty title instead. Empty or missing text shows the no_track
                    // placeholder.
                    trackTitle = audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))
                            ? "" : nowPlayingText;
                }
                else {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
            }
            else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EvleVex.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title; track-changed broadcasts take
                // no action here.
                final String msg = intent
                        .getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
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

    /**
     * Reconciles each playlist item's cache entry, in the background, with the files on disk and
     * with the service's playback. It returns a Boolean that tells onPostExecute to redraw,
     * carried as an Object by the raw AsyncTask types. host must be set before execute, and
     * cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio521084 host;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updateAdapter = false;

            if (host.playlist != null && host.cacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                final AudioService audioService = host.audioService;
                if (audioService != null) {
                    // When the service is not on this playlist, AudioItem.empty() stands for no
                    // current item, so no row counts as the current track.
                    final boolean isCurrentPlaylist = host.playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem curItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            // Sync each playlist item's cache state with the cache service.
                            String origUri = audioItem.uri;
                            boolean isCurrentTrack = AudioItem.areSame(audioItem, curItem);
                            if (host.cacheService.containsItem(origUri)) {
                                CacheItem ci = host.cacheService.getCacheItem(origUri);
                                // A downloaded entry whose file is gone, or any downloaded entry
                                // while caching is disabled, is unmarked. Example: with the cache
                                // disabled, the existence test is false for every entry, so each
                                // downloaded flag is cleared.
                                if (ci.downloaded) {
                                    // Check that cachedUri resolves to file.
                                    if (!(cacheEnabled && host.cachedFileExists(ci.fileName))) {
                                        host.cacheService.setItemDownloaded(origUri, false);
                                        updateAdapter = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && host.cachedFileExists(ci.fileName)) {
                                        // Mark as external.
                                        host.cacheService.setItemDownloaded(origUri, true);
                                    } else {
                                        host.cacheService.setItemStatus(origUri, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams start downloading. A PLAYING or STREAMING mark on
                                // any row other than the service's current track becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        host.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    host.cacheService.setItemStatus(origUri,
                                            CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, and PAUSED while paused. A stopped service leaves the mark
                            // as the checks above set it.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    host.cacheService.setItemStatus(origUri,
                                            audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    updateAdapter = true;
                                }
                                else {
                                    if (audioService.isPaused()) {
                                        host.cacheService.setItemStatus(origUri, CacheItem.CacheState.PAUSED);
                                        updateAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and continue skips the rows that
                    // need no change, so they do not request a redraw.
                    int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String origUri = audioItem.uri;
                            if (host.cacheService.containsItem(origUri)) {
                                CacheItem ci = host.cacheService.getCacheItem(origUri);
                                if (ci.downloaded) {
                                    // Check that cachedUri resolves to file.
                                    if (cacheEnabled && host.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    host.cacheService.setItemDownloaded(origUri, false);
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && host.cachedFileExists(ci.fileName)) {
                                        // Mark as external.
                                        host.cacheService.setItemDownloaded(origUri, true);
                                    } else {
                                        host.cacheService.setItemStatus(origUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                AudioCacheService cacheSvc = host.cacheService;
            }
            return updateAdapter;
        }

        @Override
        protected final void onPostExecute(final Object updateAdapter) {
            // A cancelled task, as after onStop, does not touch the list.
            if (!isCancelled() && ((Boolean) updateAdapter) && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the local
     * one and is pushed to the service, a not-loaded result triggers expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.EvleVex.Audio521084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. A service with no playlist counts as the same, and a missing service
                // gives false.
                boolean isPlayingSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes in effect now are carried onto the new playlist, so loading never
                // changes the user's shuffle or repeat choice.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist plist = Audio521084_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The order is: sync the service's current track into the new list, bind the
                    // list to the adapter, redraw the indicators, then save the file, so the
                    // loaded list is written back at once.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylistFile();

                    // A service that was on the old playlist, or that had none, is switched to the
                    // new instance.
                    if (isPlayingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.EvleVex.Audio521084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("com.EvleVex.Audio521084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the save, since the expand request already asked the
                // manager to save. The refresh animation stops whether or not a playlist arrived.
                boolean isPlayingSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist plist = Audio521084_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if (!"com.EvleVex.Audio521084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EvleVex.Audio521084.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by ending the refresh animation; other statuses, and
                // PLAYLIST_SAVED, are ignored. valueOf requires the extra to name a PlaylistStatus
                // constant.
                String statusName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Need to stop activity indicator from animating.
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends an info fetch. It clears the task fields at once, then on the handler removes the
     * progress dialog, fills the dialog fields and shows dialog 2. A result other than
     * TrackInfo2.empty() adds its song title below the item title after a blank line, plus five
     * metadata lines: online or offline status, current and unique listeners, peak, maximum, and
     * bitrate. Otherwise only the item title shows. Artist, album and year are always blanked, and
     * the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String trackTitle;
                    String trackInfo;

                    if (result != null && result != TrackInfo2.empty()) {
                        // Fill in values from the stream metadata.
                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: item title Radio and song title Tune give Radio, a blank line,
                        // then Tune. An empty song title leaves just Radio.
                        trackTitle = result.getSongTitle().length() > 0 ? (item.title
                                        + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;

                        // A status of 0 selects the offline string; any other value selects
                        // online.
                        trackInfo = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;
                        trackInfo += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                                + lineSeparator;
                        trackInfo += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                                + lineSeparator;
                        trackInfo += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                                + lineSeparator;
                        trackInfo += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    }
                    else {
                        trackTitle = item.title;
                        trackInfo = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so that onPrepareDialog fills dialog 2.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null url never counts as new. A url equal to lastBadUrl does not either, so that url is
     * not fetched again.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }
}
