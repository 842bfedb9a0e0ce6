/*
 * Runs a screen that lists the tracks of one playlist and controls their playback through a bound
 * audio service, with a second bound cache service for downloading, pinning and deleting local
 * copies. The playlist is either built straight from resource arrays or loaded, expanded and saved
 * by a separate playlist manager service, which reports back through local broadcasts that replace
 * the shared playlist field. onStart binds both services and registers the broadcast receivers,
 * and onStop undoes all of it, so any service reference may be null between those calls. A
 * requested auto-play is carried out by whichever of onServiceConnected and refreshList first
 * finds both a playlist and the audio service. A background task keeps cache entries in step with
 * the files on disk and with the service's playback state.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Audio activity
 */

public class Audio620139 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog handle.
     * DIALOG_GETTING_INFO is the progress dialog, and preparing it starts the fetch;
     * DIALOG_TRACK_INFO shows the result once showTrackInfo has filled the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches only this value.
     * It cannot collide with the permission request codes, which are the context menu groups 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra and turned into a label by
     * getSoundTypeName, which throws for any other value. onRequestPermissionsResult and
     * requestSetRingtonePermission map the menu groups onto them, so alarm menu group 3 becomes
     * type 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Feature switches. Each starts true and nothing in this class changes it. The ringtone,
     * notification, alarm and share switches are checked twice, once when onCreateItemContextMenu
     * adds the entry and again in onContextItemSelected. shareMenuEnabled decides whether the
     * toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Assigned once in onCreate. playTrack, the receivers and several menu handlers read the
     * adapter from it directly, so the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list on screen. It is replaced by the service's own instance when the two describe the
     * same playlist, and by the manager's result after a load or expand. It stays null while an
     * expandable playlist is still loading.
     */
    private Playlist playlist;
    /**
     * State of the track info dialog. onSaveInstanceState stores all of it and onCreate reads it
     * back, so the dialog's text and scroll offset survive recreation. onPrepareDialog only fills
     * the dialog while showingTrackInfo is true.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Saved and restored under the "LastBad7Html" key. isNewHtml compares uris against it so that
     * one uri skips the remote lookup. It is volatile because task callbacks may read it off the
     * main thread.
     */
    volatile String lastBadUrl;
    /**
     * The item whose details are being fetched. While it is non-null, onSaveInstanceState stores
     * it, and onCreate treats the restart as restoring track info. showTrackInfo, the progress
     * dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingInfoItem;
    /**
     * Inflated once in onCreateDialog and reused. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoDialogView;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item. When it is null,
     * startRefreshAnimation records the request in refreshAnimating instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It decides
     * whether onStop saves the list and whether onRestart checks the manager's status. It is saved
     * under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the list are ready. onServiceConnected
     * clears it after checking it, and refreshList clears it unless it returns early. onCreate
     * resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * reset to -1 as soon as one path has considered it, whether or not playback started, so a
     * later reconnect cannot replay it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set when an animation was requested before the refresh item existed; onCreateOptionsMenu
     * starts it later. It is saved as "StartProgressWhenActionReady" so a running refresh still
     * shows after recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved as "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * Re-read from the player type preference on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBindPending is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind again. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Receives the audio service after bindService. It reconciles this screen's playlist with the
     * service's queue and then carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service through serviceRef. get() can return null, so every
            // later use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // The seek bar, title and buttons are redrawn first, now that position and duration
            // can be read from the service.
            updatePlaybackUi();

            // A service already paused on this playlist gets the same blinking time label that the
            // Paused broadcast starts.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();

                    // A service with no queue, or an empty one, simply takes this playlist, with
                    // start position 0 and auto-play off so nothing starts yet.
                    if ((current == null) || (current.size() == 0)) {
                        // Assign selected playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }

                    // Playback is started only when the service is stopped, or paused on a
                    // different playlist. Example: paused on this list gives canStart false, so
                    // the user's paused track is left alone; paused on another list gives true.
                    boolean canStart = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An auto-play index wins over startPlaybackPending. Both flags are cleared
                    // whether or not playback started.
                    if (autoPlayTrackIndex >= 0) {
                        if (canStart)
                            playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        startPlaybackPending = false;
                    } else if (startPlaybackPending) {
                        if (canStart)
                            playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }

            // The indicators are redrawn after the connection, because getShuffleMode and
            // getRepeatMode may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }

    };

    /**
     * True between the cache service's connect callback and onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * On connect, points the cache service at its data file, folds this screen's own cache file
     * into it, then starts a CacheUpdateTask to reconcile the visible list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // selectFile must come first so that mergeAndDelete has a selected file to work
            // against.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio620139_cache.dat");
            // refreshList also starts a task when a playlist arrives after the cache service.
            // Whichever comes last therefore reconciles with both present.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio620139.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheSession is dropped with the connection so no load session outlives the cache
            // service.
            cacheSession = null;
        }

    };

    /**
     * Bound service references. Each is null before its connection arrives, and audioService is
     * also cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheUpdateTask cacheTask;

    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string to decide whether a broadcast may overwrite or blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the next blink tick applies to the elapsed time label.
     */
    private boolean labelVisible = false;
    /**
     * Each tick flips the elapsed time label between visible and invisible, which makes it blink
     * while paused. showCurrentTimeView stops the timer and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (labelVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * The receivers are null while unregistered. onStart creates and registers each one only when
     * it is null, and onStop unregisters it and sets it back to null, so none is registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSession cacheSession;

    /**
     * Reconciles each playlist entry with the cache off the main thread, returns a Boolean saying
     * whether anything changed, and refreshes the list when it did. The activity field must be set
     * before execute(), because doInBackground reads the playlist and both services through it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio620139 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Set whenever a cache state changes. onPostExecute redraws the adapter only when it
            // is true.
            boolean saveList = false;

            // Without both a playlist and the cache service the task does nothing and returns
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // Playback states are attributed only when the service is on this playlist.
                    // Otherwise an empty item stands in for the current one in the comparisons
                    // below.
                    boolean samePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    String uri;

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        // Checked once per entry, so cancel(true) from onStop or a new refreshList
                        // stops the walk between items.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        uri = item.uri;

                        boolean sameItem = AudioItem.areSame(item, current);

                        // Only entries the cache already knows are corrected; unknown uris are
                        // skipped.
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A pinned entry loses its pin when caching is off or its file is
                            // gone. Example: downloaded is true but the file was deleted, so
                            // cachedFileExists returns false, setItemDownloaded(uri, false) runs
                            // and the list is marked changed.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    // Remove pin because file is missing.
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    saveList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                saveList = true;
                            }

                            // Of the following branches, a queued entry is re-submitted only with
                            // auto-download on, and only for a cacheable item that is not a live
                            // stream. A PLAYING or STREAMING mark left on an item the service is
                            // not playing becomes STOPPED.
                            CacheItem.CacheState state = cacheItem.state;

                            // Make sure downloads are queued.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.source.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            // Stop playing or streaming.
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!samePlaylist || !sameItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    saveList = true;
                                }
                            }
                        }

                        // The item the service is on gets the live state: STREAMING or PLAYING
                        // depending on isStreaming, or PAUSED. A stopped service leaves the
                        // entry's state as it is.
                        if (samePlaylist && sameItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                saveList = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                saveList = true;
                            }
                        }
                    }
                }
                // Playback not currently active.
                else {
                    // With no audio service there is no playback to attribute and nothing is
                    // re-queued. Only the pin and DOWNLOADED corrections above are repeated.
                    String uri;

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        uri = item.uri;

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    // Remove pin because file is missing.
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    saveList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                saveList = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.audioCacheService != null)
                    ;
            }

            // The boolean is boxed into the Boolean that onPostExecute unboxes.
            return saveList;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task skips the redraw. The recycler view is checked because the task can
            // finish while the screen is being torn down.
            if (!isCancelled()) {
                Boolean b = (Boolean) result;

                if (b.booleanValue() && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the name is
     * resolved to a full path by the cache service and the file's existence is checked.
     */
    private boolean cachedFileExists(String filePath) {
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0) &&
                new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Carry the chosen context menu group and track index across the permission dialogs, the
     * settings screen and their callbacks. -1 means nothing is pending, and every deny, cancel or
     * completion path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Only API 23 and later need the Settings.System.canWrite grant; on earlier releases the
     * permission counts as granted.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * The same listener handles both Yes and No, so callers switch on the button code. The cancel
     * listener covers back presses and taps outside the dialog, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First stage of setting a sound when system settings cannot be written. The user is asked,
     * and Yes opens the system page. onActivityResult then continues with
     * requestSetRingtonePermission if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings page at this application's own
                            // entry.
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
                public void onCancel(DialogInterface dlg) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            });
    }

    /**
     * Second stage, the storage permission. It may show a rationale dialog and then request,
     * request directly, or act at once when the permission is already held. The menu group is used
     * as the request code so that onRequestPermissionsResult can tell which sound type was wanted.
     */
    private void requestSetRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingRequestCode, which this
                                    // method set on entry to its requestCode argument.
                                    ActivityCompat.requestPermissions(
                                        Audio620139.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                        public void onCancel(DialogInterface dlg) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }

                    });
            }
            else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // With the permission already held, the menu group maps to a sound type: ringtone 1 to
            // type 1, notification 2 to type 2, alarm 3 to type 4.
            switch (requestCode) {
                case CONTEXT_MENU_RINGTONE:
                    setAsSound(trackIndex,
                        RINGTONE_TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    setAsSound(trackIndex,
                        RINGTONE_TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM:
                    setAsSound(trackIndex,
                        RINGTONE_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Nothing waits on a callback in this path, so the pending values are cleared straight
            // away.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action))
                ;
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reacts to the audio service's broadcasts only while the service is on this playlist, so
     * playback started elsewhere leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Checked before any action is examined, so this includes position updates and errors.
            if (!isPlayingThisPlaylist())
                return;

            // If this is a state change notification, redraw buttons.
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name. valueOf below throws if the extra is missing
                // or names no PlaybackState.
                String stateName = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is preparing: its title is shown, the pause button appears, and
                    // the seek bar and elapsed time restart from 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked unless it already shows the no_track text, so that
                    // message stays on screen once set.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // updatePlaybackUi reloads duration and position and restarts the one-second
                    // progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;

                    // Only the play button is restored and the time label starts blinking. The
                    // position stays where it stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar, whose maximum is the service's
                // duration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle =
                    intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text while stopped becomes blank
                // unless no_track is already showing. Example: stopped with the title "Song" on
                // screen, a new text "Next" is replaced by "".
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                // The error message takes the title slot until the next title update replaces it.
                String errorMessage =
                        intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by this
     * screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.EvleVex.Audio620139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service should take the new
                // list when it has none, or when it was on the list being replaced.
                boolean startPlayback = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));
                // The modes are read before the new list replaces the old one, and are then forced
                // onto it, so the user's saved modes win over those stored with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static holder rather than the
                // intent; null means there is nothing to apply.
                Playlist queue = Audio620139_PlaylistManager.getCurrentPlaylist();

                if (queue != null) {
                    playlist = queue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current position is carried into the new list before the
                    // screen redraws it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through the manager. The expanded branch below
                    // does not do this because the expand request already asks the manager to
                    // save.
                    savePlaylist();

                    // Only the list and a zero start position are handed over; playback does not
                    // start here.
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.EvleVex.Audio620139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays, which
                // also starts the refresh animation.
                expandPlaylist();
            } else if ("com.EvleVex.Audio620139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case without the save and the blink. The refresh animation
                // stops even when no list came back.
                boolean startPlayback = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist queue = Audio620139_PlaylistManager.getCurrentPlaylist();

                if (queue != null) {
                    playlist = queue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stopping here ends the animation that expandPlaylist started.
                stopRefreshAnimation();
            } else if ("com.EvleVex.Audio620139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EvleVex.Audio620139.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws for a name PlaylistStatus does
                // not define. Only an expansion error changes the screen, by stopping the
                // animation.
                String status =
                    intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus c = PlaylistStatus.valueOf(status);

                    switch (c) {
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

    /**
     * Gives the service a replacement list while keeping the track it is on. When the service's
     * queue matches neither the shown list nor the new one, the method returns without touching
     * the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist queue = audioService.getPlaylist();

            if (queue != null) {
                Playlist.checkState();

                // A queue that already matches the shown list needs no index sync. It gets the
                // playback state below and the new list as it stands.
                if (!queue.matches(playlist)) {
                    if (!queue.isSameAs(newPlaylist))
                        return;

                    // Sync playlist queue position.
                    int queueIndex = queue.getCurrentIndex();

                    // The queue's own index is trusted only while it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: a track at queue index 3 that moved to index
                    // 4 is found by indexOf and gets 4.
                    if ((queueIndex == -1) ||
                        !AudioItem.areSame(queue.getItem(queueIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem =
                            audioService.getCurrentItem();

                        if (currentItem != null) {
                            queueIndex = newPlaylist.indexOf(currentItem);

                            if (queueIndex == -1)
                                queueIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            queueIndex = -1;
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(queueIndex))
                        newPlaylist.setCurrentIndex(queueIndex);
                }

                // The new list takes the service's playback state so its rows render the right
                // play or pause marks.
                newPlaylist.playerState = audioService.getState();
            }

            // Without a service or a new list nothing is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Created on the main thread, so runnables posted from task callbacks touch the views there.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays, moving the seek bar and elapsed time. A
     * position of -1 shows "0:00". The loop ends when playback stops, or when onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Loop until we stop playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    /**
     * Tint colours for the control bar. toolbarColor is set when the toolbar swatch arrives;
     * primaryColor and secondaryColor are recomputed by applyThemeColors.
     */
    private int toolbarColor;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * A textColor of -1 means the primary colour comes from the toolbar theme when one is defined.
     * The secondary colour starts equal to the primary and is derived from the theme when
     * possible. Primary tints the transport buttons and text, and secondary tints the shuffle and
     * repeat indicators until their update methods recolour them by mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }

        // The fallback that applies when no toolbar theme is defined.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Each lookup is checked for null because the control bar comes from a stub that may not
        // have inflated.
        ImageView viewPlay = (ImageView) findViewById(R.id.play);

        if (viewPlay != null)
            viewPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView viewPause = (ImageView) findViewById(R.id.pause);

        if (viewPause != null)
            viewPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView viewPlayingTrack = (TextView) findViewById(R.id.track_title);

        if (viewPlayingTrack != null)
            viewPlayingTrack.setTextColor(primaryColor);

        TextView viewCurrentTime = (TextView) findViewById(R.id.time_current);

        if (viewCurrentTime != null)
            viewCurrentTime.setTextColor(primaryColor);

        ImageView viewPrevious = (ImageView) findViewById(R.id.prev);

        if (viewPrevious != null)
            viewPrevious.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView viewNext = (ImageView) findViewById(R.id.next);

        if (viewNext != null)
            viewNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView viewShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (viewShuffle != null)
            viewShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView viewRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (viewRepeat != null)
            viewRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView viewTotalTime = (TextView) findViewById(R.id.time_total);

        if (viewTotalTime != null)
            viewTotalTime.setTextColor(primaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the control bar's colour alone. The text colour is passed on,
     * where -1 means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        // Only a real swatch colour is copied to the control bar background.
        if (bg != -1) {
            toolbarColor = bg;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(text);
    }

    /**
     * Resolved once in onCreate, then used to name the app in the share fallback text.
     */
    int appNameId = -1;

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by all instances of this screen because the field is static.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        if (!parentChecker.isReachable(this, "material"))
            return(false);

        return(true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620139_activity_title);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for a null uri or the uri recorded in lastBadUrl; those skip the remote fetch.
     */
    private boolean isNewHtml(String uri) {
        return((uri != null) && !uri.equals(lastBadUrl));
    }

    /**
     * The task fetching details for pendingInfoItem. It is cancelled by onDestroy and by
     * cancelling the progress dialog, and cleared when showTrackInfo receives a result.
     */
    TrackInfoTask infoTask;

    /**
     * Receives a fetched result. It first clears the task fields so a later state save does not
     * restart the fetch, then posts the dialog work to the main thread, so a caller on any thread
     * is accepted.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            // The runnable closes the progress dialog, fills the trackInfo fields and opens the
            // info dialog.
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    String description;

                    // The empty result is recognised by identity. Such a result gives just the
                    // track title with no statistics.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // The current song follows the track title after a blank line. Example:
                        // "Station" and "Song" give "Station", two line separators, then "Song".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines built from string resources: online or offline status from a
                        // non-zero status, current and unique listeners, peak, maximum, and
                        // bitrate.
                        description = ""
                                + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + lineSep
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + lineSep
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    // Artist, album and year are left empty on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * One Toast is reused, so a quick series of mode toggles replaces the text rather than
     * queueing several toasts. Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Codes 1 to 3 are the ringtone, notification and alarm menu groups. A grant sets the pending
     * track as that sound, while a denial does nothing. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, including denial and unrelated codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The grant is read from canWriteSettings rather than from resultCode. The storage stage runs
     * only when both pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // No grant abandons the pending request.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestSetRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio and cache services, registers the three receivers on the local broadcast
     * manager created in onCreate, and draws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // This runs on each start, so a preference changed elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the AudioService
        if (!serviceBound && !serviceBindPending) {
            // Marked pending before the call, so a repeated onStart during the asynchronous
            // connect does not bind twice.
            serviceBindPending = true;

            // BIND_AUTO_CREATE creates the service if it is not running. Only its connection
            // callback is used here.
            Intent intent = new Intent("com.EvleVex.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration happens only when the receiver is null, and onStop sets it back to null, so
        // each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");

            filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.Audio620139.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.EvleVex.Audio620139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvleVex.Audio620139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvleVex.Audio620139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvleVex.Audio620139.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until the service connects, this shows the disabled seek bar and the no_track title.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving, the cache
     * task is cancelled, both services are unbound and the receivers unregistered. View references
     * are dropped and the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is requested only when the manager reports it is not already saving, so two saves
        // of the same file do not overlap.
        if (playlistExpandable) {
            if (!Audio620139_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) makes the task's loop stop at its next isCancelled check and skips
            // onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Clearing these makes setTrackTitle and updatePlaybackUi look the views up again. A null
        // seekBar also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A running info fetch is cancelled so its result never reaches a destroyed screen.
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

    /**
     * Handles the toolbar items. Items that set result are consumed here; all others, including
     * the shuffle items, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share text, in order of preference: the now-playing text wrapped in listening_to
                // plus the uri for a remote item; else the description of the list's current item;
                // else the app name. Example: now playing "Song" on a remote item gives the
                // listening_to text for "Song", a space and the uri.
                String trackTitle = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && item2.isRemote()) {
                        if (trackTitle.length() > 0)
                            trackTitle = trackTitle + " ";

                        trackTitle = trackTitle + item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackTitle = getTrackDescription(playlist.getCurrentItem());
                }

                // The app name fallback covers a service whose text is empty or no_track on a
                // local item.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                result = true;
                break;
            }

            // Always just shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                result = true;
                break;
            }

            // No toast message is passed, unlike the indicator button taps.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                // Ignored without a playlist. An unexpected id maps to OFF through the default
                // case.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    switch (item.getItemId()) {
                        default:
                        case R.id.repeat_mode_off:
                            mode = Playlist.RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_single:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            break;

                        case R.id.repeat_mode_all:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }

                    setRepeatMode(mode, null);
                    result = true;
                }

                break;
            }

            // Stopping goes through startService with the service's stop action rather than a
            // direct call.
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));

                result = true;
                break;
            }

            // The scroll position is saved before the list is rebuilt, so refreshList can scroll
            // back to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The check marks are refreshed each time the menu opens, so they follow changes made with the
     * indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem childItem;
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);

        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();

            if (subMenu != null) {
                childItem = subMenu.findItem((getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));

                if (childItem != null)
                    childItem.setChecked(true);
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);

        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();

            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                childItem = subMenu.findItem(id);

                if (childItem != null)
                    childItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is kept only when enabled and then always shown as an action. The refresh
     * item exists only while needRefresh is set, and an animation requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing disabled the item is removed from the menu rather than hidden.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // refreshMenuItem is assigned here, which is what lets startRefreshAnimation act on the
        // item.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater, with the flag set to false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Order matters: the broadcast manager exists before onStart registers receivers, the controls
     * are inflated before buttons are wired, and saved state is read before the load decision,
     * which depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620139_activity_title);

        // NO_ID keeps the inflated layout's own id instead of the stub's. A failed inflation hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonPrevious = (ImageButton) findViewById(R.id.prev);

        if (buttonPrevious != null)
            buttonPrevious.setOnClickListener(this);

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);

        if (buttonNext != null)
            buttonNext.setOnClickListener(this);

        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (buttonShuffle != null)
            buttonShuffle.setOnClickListener(this);

        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (buttonRepeat != null)
            buttonRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that item changes do not change its own size,
        // which saves layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 means not yet looked up.
        if (appNameId == -1)
            appNameId = AppConfig.getAppNameId(this);

        // Whether track info was shown or being fetched before the restart.
        boolean restoringTrackInfo = false;

        // Every restored string may be null when the key was never saved. Only statusText is acted
        // on at once.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress counts as restoring track info, which sets the maximum playlist
            // age below to 0.
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title on screen is restored before any service update.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for auto-play params.
        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create so a stale request is never carried out.
        startPlaybackPending = false;

        // When the manager is not already loading, an expandable list is loaded from its JSON
        // file. Otherwise the list is built synchronously from the resource arrays and shown at
        // once.
        if (!Audio620139_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620139_track_types, R.array.Audio620139_track_files);

            if (playlistExpandable) {
                // Try to load. If this fails, we need to expand.
                needRefresh = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. 0 is passed instead when a track
                // info dialog was showing or being fetched before the restart.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);

                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                // expandPlaylist uses the same id, so the built and expanded lists identify the
                // same playlist.
                expander.id = "Audio620139/playlist_21";

                Playlist.PlaylistExpander expansion =
                        expander.fromResources(this,
                                R.array.Audio620139_track_files, R.array.Audio620139_track_titles,
                                R.array.Audio620139_track_descriptions,
                                R.array.Audio620139_track_types);

                // The user's saved modes are applied to the list at build time.
                expansion.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expansion.shuffleMode = getShuffleMode();
                expansion.repeatMode = getRepeatMode();
                expansion.ownerClassName = getClass().getName();
                playlist = expansion.build();

                refreshList();
            }
        } else {
            // If currently loading, refresh status when load completes.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the bundle already
                // supplied them. The list itself arrives later through the PLAYLIST_LOADED
                // broadcast.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620139_track_types, R.array.Audio620139_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already in progress gets its animation back, or has it remembered until
            // the menu exists.
            if (Audio620139_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Starts from the theme colours; a toolbar swatch may re-tint the controls later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise the
     * previously stored value is saved again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a fetch is running; onCreate treats its presence as restoring track
        // info.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoDialogView != null)) {
            View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);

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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs once per id, and the dialog is then reused. OK and cancel on the info dialog clear
     * showingTrackInfo, so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            // The dialog view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate progress shown while a task fetches track details.
            case DIALOG_GETTING_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);

                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog builds
                // a fresh one and starts a new fetch.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
     * Runs on every showDialog. For the info dialog it shows each section only when its text is
     * non-empty. For the progress dialog it starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && (trackInfoDialogView != null)) {
                TextView titleView = (TextView) trackInfoDialogView.findViewById(R.id.title_text);

                // An empty or null title shows the track_has_no_title text.
                if (titleView != null)
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoDialogView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoDialogView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoDialogView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoDialogView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoDialogView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View extraHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                View extraDivider = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                TextView extraView = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);

                // The statistics section, filled by showTrackInfo for live streams.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (extraHeading != null) extraHeading.setVisibility(View.VISIBLE);
                    if (extraDivider != null) extraDivider.setVisibility(View.VISIBLE);

                    if (extraView != null) {
                        extraView.setText(trackInfoShoutcast);
                        extraView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (extraHeading != null) extraHeading.setVisibility(View.GONE);
                    if (extraDivider != null) extraDivider.setVisibility(View.GONE);
                    if (extraView != null) extraView.setVisibility(View.GONE);
                }

                View descHeading = trackInfoDialogView.findViewById(R.id.description_heading);
                View descDivider = trackInfoDialogView.findViewById(R.id.description_line);
                TextView descView = (TextView) trackInfoDialogView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descDivider != null) descDivider.setVisibility(View.VISIBLE);

                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        // The restored scroll offset is applied in a posted runnable, after this
                        // prepare pass has set the text.
                        final ScrollView scrollView = (ScrollView)trackInfoDialogView.findViewById(R.id.scrollview);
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
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descDivider != null) descDivider.setVisibility(View.GONE);
                    if (descView != null) descView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // The item was chosen in onContextItemSelected or restored in onCreate.
            final AudioItem item = pendingInfoItem;

            if (item != null) {
                // Three routes: a live stream uses the remote lookup, an asset reads its file
                // descriptor, and any other uri uses the stream reader.
                if (item.source.isLiveStream()) {
                    // A uri equal to lastBadUrl skips the lookup and shows the dialog without
                    // statistics.
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;

                        RemoteInfoTask.ResultListener listener = new Audio620139$16(this, item);

                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                    else {
                        // An empty result gives the plain title and description.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    // Kept so the fetch restarts if the screen is recreated before the listener
                    // answers.
                    pendingInfoItem = item;

                    TrackInfoListener listener = new Audio620139$17(this, item);

                    // Assets are opened through the AssetManager, relative to the playlist folder.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;

                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder leaves the uri as it is.
                            if ((assetFolder != null) && !"".equals(assetFolder))
                                uri = assetFolder + "/" + uri;

                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // A file that cannot be opened ends the fetch. The posted runnable
                            // receives the item so the screen can still respond.
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio620139$18(this, item));
                            }
                        }
                    }
                    else {
                        // Every uri that is neither a live stream nor an asset goes to the stream
                        // reader.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no item to fetch a runnable is posted, so no fetch is started.
                if (handler != null) {
                    handler.post(new Audio620139$19(this));
                }
            }
        }
    }

    /**
     * Each context entry's item id is the track index and its group is the action, as
     * onCreateItemContextMenu and the adapter build them. Handled groups return true; an id of -1
     * or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // -1 marks an entry that names no track.
        if (id != -1) {
            // The fetch itself starts when the progress dialog is prepared.
            if (item.getGroupId() == CONTEXT_MENU_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(id);

                    if (currentItem != null) {
                        pendingInfoItem = currentItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
            } else {
                switch (item.getGroupId()) {
                    case CONTEXT_MENU_RINGTONE: {
                        // Each sound type needs two grants in turn: writing system settings, then
                        // storage. Missing settings access starts at the first stage, held access
                        // at the second.
                        if (ringtoneEnabled) {
                            if (canWriteSettings())
                                requestSetRingtonePermission(CONTEXT_MENU_RINGTONE, id);
                            else
                                requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, id);
                        }
                        break;
                    }

                    case CONTEXT_MENU_NOTIFICATION: {
                        if (notificationEnabled) {
                            if (canWriteSettings())
                                requestSetRingtonePermission(CONTEXT_MENU_NOTIFICATION, id);
                            else
                                requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, id);
                        }
                        break;
                    }

                    case CONTEXT_MENU_ALARM: {
                        if (alarmEnabled) {
                            if (canWriteSettings())
                                requestSetRingtonePermission(CONTEXT_MENU_ALARM, id);
                            else
                                requestWriteSettingsPermission(CONTEXT_MENU_ALARM, id);
                        }
                        break;
                    }

                    // Shares one track's description, with the app name as fallback. A missing
                    // playlist or item shows an error toast instead.
                    case CONTEXT_MENU_SHARE: {
                        if (shareEnabled) {
                            Intent intent = null;

                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(id);

                                if (currentItem != null) {
                                    String s = getTrackDescription(currentItem);

                                    if (s.length() == 0) {
                                        s = getString(R.string.listening_to,
                                                AppConfig.getAppName(this, appNameId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, s);
                                } else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null)
                                startActivity(intent);
                        }
                        break;
                    }

                    // Download then play. The cache service is given a PendingIntent that later
                    // starts the audio service on this track with enough extras to reload the
                    // playlist from its JSON file. Streams and uncacheable items are ignored.
                    case CONTEXT_MENU_CACHE: {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(id);

                            if (currentItem != null) {
                                if (currentItem.isCacheable() && !currentItem.source.isLiveStream()) {
                                    // A fresh request code keeps this PendingIntent distinct.
                                    // Otherwise a second request for the same component and action
                                    // would be treated as the same PendingIntent, because extras
                                    // do not distinguish them.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentQueue = playlist;
                                    String title = currentItem.title;
                                    // The PLAY intent names the track by index and the playlist by
                                    // id, so it still works if this screen is gone when the
                                    // download finishes.
                                    Intent intent = new Intent("com.EvleVex.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX", id);
                                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                                    if (currentQueue != null)
                                        intent.putExtra("com.EvleVex.extra.PLAYLIST_ID",
                                                currentQueue.id);

                                    intent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio620139_PlaylistManager.getPrefix());

                                    if ((title != null) && !title.isEmpty()) {
                                        intent.putExtra("com.EvleVex.extra.TITLE", title);
                                    }

                                    // The load request is wrapped in its own PendingIntent with
                                    // another fresh request code. FLAG_IMMUTABLE stops the
                                    // receiver from changing it.
                                    Intent loadIntent = Audio620139_PlaylistManager.createLoadIntent(this,
                                            "Audio620139_playlist.json");
                                    intent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                    // Starts playback once the download completes.
                                    PendingIntent afterDownload =
                                            PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                                    // The bound cache service is called directly. Without it, the
                                    // DOWNLOAD action with AUTOPLAY set carries the same
                                    // PendingIntent to a newly started service.
                                    if (afterDownload != null) {
                                        if (audioCacheService != null)
                                            audioCacheService.enqueueDownload(
                                                    currentItem.uri, false, true, afterDownload);
                                        else {
                                            Intent downloadIntent = new Intent(
                                                "com.EvleVex.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                AudioCacheService.class);
                                            downloadIntent.putExtra("com.EvleVex.extra.FROM_URI",
                                                    currentItem.uri);
                                            downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT",
                                                    afterDownload);
                                            startService(downloadIntent);
                                        }

                                        getEventAction();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        break;
                    }

                    // A plain download with no autoplay. Streams and uncacheable items are
                    // ignored.
                    case CONTEXT_MENU_AUTO_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(id);

                            if (currentItem != null) {
                                if (currentItem.isCacheable() && !currentItem.source.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(currentItem.uri);
                                    } else {
                                        Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.EvleVex.extra.FROM_URI",
                                                currentItem.uri);
                                        intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }

                        break;
                    }

                    // A download can be cancelled only through the bound service; there is no
                    // intent fallback.
                    case CONTEXT_MENU_AUTO_DOWNLOAD_STOP: {
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem currentItem = playlist.getItem(id);

                            if (currentItem != null)
                                audioCacheService.cancelDownload(currentItem.uri);
                        }

                        break;
                    }

                    // Deletes the local copy, directly or through the DELETE action when the
                    // service is unbound.
                    case CONTEXT_MENU_UNCACHE: {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(id);

                            if (currentItem != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.EvleVex.extra.FROM_URI", currentItem.uri);
                                    startService(intent);
                                } else
                                    audioCacheService.deleteCached(currentItem.uri);
                            }
                        }
                        break;
                    }

                    // Both entries start the chosen track.
                    case CONTEXT_MENU_PLAY:
                    case CONTEXT_MENU_PLAYLIST_MARK_AS_PLAYING: {
                        playTrack(id);
                        getEventAction();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing. Any other row is ignored.
                    case CONTEXT_MENU_PAUSE: {
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                        break;
                    }

                    case CONTEXT_MENU_STOP: {
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                        break;
                    }

                    // Restart rewinds the current track with seekTo(0) and clears its saved
                    // progress. For any other track it only clears the saved progress, which needs
                    // the cache service. The list is redrawn when either happened.
                    case CONTEXT_MENU_RESTART: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean onCurrentItem = (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id));
                            boolean updated = false;

                            if (onCurrentItem) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(
                                            playlist.getUri(id), 0);

                                updated = true;
                            } else {
                                if (audioCacheService != null) {
                                    String uri = playlist.getUri(id);

                                    audioCacheService.setItemProgress(uri, 0);

                                    updated = true;
                                }
                            }

                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }

                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The manager reads the list from its static holder, so setCurrentPlaylist must run before the
     * SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio620139.PlaylistManager.action.SAVE",
                null, this, Audio620139_PlaylistManager.class);

        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                "Audio620139_playlist.json");
        Audio620139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The maximum age is passed
     * in milliseconds.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.EvleVex.Audio620139.PlaylistManager.action.LOAD",
                null, this, Audio620139_PlaylistManager.class);

        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                "Audio620139_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * True only when both services and lists are present and the service's queue is the same
     * playlist as the one shown.
     */
    private boolean isPlayingThisPlaylist() {
        return((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. It finds the seek bar again
     * on every call and does nothing when the control bar is missing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // On this playlist the controls mirror the service. Otherwise everything resets to "0:00"
        // and no_track.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the shown text only when the view is not yet found,
                // no text was set, or no_track is showing. An error or blank title set by a
                // broadcast therefore stays.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1)
                    setTotalTimeText(TimeFormat.format(duration));
                else
                    setTotalTimeText("0:00");

                // Loop until we stop playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // Replaced on every redraw. A drag seeks the service only while it plays this
            // playlist, but the elapsed time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress,
                                              boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seek) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seek) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The rows are redrawn too, because their playing marks no longer apply.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeView();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the seek bar if onStop cleared it, then rewinds it and the label to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Both objects must exist; otherwise the label keeps whatever visibility the last blink left.
     */
    private void showCurrentTimeView() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays, save it to the JSON
     * file and broadcast PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio620139.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio620139_PlaylistManager.class);
        // The expander carries only the id, modes and owner. It is published through the static
        // holder for the manager to read, since the intent carries just resource ids and flags.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.id = "Audio620139/playlist_21";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio620139_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620139_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620139_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620139_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620139_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
                "Audio620139_playlist.json");
        // The manager saves after expanding, which is why the expanded branch of the receiver does
        // not call savePlaylist.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The animation runs until the receiver's expanded or expansion-error branch stops it.
        startRefreshAnimation();
    }

    /**
     * Clears refreshAnimating once the item is expanded; otherwise the flag keeps the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // The refresh item may not be available yet; start the animation
        // once the options menu has been created.

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    /**
     * Also clears the remembered request, so a menu created afterwards does not start the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It restores the scroll
     * position, then consumes a pending auto-play. That request is honoured only when the service
     * is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        // Called before onCreate has set the view only in theory; the guard keeps it from failing.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio620139));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        // The auto-play index is tried before startPlaybackPending. With either request present,
        // both service and list are needed, just as in onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            } else {
                // Returns early with no request pending, leaving the flag already false.
                if (!startPlaybackPending)
                    return;

                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Stores the first fully visible row together with the list's playback state and current index
     * in this screen's private preferences. commit() writes synchronously, so onPause completes
     * the write before leaving.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;

        int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();

        // -1 means no row is completely visible, for example a single row taller than the screen;
        // the top is stored instead.
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);

                // Written only when a list exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Defaults to the top, row 0, when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * The stored preference wins. The list's mode, then the service's, then SEQUENTIAL are used
     * only when loadShuffleMode returns null, which happens when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Shared preferences for the modes, separate from the per-screen preferences used for the
     * scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * An unset key yields SEQUENTIAL. A stored name that no longer matches a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(name);
        }

        return null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(name);
        }

        return null;
    }

    /**
     * Applies the mode to the shown list and to the service's queue, shuffling each at most once,
     * then redraws the indicator, stores the choice and shows the message if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist queue = (audioService != null ? audioService.getPlaylist() : null);

        if (queue != null) {
            queue.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The queue is reshuffled only when its order differs from the freshly shuffled
                // list. When both are the same shared instance, this check prevents a second
                // shuffle.
                boolean reshuffle = (playlist != null ?
                        !queue.hasSameOrder(playlist) : true);

                if (reshuffle)
                    queue.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored so getShuffleMode returns it on every later call.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * SHUFFLE tints the button with the primary colour; every other mode restores the standard
     * icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton viewShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (viewShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    viewShuffle.setImageDrawable(getResources()
.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    viewShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    viewShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    viewShuffle.setImageDrawable(getResources()
.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    viewShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The icon and tint follow the repeat mode: OFF shows the plain icon in the secondary colour,
     * ONE_TRACK shows the single-repeat icon, and ALL_TRACKS shows the plain icon in the primary
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView viewRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (viewRepeat != null) {
            switch (mode) {
                case OFF:
                    viewRepeat.setImageDrawable(getResources()
.getDrawable(R.drawable.ic_repeat_black_24dp));
                    viewRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    viewRepeat.setImageDrawable(getResources()
.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    viewRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    viewRepeat.setImageDrawable(getResources()
.getDrawable(R.drawable.ic_repeat_black_24dp));
                    viewRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    viewRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    viewRepeat.setImageDrawable(getResources()
.getDrawable(R.drawable.ic_repeat_black_24dp));
                    viewRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setPlaylistMode, the service is told through its own setter instead of through its
     * queue. The mode is then stored and the message shown if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, appends the uri for
     * remote items, falls back to the bare uri when the title is empty, and always wraps the
     * result in listening_to. Example: title "Song", artist "A", album "B" give "Song (A, B)".
     */
    private String getTrackDescription(AudioItem item) {
        String track = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                track = item.title;

                // The parentheses appear only when at least one part is present, and commas
                // separate only the parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    track = track + " (";

                    if (hasArtist) {
                        track = track + artist;

                        if (hasAlbum)
                            track = track + ", " + album;

                        if (hasYear)
                            track = track + ", " + year;
                    } else if (hasAlbum) {
                        track = track + album;

                        if (hasYear)
                            track = track + ", " + year;
                    } else if (hasYear) {
                        track = track + year;
                    }

                    track = track + ")";
                }

                if (item.isRemote()) {
                    if (track.length() > 0)
                        track = track + " ";

                    track = track + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // With no title, the uri stands in for the whole description.
                track = item.uri;
            }
        }

        // A null item or one with no title and no uri still yields the listening_to text with an
        // empty track.
        return getString(R.string.listening_to, track);
    }

    /**
     * statusText is kept even when the view cannot be found, so the text is saved in the instance
     * state and compared on later updates.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Context menu group ids. Groups 1 to 3 also serve as permission request codes for the
     * matching sound types.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_AUTO_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_AUTO_DOWNLOAD_STOP = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAYLIST_MARK_AS_PLAYING = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_UNCACHE = 19;

    private int displayRotation = -1;

    /**
     * No menu is built for an invalid index. Every entry's item id is the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item itself exists.
            menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony. setAsSound checks this again, and
        // also rejects a ringtone on such devices.
        if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * The view is found on first use. Null is tolerated when the control bar is absent.
     */
    private void setTotalTimeText(String trackTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(trackTime);
    }

    private void setCurrentTimeText(String trackTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(trackTime);
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlay = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (hidePlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the list's current index, then hands the list to the service and sends a PLAY request
     * for that index. Without a service only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, so a list not yet attached to the recycler view starts
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropped so the next setTrackTitle finds the view again.
                trackTitleView = null;

                // When not bound, the PLAY intent also binds the service. Otherwise the controls
                // are redrawn at once.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream, and for the ringtone type that the device has telephony. Only
     * then is the item, its folder and the type sent to SetRingtoneService. Example: a
     * notification sound on a device without telephony is allowed; a ringtone there shows the wifi
     * message.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null);

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || (type != RINGTONE_TYPE_RINGTONE)) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any value other than the three sound types.
     */
    private String getSoundTypeName(int type) {
        int resId = R.string.ringtone;

        switch (type) {
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * A missing telephony manager counts as telephony being present; only PHONE_TYPE_NONE counts
     * as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager t = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return(t == null) || (t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for the MEDIA_MOUNTED state, not for read-only mounts.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so refreshList can scroll back to it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Set when a configuration change retains the instance; onPause sets it back to false.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only for expandable lists: refreshes ads and asks the manager for its last status. EXPANDED
     * rebuilds the list, and SAVED reloads it with a maximum age of 24L * 3600L * 1000L =
     * 86,400,000 ms, computed in long arithmetic.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check for possible playlist updates.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio620139_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(24L * 3600L * 1000L);
        }
    }

    /**
     * Dispatches the control bar buttons. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this list to the service and starts its current index, or index 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the list's selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(audioService.getPrevAction(),
                                    null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not playing this playlist, just update the selection.
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(
                        new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the stored mode, so the toggle follows the preference rather than the
                // service's queue.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
