/*
 * Shows an audio playlist in a RecyclerView and drives a separately bound AudioService through
 * start intents, keeping the player controls, seek bar and track title in step with that service.
 * The playlist is either built at once from array resources or loaded, expanded and saved by the
 * Audio521087_PlaylistManager service. That manager answers with local broadcasts, and the
 * receiver for them replaces the playlist field, hands it to the audio service and refreshes the
 * list. Shuffle and repeat modes are kept in a named SharedPreferences file and copied into both
 * the activity's playlist and the service's playlist. Context menu actions set a track as a
 * ringtone, notification or alarm sound through a chain of write-settings and storage permission
 * steps; they also share a track, show a track-info dialog filled by background tasks, or drive an
 * AudioCacheService. A background CacheSyncTask reconciles the cache service's records with files
 * on disk and with the current playback state.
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
 * Acts as the click listener for its own control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick and row long-presses in
 * onCreateItemContextMenu.
 */
public class Audio521087 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Cache index file chosen on the cache service as soon as it connects; the older file named
     * after this activity is then merged into it and deleted.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * These codes serve twice: as the request code for requestPermissions and as the value kept in
     * pendingPermissionRequest, so onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Aliases of the RingtoneManager types, used as case labels in getSoundTypeName and as the
     * type passed on to SetRingtoneService.
     */
    private static final int RINGTONE_TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;

    /**
     * Context-menu group ids; onContextItemSelected chooses its action from the group, while the
     * item id holds the row position.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_GET_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_MENU = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_STREAM_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_STREAM = 12;
    private static final int CONTEXT_MENU_GROUP_UNCACHE_STREAM = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_AUDIO = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog is called.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; passed to the playlist manager as the
     * maximum age of a saved playlist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static boolean isFirstRun = true;

    /**
     * Static, so every instance of this activity uses the same checker in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lazily resolved in onCreate; -1 means not yet looked up. It names the app in share text when
     * there is no track description.
     */
    int appNameId = -1;
    private int toolbarSwatchColor;
    /**
     * Hold the sound request across the asynchronous permission dialogs and the write-settings
     * screen; -1 in either field means nothing is pending, and each outcome path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, whether or not the title view exists; saved in instance
     * state and compared with the no_track string to decide when the title may be replaced.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it may still be
     * non-null after onStop has unbound the service.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private Toast toast = null;

    /**
     * Tint colors for the control icons and text; applyThemeColors, called from onCreate and from
     * onToolbarSwatchReady, replaces both.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * serviceBound becomes true on connection; serviceBindRequested stops onStart from calling
     * bindService again while a bind is in flight. onStop clears both only when the service was
     * bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Each flag gates both adding its context-menu entry and acting on a selected entry of that
     * group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Chooses in onCreateOptionsMenu between showing the share item as a permanent toolbar action
     * and removing it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts for the track-info dialog sections; onPrepareDialog hides a section whose text is null
     * or empty. They round-trip through the instance state so the dialog can be refilled after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parceled in onSaveInstanceState, and a non-null
     * value restored in onCreate counts as a track-info restore.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of a live stream whose statistics query failed, so it is not queried again; volatile
     * makes a write from one thread visible to reads on another.
     */
    volatile String lastBadUrl;

    /**
     * True when the playlist comes from the playlist manager service (load, expand, save) rather
     * than straight from resources; saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the list and the service are ready; cleared
     * after one attempt whether or not playback started.
     */
    private boolean startPlaybackOnLoad;
    private boolean inConfigChange;

    private static final String PLAYLIST_FILENAME = "Audio521087_playlist.json";

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the refresh item was removed or the menu is not yet built; startRefreshSpinner
     * then defers through refreshAnimating.
     */
    private MenuItem refreshMenuItem;

    private boolean timeVisible = false;
    private boolean cacheServiceBound;
    /**
     * Records that a spinner was asked for before the refresh item existed; saved as
     * StartProgressWhenActionReady so the spinner returns after recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is up; the OK and cancel listeners clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    private CacheSession cacheSession;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;

    /**
     * Fetched in onCreate; the three receivers are registered with it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Main thread handler for dialog updates.
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * refreshTrackList or by the service connection, whichever finds both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Named preferences file holding shuffle and repeat modes, separate from the activity-private
     * file that saveListState and restoreListPosition use.
     */
    private String getPreferenceFileKey() {
        return "com.EvleVex.AudioActivity";
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(getPreferenceFileKey(), MODE_PRIVATE);
    }
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The saved value wins. Because getSavedShuffleMode supplies SEQUENTIAL as the default string,
     * its result is non-null whenever the preferences object exists, so with nothing saved this
     * returns SEQUENTIAL even if the service's playlist is shuffled.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            // No saved shuffle mode. Try playlist first, then service, then default to SEQUENTIAL.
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
     * Converts the stored name with Enum.valueOf; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }
    private static final String AUDIO_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Same precedence as getShuffleMode: with nothing saved the default string gives OFF, so the
     * playlist and service fallbacks only matter when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            // No saved repeat mode. Try playlist first, then service, then default to OFF.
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
     * Stored names must be RepeatMode constants; any other string makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String name = prefs.getString(AUDIO_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", album empty, year "1999" gives
     * "Song (A, 1999)"; a remote item then gains a space and its uri. With no title the uri alone
     * is used. The result, even an empty string for a null item, is always formatted into
     * listening_to.
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String text = "";
        String title;
        if (trackItem != null) {
            title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of artist, album or year is
                // present, and commas go only between present parts.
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
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                text = title;
            } else {
                // Title missing: fall back to the bare uri, with no parenthesised tags and no
                // second uri.
                title = trackItem.uri;
                if (title != null && title.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a sound once write-settings access exists. If storage permission is
     * already granted it sets the sound at once and clears the pending request. Otherwise it asks,
     * showing a rationale dialog first when the system advises it; the answer arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestSetSoundPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog passes this one listener for both yes and no, so the switch on
                // which tells them apart.
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field as the request code, which still equals
                                // requestType unless another request overwrote it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio521087.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or an outside tap cancels rather than clicks, so the pending request must
                // be cleared here too.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        click, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code sets nothing, but
            // the pending state is still cleared.
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file no older than
     * maxAgeMillis. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.EvleVex.Audio521087.PlaylistManager.action.LOAD", null, this,
                Audio521087_PlaylistManager.class);
        i.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Ends a track-info fetch: the task and pending item are cleared at once, and the dialog work
     * is posted to the handler, which was created with the activity, because the result listener
     * may call from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String shoutcast;
                    // The statistics are used only when trackInfo is non-null and not the same
                    // reference as TrackInfo2.empty(). The title then takes the current song on
                    // its own paragraph: item "Radio", song "X" gives "Radio", two line
                    // separators, "X".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; each statistic goes on its own line,
                        // with the bitrate last and no trailing separator.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // A stream's stats have no artist, album or year, so they are cleared here and
                    // onPrepareDialog hides those three sections; a file's tags set them in the tag
                    // listener.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, since onPrepareDialog fills the
                    // sections only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, which may be different
     * objects, then updates the icon and saves the name. commit writes synchronously, and the
     * toast appears only for non-empty text, so the menu paths that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIndicator(value);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(AUDIO_REPEAT_MODE, value.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share the click listener; cancelling by back or outside tap goes only to the
     * cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener click,
                                   DialogInterface.OnCancelListener cancel) {
        Dialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, click)
                .setNegativeButton(android.R.string.no, click)
                .setOnCancelListener(cancel)
                .create();
        dlg.show();
    }

    /**
     * Installs or swaps the adapter, restores the scroll position and, if the cache service is
     * already connected, starts a cache sync. It then consumes a pending auto-play: it plays the
     * requested index, or index 0 when startPlaybackOnLoad is set, only if the service is stopped
     * or paused on another playlist. Example: the service is paused on this same playlist, so
     * nothing starts, yet both requests are cleared.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio521087));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            // A new task is started without cancelling one that may already be running from the
            // cache connection.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }

        // Auto-play needs both the playlist and the service; without them the pending index
        // survives for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            // Play the requested track unless something from another playlist is playing.
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingThis = playlist.isSameAs(servicePlaylist);
            boolean stopped = audioService.isStopped();
            boolean mayInterrupt = audioService.isPaused() && !playingThis;
            if (stopped || mayInterrupt) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            startPlaybackOnLoad = false;
        } else if (startPlaybackOnLoad) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingThis = playlist.isSameAs(servicePlaylist);
            boolean stopped = audioService.isStopped();
            // Only allow interruption if the paused item is not in the current playlist.
            boolean mayInterrupt = audioService.isPaused() && !playingThis;
            if (stopped || mayInterrupt) {
                playTrackAt(0);
            }
            startPlaybackOnLoad = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when there is none (for example an empty list). The
     * player state and current index go into the same activity-private preferences whenever a
     * playlist exists.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION also occurs when no row is fully visible, such as a single row taller than
        // the screen.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Reads back the row saved by saveListState, defaulting to 0, and scrolls there without
     * animation.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whatever the playback
     * state; paused and stopped both count.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Resolves the label used in the can't-set toasts; any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RINGTONE_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * True for a non-null url that differs from lastBadUrl, so a live stream whose statistics
     * query failed is not queried again. Example: lastBadUrl "u1" gives false for "u1" and true
     * for "u2".
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadUrl);
    }

    /**
     * Asks the cache service for the on-disk path of a cached entry and checks that the file
     * exists; it is false with no cache service or an empty path.
     */
    private boolean isCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the request, then asks to open the system write-settings screen for this package.
     * onActivityResult continues with requestSetSoundPermission if access was granted; a no or a
     * cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EvleVex"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                click, cancel);
    }

    /**
     * Copies the service's current position and state into a newly loaded playlist before handing
     * it over. At both call sites newPlaylist already equals the playlist field, so the matches
     * check compares against the new list. When the lists do not match but are the same playlist,
     * the index comes from the service's current index, or, if that does not point at the
     * service's current item, from a search of the new list by item and then by uri. Example: the
     * service plays uri U, which moves from index 3 to 5, so the new list's current index becomes
     * 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Leaves the service alone when it plays a different playlist, so a load
                        // for this activity never replaces another activity's playback.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Locate the service's current item in the new playlist.
                        AudioItem current = audioService.getCurrentItem();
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
                // Runs whenever the service already had a playlist, so the adapter can draw the
                // right play state on the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast so rapid messages replace each other's text instead of queueing; null or
     * empty text shows nothing.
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
     * Shows pause only when the caller reports playing and the service holds this playlist;
     * otherwise play is shown. Views are looked up lazily because onStop and playTrackAt clear
     * some cached references.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean audioPlaying = isPlaying && isCurrentPlaylistPlaying();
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
     * Shuffles the activity's playlist when switching to SHUFFLE. The service's playlist is
     * shuffled only when its order differs from the activity's, or when there is no activity
     * playlist. The mode is then saved and shown on the indicator.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist == null ? true :
                        !servicePlaylist.hasSameOrder(playlist);
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Lazily finds the view; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons against no_track
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * With -1 the accent comes from the primary color of the toolbar theme attribute; if that
     * attribute does not resolve, the previous accent stays. Any other value is used as given.
     * Transport icons and time texts take the accent, and the mode indicators take the secondary
     * color.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // Use the text color from the theme's toolbar
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = toolbarColor;
        }

        // The secondary color is derived from the toolbar theme and the accent color.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.pause);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the accent tint; SEQUENTIAL and anything else
     * reset the shuffle icon with the secondary tint. A missing button makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int colorId;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorId = secondaryColor;
                break;
            case SHUFFLE:
                colorId = accentColor;
                break;
            default:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorId = secondaryColor;
                break;
        }
        button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The two active repeat modes use the accent tint, and ONE_TRACK also swaps in the repeat-one
     * icon; OFF uses the plain icon with the secondary tint. The last setColorFilter call decides
     * the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int colorId;
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }
        switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorId = secondaryColor;
                break;
            case ONE_TRACK:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorId = accentColor;
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorId = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorId = secondaryColor;
                break;
        }
        button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Redraws both indicators from the saved modes, which take precedence over the playlists' own
     * fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Moves the activity's current index, pushes the playlist to the service and sends a play
     * intent carrying the index. If the service is not yet bound, it also binds and returns, and
     * onServiceConnected refreshes the UI. Nothing happens when the adapter has no item at that
     * index or no service reference exists.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // trackList is assumed non-null here; onCreate sets it before any click or connection can
        // arrive.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Make sure the service's playlist is always current.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceStartIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceStartIntent.putExtra(
                    "com.EvleVex.extra.TRACK_INDEX", index);
            startService(serviceStartIntent);
            // Clearing the cached title view makes refreshPlaybackUi take the now-playing text
            // from the service instead of keeping the old statusText.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite requires API 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True also when the telephony service is unavailable; false only for a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, which then gets no ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for the ringtone type. Each failure shows its own long toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and its outcome
     * returns as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                                "com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521087_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A real swatch colors the controls bar background. The dark swatch, -1 included, goes to
     * applyThemeColors, which falls back to the theme's toolbar color for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarDarkSwatchColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarDarkSwatchColor);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Runs after the write-settings screen closes. Access now granted with a request pending moves
     * on to the storage-permission step; no access clears the pending request. Other codes just
     * reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestSetSoundPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code picks the sound type, and pendingTrackIndex picks the track. An empty
     * grantResults, as on an interrupted request, counts as a denial. The pending state is cleared
     * on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Wires the controls and list, restores dialog and refresh state, then obtains the playlist in
     * one of three ways. It asks the manager to load one if the playlist is expandable, builds it
     * from resources if not, or waits for a load or expand already running in the manager. Theme
     * colors are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521087_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout instead of taking the
        // stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this list; later methods call trackList.getAdapter() without a
        // null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // Keys must match those written in onSaveInstanceState. A pending info item marks a
        // restore even if the dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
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

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack index is honoured later by refreshTrackList or the service
            // connection, and only if the service is idle or on another playlist.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = false;

        // While the manager is already busy, another request is not sent; its broadcast will
        // deliver the playlist to PlaylistManagerReceiver.
        final boolean isLoadingOrExpanding = Audio521087_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521087_track_types, R.array.Audio521087_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A one-day limit normally; 0 while track info is shown or being restored.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);

            } else {
                // The playlist is built directly from the bundled resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used in expandPlaylist, so isSameAs can match this playlist with
                // the one the service holds.
                expander.id = "Audio521087/playlist_23";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Audio521087_track_files, R.array.Audio521087_track_titles,
                        R.array.Audio521087_track_descriptions, R.array.Audio521087_track_types);
                filled.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                // No broadcast will come for a resource-built playlist, so the list is filled now;
                // auto-play waits for the service if it has not connected yet.
                refreshTrackList();
            }

        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521087_track_types, R.array.Audio521087_track_files);
                needRefresh = playlistExpandable;
            }
            final boolean isExpanding = Audio521087_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(Audio521087.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Remembers the rotation at creation time.
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps share as an always-visible icon when shareMenuVisible, and removes refresh unless
     * needRefresh. A spinner deferred by startRefreshSpinner starts now that the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Both calls set the same action flag; only the inner block also sets the icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!needRefresh) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current saved mode each time the menu opens; any
     * mode other than SEQUENTIAL checks shuffle-on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int subItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int subItemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that return false here, such as the shuffle entries, are also offered to
     * super.onOptionsItemSelected; the repeat entries return true only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text (unless it is the
                // no_track string) plus the uri of a remote item; the activity playlist's current
                // item; finally the app name. Example: now-playing "Song" on a remote item gives
                // listening_to("Song"), a space and the uri.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem it = audioService.getCurrentItem();
                    if (it != null) {
                        if (it.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += it.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppConfig.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                ret = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio521087.this, audioService.getClass());
                    startService(stopIntent);
                }
                ret = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;

            case R.id.repeat_mode_all:
                ret = playlist != null ? true : false;
                if (ret) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                ret = playlist != null ? true : false;
                if (ret) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_off:
                ret = playlist != null ? true : false;
                if (ret) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it in
                // refreshTrackList.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;

            case R.id.goto_current_track:
                // Only shows the no_current_track message; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            default:
                ret = false;
                break;
        }
        return ret || super.onOptionsItemSelected(item);
    }

    /**
     * Stores a playlist built from an expander given only the id, load mode, modes and owner class
     * as the manager's current playlist. It then asks the manager to expand it from the four
     * resource arrays and save the result to PLAYLIST_FILENAME. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.EvleVex.Audio521087.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521087_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio521087/playlist_23";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio521087_PlaylistManager.setCurrentPlaylist(newPlaylist);
        i.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521087_track_files);
        i.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521087_track_titles);
        i.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521087_track_descriptions);
        i.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521087_track_types);
        i.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshSpinner();
    }

    /**
     * Collapses the refresh action view and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Expands the refresh action view when the item exists; otherwise it sets refreshAnimating so
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start the spinner once the menu item exists.
            refreshAnimating = true;
        }
    }

    /**
     * The manager reads the playlist from its static holder, so that must be set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.EvleVex.Audio521087.PlaylistManager.action.SAVE",
                null, this, Audio521087_PlaylistManager.class);
        i.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio521087_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause so a later refresh or recreation can restore
        // it.
        saveListState();
        inConfigChange = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters the three receivers, so
     * onStart can bind and register again. The view references are dropped so the next refresh
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio521087_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * On return from the background, an EXPANDED status re-runs the expansion and a SAVED status
     * reloads the file with the one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio521087_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // inConfigChange marks a configuration change in progress; onPause resets it.
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels an unfinished info fetch so its result no longer posts a dialog, and drops the
     * service reference.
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

    /**
     * Writes the keys that onCreate reads. The scroll offset is taken from the live dialog view
     * only while it shows; otherwise the offset is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Re-reads the player type, binds the audio service if no bind is pending and the cache
     * service if not bound, and registers the three local receivers that onStop removed. It then
     * refreshes the controls with whatever service reference exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type ride on the bind intent; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceStartIntent = new Intent("com.EvleVex.audio.action.START",
                    null, Audio521087.this, AudioService.class);
            serviceStartIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, so registering is not repeated while the
        // activity stays started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.EvleVex.broadcast.STATE_CHANGED");
            filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.EvleVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.EvleVex.Audio521087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.EvleVex.Audio521087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.EvleVex.Audio521087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.EvleVex.Audio521087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.EvleVex.Audio521087.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Binding the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the UI and resumes blinking if this
        // playlist is paused. It then reconciles playlists: it adopts the service's copy when both
        // are the same playlist, or fills an empty service with this one. A pending auto-play
        // request is consumed last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Trust the service's playlist; it may have changed mode/repeat/shuffle.
                        playlist = servicePlaylist;
                        // Resetting startPosition and auto-play keeps the service from resuming on
                        // its own with stale values after the swap.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Audio service playlist is empty, so fill it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // As in refreshTrackList, the requested track starts only when the service is
                // stopped, or paused on another playlist. The index is cleared afterwards, so
                // auto-play happens at most once.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    startPlaybackOnLoad = false;
                }
            }
            // Runs even when no playlist exists yet, so the indicators show the saved modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Selects the shared cache file, merges the old per-activity file into it, then syncs the
        // list. refreshTrackList starts the same sync if the playlist arrives after this
        // connection.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile(CACHE_FILE_NAME);
            audioCacheService.mergeAndDelete("Audio521087_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio521087.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Any cache session is dropped with the connection.
            cacheSession = null;
        }
    };

    /**
     * Redraws the player controls from the service. Without a service, or when the service holds
     * another playlist, the controls reset to 0:00, the no_track title and play visible. Otherwise
     * the seek bar range comes from the duration, position -1 shows as 0:00, and progressUpdater
     * is posted one second ahead while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        int totalTime;
        String text;
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkTimer();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        int pos;
        if (audioService.hasTrack()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);
            // The title is replaced only when it is missing or still says no_track, so a title
            // from NOW_PLAYING_TEXT_CHANGED is not overwritten.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            pos = audioService.getCurrentPosition();
            text = pos != -1 ? TimeFormat.format(pos) : "0:00";
            if (pos != -1) {
                seekBar.setProgress(pos);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(text);
            totalTime = audioService.getDuration();
            text = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
            setTotalTimeText(text);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only changes by the user seek, and only while this playlist is in the service; the time
        // text still follows the thumb otherwise.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        boolean playing = audioService.isPlaying();
        updatePlayPauseVisibility(playing);
    }

    /**
     * Zeroes the bar and time text without touching the title or buttons; used when the service
     * reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Builds the row's long-press menu; an invalid position adds nothing. Ringtone additionally
     * needs telephony, since setAsSound would refuse it on a device without a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_GET_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Each group maps to one action. The sound groups first check write-settings access and then
     * storage permission. The caching groups go through the bound cache service when connected, or
     * else through a start intent. The pause, stop and reset groups act only when the row is the
     * service's current item in this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id carries the track index.
        int trackIndex = menuItem.getItemId();
        // -1 means no track position was stored, so the item belongs to someone else.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_GET_INFO:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // onPrepareDialog starts the fetch for this item when the progress dialog
                        // is shown.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Without write-settings access the flow goes to the system settings screen
                    // first, and onActivityResult resumes it.
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetSoundPermission(REQUEST_SET_RINGTONE,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE,
                                trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetSoundPermission(REQUEST_SET_NOTIFICATION_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND,
                                trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetSoundPermission(REQUEST_SET_ALARM_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND,
                                trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String text = buildTrackDescription(selectedItem);
                            // buildTrackDescription always formats listening_to, so this
                            // empty-text fallback only fires if that format yields an empty
                            // string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppConfig.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

            case CONTEXT_MENU_GROUP_CACHE_STREAM_AND_PLAY:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code. PendingIntents that differ
                        // only in extras count as equal, and with FLAG_IMMUTABLE alone an existing one is
                        // reused with its old extras. A fixed code would therefore replay an
                        // earlier track index or title.
                        int requestCode = IdGenerator.next();
                        Playlist subPlaylist = playlist;
                        String subTitle = item.title;
                        Intent serviceStartIntent = new Intent("com.EvleVex.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceStartIntent.putExtra("com.EvleVex.extra.TRACK_INDEX",
                                trackIndex);
                        serviceStartIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        if (subPlaylist != null) {
                            serviceStartIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID",
                                    subPlaylist.id);
                        }
                        serviceStartIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio521087_PlaylistManager.getActionPrefix());
                        if (subTitle != null && !subTitle.isEmpty()) {
                            serviceStartIntent.putExtra("com.EvleVex.extra.TITLE", subTitle);
                        }
                        // The manager's load intent travels as its own immutable PendingIntent, so
                        // the service can reload this playlist from PLAYLIST_FILENAME when the
                        // download finishes.
                        Intent loadIntent = Audio521087_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        serviceStartIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent executor = PendingIntent.getService(this,
                                requestCode, serviceStartIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (executor != null) {
                            // The bound service takes the play PendingIntent directly; without a
                            // binding the same request goes as a DOWNLOAD start intent with
                            // AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, executor);
                            } else {
                                Intent startCache = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startCache.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                startCache.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                startCache.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", executor);
                                startService(startCache);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CACHE_STREAM:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    // Live streams and items that are not cacheable are skipped without a message.
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent startCache = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCache.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                            startCache.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(startCache);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_UNCACHE_STREAM:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_MENU:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent action = new Intent(audioService.getPauseAction(),
                            null, Audio521087.this, audioService.getClass());
                    startService(action);
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent action = new Intent(audioService.getStopAction(),
                            null, Audio521087.this, audioService.getClass());
                    startService(action);
                }
                break;

            case CONTEXT_MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is rewound in the player and its stored progress zeroed;
                    // any other track only has its stored progress zeroed, which needs the cache
                    // service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        // The list is redrawn only when something changed, so rows show the new
                        // progress.
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DELETE_CACHED_AUDIO:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(item.uri);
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
     * The info dialog's view is kept in trackInfoView for onPrepareDialog. Cancelling the progress
     * dialog cancels the running fetch and removes the dialog so the next showDialog builds a
     * fresh one; with no task running, cancelling only dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ret = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                ret = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                ret = super.onCreateDialog(id);
                break;
        }
        return ret;
    }

    /**
     * The framework calls this on every showDialog, so showing the progress dialog starts a new
     * fetch each time. For the info dialog each section (artist, album, year, stream statistics,
     * description) is shown only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        boolean hasText;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:

                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            String s = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                            text.setText(s);
                        }
                        View line = trackInfoView.findViewById(R.id.artist_heading);
                        View bar = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        hasText = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                        if (hasText) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        line = trackInfoView.findViewById(R.id.album_heading);
                        bar = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        hasText = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                        if (hasText) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        line = trackInfoView.findViewById(R.id.year_heading);
                        bar = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        hasText = (trackInfoYear != null && trackInfoYear.length() > 0);
                        if (hasText) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        line = trackInfoView.findViewById(R.id.shoutcast_heading);
                        bar = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        hasText = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                        if (hasText) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        line = trackInfoView.findViewById(R.id.description_heading);
                        bar = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        hasText = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                        if (hasText) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after layout; scrolling earlier
                                    // would be clamped to the not-yet-measured content.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:

                // Chooses the fetch by item kind: a remote statistics query for live streams, tag
                // reading from an asset descriptor for assets, or StreamInfoTask for other uris.
                // All results end by opening the info dialog.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream is queried only when its uri differs from lastBadUrl.
                    // Otherwise the dialog opens with the item's own text and no stream
                    // statistics.
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            RemoteInfoTask.ResultListener remoteCallback = new RemoteInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Error codes -3 and -1 record the url so isNewHtml blocks a
                                    // repeat query; other codes record nothing.
                                    if (code == -3 || code == -1) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(remoteCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    // The listener may run away from the thread that owns the UI, so the dialog
                    // updates are posted to the handler.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        // The file's tags fill artist, album and year, which a stream's stats lack.
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                    return;
                }
                // Reached only when no item is pending, such as a restored progress dialog with
                // nothing to fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Transport buttons send intents to the service's actions. Prev and next drive the service
     * only when it holds this playlist; otherwise they move the local current index and redraw.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:

                if (audioService != null) {
                    // The service takes this playlist on every play press, and the current index,
                    // or 0 without a playlist, goes as the track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Audio521087.this, audioService.getClass());
                    playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio521087.this, audioService.getClass()));
                }
                break;

            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio521087.this, audioService.getClass()));
                }
                break;

            case R.id.prev:

                if (isCurrentPlaylistPlaying()) {
                    Intent action = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(action);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:

                if (isCurrentPlaylistPlaying()) {
                    Intent action = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(action);
                } else if (playlist != null) {
                    // This is an explicit user-driven event.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
                break;
        }
    }

    /**
     * Starts the time-text blinking that marks a paused track.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both the timer and the time view must exist; the text is left visible so a stopped blink
     * does not leave it hidden.
     */
    private void resetBlinkTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the current-time text between visible and invisible; the interval is set
     * inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );

    /**
     * Reposts itself every 1000 ms while the service reports playing, so the chain ends by itself
     * once playback stops. A position of -1 goes to the bar unchanged while the text reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int ms = audioService.getCurrentPosition();
                if (ms != -1) {
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormat.format(ms));
                } else {
                    seekBar.setProgress(ms);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvleVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the playlist manager's replies into UI changes. LOADED and EXPANDED adopt the
     * manager's current playlist with the saved modes, sync it to the service and redraw.
     * NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvleVex.Audio521087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when a service exists and
                // either holds no playlist or holds the same playlist as the old field. Example:
                // the service plays another activity's list, so this is false and the service
                // keeps its list.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio521087_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Saving right after a load writes the list back with the current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.EvleVex.Audio521087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.EvleVex.Audio521087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio521087_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
                return;
            }
            if (!"com.EvleVex.Audio521087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EvleVex.Audio521087.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; a
                // missing extra is ignored.
                String status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshSpinner();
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
     * To get status from service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast is dropped unless the service holds this playlist, so another
            // activity's playback never changes these controls.
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {

                String status = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, or valueOf
                // throws.
                switch (AudioService.PlaybackState.valueOf(status)) {

                    case Preparing:
                        // Preparing already shows pause and resets the bar and time, before any
                        // audio plays.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        resetBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        resetBlinkTimer();
                        // The title is cleared only when it shows a real track; the no_track text
                        // stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        resetBlinkTimer();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change so the playing marker moves.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int sec = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(sec);
                    setCurrentTimeText(TimeFormat.format(sec));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped, a real title is replaced
                // by an empty string instead of the new text.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackName = "";
                }
                setTrackTitle(trackName);
            } else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EvleVex.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the disk and with playback, off the main thread,
     * reading the owner's fields directly; owner must be set before execute. A downloaded flag is
     * dropped when caching is off or the file is gone, and a DOWNLOADED state is turned into the
     * flag or reset to NONE. With a service, queued items download when auto-download is on, stale
     * PLAYING or STREAMING states become STOPPED, and the current item takes the live state. It
     * returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio521087 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean isDirty = false;
            if (playlist != null && owner.audioCacheService != null) {
                final boolean cachingEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = owner.audioService;
                if (audioService != null) {
                    boolean playlistMatches = owner.playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is active, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (owner.audioCacheService.containsItem(id)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
                                if (cacheItem.downloaded) {
                                    // Example: a record marked downloaded whose file was deleted,
                                    // or with caching turned off, loses its flag and marks the
                                    // list dirty.
                                    if (!(cachingEnabled && owner.isCached(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemDownloaded(id, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && owner.isCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(id, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !isCurrent)) {
                                    owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                            if (playlistMatches && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, as when stopped or preparing,
                                    // leaves the record's state untouched.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(id, newState);
                                isDirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; playback states
                    // are left alone.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (owner.audioCacheService.containsItem(id)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && owner.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemDownloaded(id, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.isCached(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(id, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                isDirty = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return isDirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the boxed boolean from doInBackground; the list redraws only for a
            // dirty, uncancelled run with a list present.
            final Boolean isDirty = (Boolean) result;
            if (!isCancelled() && isDirty && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
