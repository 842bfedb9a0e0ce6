/*
 * Runs the screen for one audio playlist: it builds or loads a Playlist, shows it in a
 * RecyclerView, and turns taps, context-menu choices and the control row into Intents for
 * AudioService, AudioCacheService, SetRingtoneService and Audio408183_PlaylistManager. A playlist
 * arrives by one of two paths: it is built from resource arrays in onCreate, or the manager hands
 * it over through its shared playlist and announces it with a local broadcast that
 * PlaylistManagerReceiver handles. onStart binds the player and cache services and registers three
 * local receivers, and onStop undoes all of it, so cache updates and bound-service calls happen
 * only between those two callbacks. Service broadcasts update the seek bar, times, title and
 * play/pause buttons, but only while the bound service holds the playlist shown here. Shuffle and
 * repeat modes are kept in a shared preferences file that takes priority over the playlist or
 * service values.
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
 * The adapter built in refreshList gets this activity for its listener arguments, so row taps
 * arrive in onItemClick and row context menus are built in onCreateItemContextMenu and handled in
 * onContextItemSelected.
 */
public class Audio408183 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, recorded even when no title view exists yet. Code that
     * must know whether a real title is showing compares it with the no_track string, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Read by isNewHtml and saved under "LastBad7Html". Being volatile, a write made on another
     * thread is visible to the UI thread without further locking.
     */
    volatile String lastBadUrl;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. It is null until onCreate builds it or PlaylistManagerReceiver
     * delivers one, and playerConnection may swap in the service's own instance when both are the
     * same playlist.
     */
    private Playlist playlist;

    // Playback
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by playerConnection when the player service connects and cleared only in onDestroy, not
     * on disconnect, so a non-null value does not prove the service is still bound.
     */
    private AudioService audioService;
    /**
     * Set by remoteConnection. Where it is null, the download and delete actions fall back to
     * startService intents, and cancel and restart-progress do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Lets onStart skip a second bind and onStop unbind only what was bound.
     */
    private boolean cacheBound;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Play controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog. The trackInfo fields
     * below hold the texts onPrepareDialog writes into it, and all of them are saved and restored
     * so the dialog can be rebuilt after recreation.
     */
    View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, taken from the dialog's ScrollView only when
     * onSaveInstanceState runs while the dialog is showing, then reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched for the progress dialog. It is non-null between the
     * context-menu choice and showTrackInfoDialog or a cancel, and it is saved so the fetch can
     * start again after recreation.
     */
    AudioItem pendingItem;

    private boolean playlistExpandable; // playlist can be expanded by the playlist manager
    /**
     * When true, the next refreshList or service connection that sees both a playlist and a
     * service plays track 0. onCreate always sets it false, and nothing in this class sets it
     * true.
     */
    private boolean playOnRefresh;
    private boolean progressRunning; // start refresh progress once the refresh item exists
    private boolean refreshNeeded; // show refresh menu item
    /**
     * Refresh action item from the options menu; null when the menu has not been built or has no
     * refresh item, which is why startRefreshAnimation may defer through progressRunning.
     */
    private MenuItem refreshMenuItem;
    private CacheSession cacheSession;
    /**
     * Task started after the list refreshes or the cache service connects; onStop cancels it so it
     * does not touch the list after the screen stops.
     */
    private CacheStatusTask cacheTask;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet resolved.
     */
    private int appNameId = -1;
    private int swatchColor;

    /**
     * Pending ringtone action code 1, 2 or 3 (ringtone, notification, alarm) while a permission
     * dialog or system settings screen is open; -1 means nothing is pending. It travels together
     * with permissionTrackIndex.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // Used for displaying toasts so that they do not build up
    private Toast toast = null;

    /**
     * Colour for the play controls and time texts. applyThemeColors overwrites it before it is
     * used for tinting, unless the toolbar theme attribute cannot be resolved.
     */
    private int iconColor = -536870913;
    /**
     * Colour used for the shuffle and repeat indicators in their off state; applyThemeColors
     * derives it from the toolbar theme and iconColor.
     */
    private int tintColor = -536870913;

    /**
     * serviceBound becomes true once playerConnection connects; bindRequested becomes true as soon
     * as a bind is asked for, so onStart and playTrack do not bind twice while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate which context-menu entries are offered and whether their actions run; all start true
     * and nothing in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the current-time blink; each BlinkTimer tick shows or hides the view according to
     * it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * A Handler built with no Looper argument attaches to the thread that constructs the activity,
     * so Runnables posted from fetch callbacks run on that thread and may touch views.
     */
    private final Handler handler = new Handler();

    // Rotation of the display when the activity was created
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. The first of
     * refreshList or onServiceConnected to see both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Info fetch running for the progress dialog; cancelling the dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask infoTask;

    /**
     * Ids for the activity's managed dialogs, used with showDialog, removeDialog, onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * A stored preference always takes priority: loadRepeatPref returns null only when getPrefs
     * gives no SharedPreferences, and otherwise falls back to OFF. So with nothing saved the
     * result is OFF even if the playlist or service holds ONE_TRACK. The playlist and service
     * values are consulted only in that no-preferences case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored "PLAYLIST_MODE" preference, defaulting to
     * SEQUENTIAL, wins whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the shown playlist, then to the service's playlist, then updates the
     * indicator, persists the mode and shows the toast. Choosing SEQUENTIAL only changes the mode
     * field; neither playlist is reordered back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist playlist2 = playlist;
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist2.shuffle();
            }
        }
        // The service may hold a different Playlist object than the shown one, so it is updated
        // separately.
        Playlist playlist3 = (audioService != null ? audioService.getPlaylist() : null);
        if (playlist3 != null) {
            playlist3.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: if playerConnection adopted the service's playlist, both references are
                // the same object, it has already been shuffled above and hasSameOrder is true, so
                // a second shuffle is skipped and the list and playback order stay the same.
                boolean needsReorder = true;
                if (playlist2 != null) {
                    if (playlist3.hasSameOrder(playlist2)) {
                        needsReorder = false;
                    }
                }
                // only re-order if new playlist different than old
                if (needsReorder) {
                    playlist3.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so a getShuffleMode call right after this sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the shuffle button shows a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through setRepeatMode rather than by changing its
     * playlist's field. The mode is stored under "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it with iconColor; the other
     * modes reset the drawable and tint it with tintColor. A missing indicator view is simply
     * skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS uses the plain repeat drawable,
     * and both are tinted with iconColor; OFF and any other value use the plain drawable with
     * tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
     * constant, so only names written by setRepeatMode should ever be stored under this key.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;

    }

    /**
     * Same contract as loadRepeatPref for the "PLAYLIST_MODE" key and ShuffleMode names.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * ringtoneType here is the local action code 1, 2 or 3, not a RingtoneManager constant; it
     * becomes the permission request code that onRequestPermissionsResult switches on. The code
     * and track are stored first so that the dialog listeners and the result callback can find
     * them.
     */
    private void setRingtoneAfterPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is needed the system request starts at once; otherwise the confirm
            // dialog explains it first, and only its positive button requests the permission,
            // reusing the stored code.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            } else {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio408183.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
        } else {
            // Permission already held: the local code is mapped to a RingtoneManager type and the
            // pending state is cleared at once. Example: code 3 sets an alarm sound for the given
            // track.
            switch (ringtoneType) {
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Attaches a new PlaylistAdapter the first time and afterwards only swaps its playlist, then
     * restores the saved scroll position. It does nothing before onCreate has found the
     * RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio408183));
        } else {
            PlaylistAdapter adapter1 = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter1 != null) {
                adapter1.setPlaylist(playlist);
            }
        }

        restoreScroll();
        // The list came after the cache service connected: sync it with the cache now.
        if (cacheService != null) {
            // A fresh task is started on each refresh, and the previous field value is overwritten
            // without being cancelled.
            cacheTask = new CacheStatusTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        // an item in the list may have been chosen before the list refreshed
        if (playlist != null && audioService != null) {
            // Example: the intent asked for track 2 and the service is paused on this same
            // playlist, so nothing restarts, yet autoPlayTrack is still reset to -1 and the
            // request is not retried later. Playback starts only when the service is stopped or is
            // paused on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnRefresh) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so playOnRefresh is left as it is.
                return;
            }
            playOnRefresh = false;
        }
    }

    /**
     * Moves the playlist selection first, so the adapter shows the chosen row even if nothing
     * plays. The item is looked up through the adapter, so with no adapter or no service the
     * method stops after selecting.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem == null || audioService == null) {
            return;
        }

        // The service is given this playlist with start position 0 and auto-play off before the
        // play intent names the track index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Clearing the cached title view makes the next refreshPlayerUi look it up again and show
        // the service's now-playing text.
        titleView = null;

        // When unbound, the same play intent is used for binding, and playerConnection refreshes
        // the UI once connected; when bound, the UI is refreshed right away.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * One listener serves both buttons, so every caller switches on which: BUTTON_POSITIVE
     * continues and BUTTON_NEGATIVE clears the pending state. The cancel listener covers
     * back-press and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playlist goes to the manager through its static shared slot, which must be set before
     * the SAVE intent is processed; the file name is the same one used by load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio408183.PlaylistManager.action.SAVE",
                null, this, Audio408183_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408183_playlist.json");
        Audio408183_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis goes to the manager with the LOAD intent. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.EvleVex.Audio408183.PlaylistManager.action.LOAD",
                null, this, Audio408183_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408183_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shares an expander with no tracks, only the id, modes and owner, and passes the resource ids
     * of the four track arrays. The manager then rebuilds the playlist, saves it because of
     * SAVE_AFTER_EXPANDING, and reports back with PLAYLIST_EXPANDED, which stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio408183.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio408183_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio408183/playlist_34";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio408183_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio408183_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio408183_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio408183_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio408183_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408183_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Checks run in a fixed order, and the first one that fails shows a long toast and stops:
     * external storage mounted, playlist present, index valid and item non-null, not a live
     * stream, and telephony present when a ringtone is asked for. Notification and alarm sounds
     * skip the telephony check.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        boolean isStorageMounted = isExternalStorageMounted();
        if (!isStorageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the RingtoneManager type go to SetRingtoneService,
        // which does the work outside this activity.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * An argument of -1 means the colour should come from the toolbar theme; any other value is
     * used as iconColor directly. If the theme attribute resolves to 0, iconColor keeps its
     * current value.
     */
    private void applyThemeColors(int colorStatusBar) {
        if (colorStatusBar == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                colorStatusBar = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                iconColor = colorStatusBar;
            }
        } else {
            iconColor = colorStatusBar;
        }

        // tintColor starts as iconColor and is replaced by the theme's secondary colour when the
        // toolbar theme resolves. Example: with no toolbar theme the shuffle and repeat indicators
        // get the same colour as the play button.
        tintColor = iconColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Show either Ringtone, Notification Sound, or Alarm Sound depending on
     * type chosen.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted, and
                // setRingtoneForTrack only reaches this with those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringRes);
    }

    /**
     * Show audio item info in dialog, including info about live stream.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        // The fetch is finished, so these are cleared before anything else; otherwise
        // onSaveInstanceState would store pendingItem and a recreated activity would fetch again.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Fetch callbacks may come from other threads, so the dialog work is posted to the
            // handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String title = item.title;
                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by identity. With it, or with null, no
                    // streaming section is shown and the title stays the plain item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            // Example: item title "Song" and stream song title "Live Set" give
                            // "Song", a blank line, then "Live Set" as the dialog title. An empty
                            // song title leaves the item title alone.
                            title += newline + newline + description;
                        }
                        // A status of 0 means offline and any other value online; the listener,
                        // peak, max and bitrate lines follow, each on its own line.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog only the first time for this id and
                    // onPrepareDialog every time, which is where the fields set above reach the
                    // view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than lastBadUrl. A live stream whose URI equals lastBadUrl
     * gets no remote fetch, and its dialog shows without streaming details.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadUrl));
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service resolves the name to a path and the file system is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the audio service, keeping the track the
     * service is playing selected when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a playlist. When the service has no playlist yet, the
        // new one is handed over directly.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist pl = audioService.getPlaylist();
        if (pl != null) {
            Playlist.checkState();
            // If the service's playlist matches the activity's playlist field, the current index
            // is left as it is and only the player state is copied.
            if (!pl.matches(playlist)) {
                // A service playing an unrelated playlist keeps it: the method returns without
                // replacing it.
                if (!pl.isSameAs(newPlaylist)) {
                    return;
                }
                int playTrack = pl.getCurrentIndex();
                // The service's index is trusted only when it is set and its item is the one the
                // service is playing; otherwise the current item is looked up in the new playlist,
                // first as an item and then by URI. Example: the playing URI is at index 4 of the
                // new list, so index 4 becomes current there.
                if (playTrack == -1
                        || !AudioItem.areSame(pl.getItem(playTrack), audioService.getCurrentItem())) {
                    // determine current track by item URI
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        playTrack = newPlaylist.indexOf(item);
                        if (playTrack == -1) {
                            playTrack = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        playTrack = -1;
                    }
                }
                // An index that was not found (-1) leaves the new playlist's selection unchanged.
                if (newPlaylist.isValidIndex(playTrack)) {
                    newPlaylist.setCurrentIndex(playTrack);
                }
            }
            // Copying the service state lets the list show the right playing or paused row before
            // any broadcast arrives.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Re-finds the seek bar each time because onStop clears it. Without one, nothing is updated.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Disable seekbar and pause button if no track
        boolean isPlaying = audioService != null && isPlayingCurrent();
        // The UI resets to no track whenever the service does not hold this playlist, even if it
        // is playing something else, and the list is redrawn so that no row looks active.
        if (!isPlaying) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view is not cached, no title is known, or the
            // no_track text is showing, so a title from a broadcast is not overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String currentTime = "0:00";
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the bar goes to 0 and the time shows
            // "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = getTimeText(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(currentTime);

            String totalTime = "0:00";
            int duration = audioService.getDuration();
            if (duration != -1) {
                totalTime = getTimeText(duration);
            }
            setTotalTime(totalTime);

            // progressUpdater is scheduled only while audio is playing and reschedules itself
            // every 1000 ms until playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Seeking is forwarded only for user drags while the service holds this playlist; the time
        // text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrent()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(getTimeText(progress));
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
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // The request is masked with isPlayingCurrent. Example: the service plays another
        // playlist, a caller passes true, and the play button still shows while pause stays
        // hidden.
        isPlaying &= isPlayingCurrent();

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
     * True whenever a service is present and its playlist isSameAs the shown one, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrent() {
        if (audioService == null || playlist == null
                || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before Android M the write-settings grant did not exist, so it is treated as held.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this));
    }

    /**
     * Stores the pending action and asks the user to open the system write-settings screen;
     * onActivityResult resumes the action with request code 50 when the grant is present.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package "com.EvleVex".
                                intent.setData(Uri.parse("package:" + "com.EvleVex"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * counts as having none, which hides the ringtone menu entry and blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A single Toast is reused and only its text changes, so quick repeated taps replace the
     * message instead of queueing several toasts.
     */
    private void showToast(String toastText) {
        if (toastText == null || toastText.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * When the refresh item exists it is expanded at once and the pending flag is cleared;
     * otherwise progressRunning stays set for onCreateOptionsMenu to pick up.
     */
    private void startRefreshAnimation() {
        // without the refresh item, remember to start once the menu exists
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a menu built later does not start
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Paused playback makes the current time blink, through the AudioServiceReceiver and both
     * service-connection paths.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * After stopping, the time view is forced visible, because a tick may have left it invisible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up lazily and caches it; nothing happens if the layout has no such view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is stored before the view lookup, so it stays right even when the title view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static String getTimeText(int pos) {
        return TimeFormat.format(pos);
    }

    /**
     * Each tick shows the time view when blinkVisible is true and hides it when false, then flips
     * the flag, so the time appears every other tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops itself when the service or seek bar is gone, and posts itself again only while
     * playing. refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(getTimeText(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty. Example: title
     * "Song", artist "Band" and no album or year give "Song (Band)"; a remote item then gets a
     * space and its URI added.
     */
    private String describeItem(AudioItem item) {
        String details = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                } else {
                    details = title;
                }
                if (item.isRemote()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
            } else {
                // An item with no title falls back to its URI alone; with neither, the details
                // stay empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    details = item.uri;
                }
            }
        }
        // The details are always formatted into the listening_to string, including when they are
        // empty.
        return getString(R.string.listening_to, details);
    }

    /**
     * A negative index means no row and is ignored; any other index goes straight to playTrack.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a real item; with no item the header falls back to
            // the generic title.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check in setRingtoneForTrack.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index set by onCreateItemContextMenu; an id of -1 belongs to some
     * other menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info: storing pendingItem before showDialog matters, because onPrepareDialog for
        // the progress dialog reads it to choose and start the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    pendingItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        // Codes 1 to 3 set a ringtone, notification or alarm sound. The write-settings grant is
        // checked first, then storage permission inside setRingtoneAfterPermission, and the
        // pending code and index survive both round trips.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Shares plain text built by describeItem through an ACTION_SEND chooser. A
                // missing playlist or item shows a toast instead.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play. Two separate IdGenerator.next() values keep the load and play
            // PendingIntents from matching each other. Without a bound cache service, the DOWNLOAD
            // intent carries the play intent as AUTOPLAY_INTENT. Live streams are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // This request code belongs to the play PendingIntent; the load
                        // PendingIntent below takes its own next value.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio408183_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EvleVex.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio408183_PlaylistManager.createLoadIntent(this,
                                "Audio408183_playlist.json");
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE means the receiver cannot fill in or change the play
                        // intent's extras.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with no autoplay; it goes through the bound cache service when
            // available and otherwise through a DOWNLOAD intent with AUTOPLAY false. Live streams
            // and non-cacheable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both codes play the chosen track exactly like a row tap.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the service holds this playlist and the chosen row is its
            // current track, so pausing another row is a no-op.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track of the playing playlist, playback seeks to 0 and the cached
            // progress is reset; for any other row only the cached progress is reset, and only
            // when the cache service is bound. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting the cached copy goes through the bound cache service, or otherwise through
            // a DELETE intent that starts it.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.EvleVex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Handles the control row; stop, play and pause need the service and are ignored until it has
     * connected.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // music controls row
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play always hands the shown playlist to the service first and then plays its current
            // index, or 0 without a playlist, so the control row takes playback over from any
            // other playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent sendIntent =
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(sendIntent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent sendIntent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(sendIntent);
        } else if (id == R.id.prev) {
            // When the service holds this playlist, prev is sent to it; otherwise only the
            // selection moves in the local playlist and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrent()) {
                Intent sendIntent =
                        new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(sendIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent sendIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(sendIntent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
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
                default:
                    break;
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * the grant present, the stored action resumes with its storage-permission check; without it
     * the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneAfterPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the local action codes passed by setRingtoneAfterPermission. The track
     * comes from permissionTrackIndex, which was stored before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not, including codes handled by
        // the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Wires the controls, restores dialog and refresh state, then either asks the playlist manager
     * for a playlist or builds one directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio408183_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        ImageButton button = (ImageButton)findViewById(R.id.play);
        if (button != null) {
            playButton = button;
            playButton.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.pause);
        if (button != null) {
            pauseButton = button;
            pauseButton.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Prevent recycler from resizing when contents change
        recyclerView.setHasFixedSize(true);

        // Setup layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        boolean refreshList = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was showing, or a fetch that was pending, must be rebuilt,
            // so the later playlist load is asked for with no age limit.
            refreshList = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshList = true;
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Stored here and consumed once both a playlist and a service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnRefresh = false;

        // When the manager is already loading or expanding, no new request is sent: its broadcast
        // will deliver the playlist. When it is idle, an expandable playlist is loaded from the
        // saved file and a fixed one is built at once.
        if (!Audio408183_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio408183_track_types,
                R.array.Audio408183_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // a track info dialog is being restored, so load without age limit
                loadPlaylist(!showingTrackInfo && !refreshList ? 86400000L : 0L);
            } else {
                // The playlist is built from the four resource arrays with the stored modes, so it
                // exists before the service connects and refreshList can fill the list right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio408183/playlist_34";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        R.array.Audio408183_track_files,
                        R.array.Audio408183_track_titles,
                        R.array.Audio408183_track_descriptions,
                        R.array.Audio408183_track_types);
                withTracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // Only a first creation recomputes expandability; after recreation the restored flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio408183_track_types,
                        R.array.Audio408183_track_files);
                // show refresh menu item
                refreshNeeded = playlistExpandable;
            }
            if (Audio408183_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation is recorded; a null display leaves it at -1.
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme colour until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * A primary colour of -1 leaves the controls background alone. colorText goes to
     * applyThemeColors, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorText) {
        if (colorPrimary != -1) {
            swatchColor = colorPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(colorText);
    }

    /**
     * Builds each managed dialog once per id; removeDialog forces a rebuild next time. Content is
     * filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState no longer asks for the dialog to be
                                // restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                // Indeterminate progress shown while track info is fetched; onPrepareDialog starts
                // the fetch.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog so a later
                        // request builds a fresh one. If no task was stored, nothing is cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Called before every showing. For track info it fills the sections from the saved fields; for
     * progress it starts the fetch that matches the pending item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // Set the title of the track dialog
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section, artist, album, year, streaming info and description, follows the
                // same rule: heading, line and text are visible with the text when it is
                // non-empty, and all three are gone when it is empty or null.
                String info;
                // Show the artist, if present
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                info = trackInfoArtist;
                if (info != null && info.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(info);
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

                // Show the album, if present
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                info = trackInfoAlbum;
                if (info != null && info.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(info);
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

                // Show the year, if present
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                info = trackInfoYear;
                if (info != null && info.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(info);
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

                // Show the shoutcast streaming information
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                info = trackInfoShoutcast;
                if (info != null && info.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(info);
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

                // Show the description, if present
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                info = trackInfoDescription;
                if (info != null && info.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(info);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // A null pending item means there is nothing to fetch.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio408183$19(this));
                    }
                    return;
                }
                // For a live stream, info is fetched remotely unless its URI equals lastBadUrl;
                // in that case the dialog opens at once without streaming details.
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask.ResultListener listener = new Audio408183$16(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio408183$17(this, item);
                    // Local assets are read through an AssetFileDescriptor. Other non-live items
                    // are read from their URI by StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String item_uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // The path, relative to the assets folder, of a local audio resource: <folder>/filename.ext
                            String item_path = (folder != null && !"".equals(folder)
                                    ? folder + "/" + item_uri : item_uri);
                            // Example: folder "tracks" and URI "intro.mp3" open
                            // "tracks/intro.mp3"; an empty or null folder opens "intro.mp3"
                            // directly.
                            assetTask.execute(getAssets().openFd(item_path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio408183$18(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the options menu, then shows share as an always-visible action or removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        // The refresh item is kept only when a refresh is needed, and a deferred animation from
        // startRefreshAnimation starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu radio items from the stored shuffle and repeat modes each time the menu
     * opens, so changes made through the control row show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, so refreshList can restore it after
            // PLAYLIST_EXPANDED rebuilds the list.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist; without one they are reported unhandled and go to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Shares what the service is playing when it has a track: the now-playing text unless
            // it is the no_track string, plus the URI of a remote item. Otherwise the selected
            // playlist item is described, and with nothing at all the app name is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items change the mode but report unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the dialog and fetch state, the refresh flags and the title so onCreate can restore
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the last
        // value of trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running info fetch and drops the service reference; binding was already undone in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Storing the scroll here keeps the list position across leaving and returning to the
        // screen.
        saveScroll();
        retainingConfig = false;
    }

    /**
     * On returning to an expandable playlist, the manager's last status decides: EXPANDED asks for
     * a fresh expansion, and SAVED reloads the file with a one-day maximum age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio408183_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player and cache services, registers the three local receivers, and redraws the
     * controls. All of it is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service, since the activity is not always started from the main screen
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent =
                    new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), remoteConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so there is at most one registration at a time.
        if (serviceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.EvleVex.Audio408183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EvleVex.Audio408183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EvleVex.Audio408183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EvleVex.Audio408183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EvleVex.Audio408183.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * The first fully visible row, or 0 when none is, goes into the activity's own preferences
     * together with the playlist's player state and current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem = (firstVisibleItem != RecyclerView.NO_POSITION ? firstVisibleItem : 0);
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Player state and current track are written here; restoreScroll reads
                        // only the list index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row; a missing value gives 0, the top.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // index is 0 if never set
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * One preferences file named "com.EvleVex.AudioActivity" holds the shuffle and repeat modes;
     * the scroll position is kept separately in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // its own write is not overwritten.
        if (playlistExpandable && !Audio408183_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // After unbinding, both flags are reset so the next onStart binds again. audioService
        // keeps its last reference until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(remoteConnection);
            cacheBound = false;
        }

        // Unregister receivers to prevent leaks
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes refreshPlayerUi and setTrackTitle look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio408183_activity_title);
    }

    /**
     * Handle all AudioService responses to UI commands.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                // ignore updates for a playlist other than the one shown
                return;
            }
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // always send one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button and resets the position, so the controls
                    // look active before playback starts.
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
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked, unless the no_track text is showing, in
                        // which case it is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and makes the current time blink until another
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row icons follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(getTimeText(seekPos));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and a title is showing is replaced by an empty title, matching the
                // Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver to handle ringtone set service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. The playlist itself comes through the manager's
     * static shared slot, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvleVex.Audio408183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be decided before the playlist field is replaced, because it compares
                // the service's playlist with the old one. A service with no playlist counts as
                // attachable.
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio408183_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever was saved in the file, so the screen
                    // always follows the preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again straight away, which keeps the file
                    // written on every successful load.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.EvleVex.Audio408183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the manager is asked to rebuild it from
                // the resource arrays.
                expandPlaylist();
            } else if ("com.EvleVex.Audio408183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio408183_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no playlist was shared, so a failed expansion does
                // not leave it running.
                stopRefreshAnimation();
            } else if ("com.EvleVex.Audio408183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.EvleVex.Audio408183.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for names outside the enum. Only
                    // ERROR_EXPANDING has an effect: it stops the animation started by
                    // expandPlaylist.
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

    /**
     * Brings the cache state of the playlist items in line with the cached
     * files and the player state.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist and both services through it.
         */
        Audio408183 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean playingCurrent = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is the current
                    // item, so no row counts as current.
                    AudioItem currentItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = AudioItem.areSame(audioItem, currentItem);
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Rules for a cached entry: a downloaded flag without caching enabled
                            // or without the file is cleared, and a DOWNLOADED state without the
                            // flag becomes downloaded if the file exists or NONE if not.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when auto-download is allowed,
                            // and never for live streams or non-cacheable items.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrent || !isCurrent)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's row is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left alone when stopped.
                        if (playingCurrent && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are reconciled, using the
                    // same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only if some cache entry changed and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Links the activity to AudioService. On connect it redraws the controls, shares a playlist
     * with the service in one direction or the other, and handles any autoplay request made before
     * the connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and this process unwraps and casts it
            // directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // restart blinking if playback is paused after the service was reconnected
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // An item in the list may have been chosen
            // before the service connected.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty playlist that is the same as this one,
                // the service's instance is adopted for both the field and the adapter, so both
                // views of the playlist are one object.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given the shown playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service was just handed this playlist and is paused on it, so
                // playlistsMatch is true and canStart is false; the autoplay request is still
                // cleared.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnRefresh = false;
                } else if (playOnRefresh) {
                    if (canStart) {
                        playTrack(0);
                    }
                    playOnRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService still points to the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Links the activity to AudioCacheService: on connect it prepares the cache data files and
     * starts a status task to sync the list rows with the cache.
     */
    private ServiceConnection remoteConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete, and the status task starts only after both,
            // so it reads the prepared cache data.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio408183_cache.dat");
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio408183.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };
}
