/*
 * Shows one audio playlist as a scrolling list with transport controls, and drives playback by
 * binding to AudioService and sending it play, pause, stop, previous and next intents. The
 * playlist is either built on the spot from resource arrays or, when it is expandable, comes from
 * the Audio521083_PlaylistManager service; the activity asks that service to load, expand and save
 * the list, and it answers with local broadcasts handled by PlaylistManagerReceiver. The activity
 * and the service can end up holding the same Playlist object, so current-index, shuffle and
 * repeat changes made here are visible to playback. A bound AudioCacheService supplies download
 * state, which CacheSyncTask reconciles in the background before the rows are redrawn. onStart
 * binds both services and registers the receivers, and onStop undoes that and may save the
 * playlist. A requested auto-play track is started by whichever of onServiceConnected or
 * refreshList first finds both the playlist and the service present.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators. It also receives row clicks and context-menu creation from PlaylistAdapter, where
 * the row position doubles as the playlist index.
 */
public class Audio521083 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Preference key under which saveListPosition stores the playlist's current index, next to the
     * player state, in this activity's own preferences.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: 2 is the
     * finished track-info dialog, and 3 is the indeterminate progress dialog that also starts the
     * info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Instance-state key for statusText, so onCreate can put the last shown title back after
     * recreation.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Key in getPreferences(MODE_PRIVATE), the activity-specific file, not the named file returned
     * by getPrefs.
     */
    private static final String SAVE_LIST_INDEX = "listIndex";

    /**
     * Keys in the getPrefs file that hold an enum constant's name(); readSavedRepeatMode and
     * readSavedShuffleMode turn them back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The one file name sent to the playlist manager for the load, expand-and-save and save
     * requests, and for the load intent attached to cache downloads.
     */
    private static final String PLAYLIST_FILENAME = "Audio521083_playlist.json";

    /**
     * Each of these codes serves both as the runtime permission request code and as the
     * pendingRequestCode that requestSetPermission maps to a RingtoneManager type: 1 ringtone, 2
     * notification, 3 alarm.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * retrying the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids choose the action in onContextItemSelected, while each menu item's id
     * carries the playlist index of the row it was opened on.
     */
    private static final int GROUPID_CONTEXT_RINGTONE = 1;
    private static final int GROUPID_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_CONTEXT_ALARM_SOUND = 3;
    private static final int GROUPID_CONTEXT_SHARE = 4;
    private static final int GROUPID_CONTEXT_INFO = 6;
    private static final int GROUPID_CONTEXT_CACHE_DOWNLOAD = 11;
    private static final int GROUPID_CONTEXT_CACHE_QUEUE = 12;
    private static final int GROUPID_CONTEXT_CACHE_CANCEL = 13;
    private static final int GROUPID_TRANSPORT_PLAY = 14;
    private static final int GROUPID_TRANSPORT_PLAY_FROM_START = 15;
    private static final int GROUPID_TRANSPORT_PAUSE = 16;
    private static final int GROUPID_TRANSPORT_STOP = 17;
    private static final int GROUPID_TRANSPORT_RESET = 18;
    private static final int GROUPID_CONTEXT_CACHE_DELETE = 19;

    /**
     * Instance-state key that keeps playlistIsExpandable across recreation, because onCreate
     * recomputes the flag only on a fresh start while the manager is busy.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean sEnabled = true;
    /**
     * One checker is kept for the whole class; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar background colour received in onToolbarSwatchReady, applied to the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Several checks compare it with R.string.no_track to
     * decide whether the title still needs filling or clearing.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. It is not cleared on disconnect or unbind, only
     * in onDestroy, so many callers check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart only when null, and are
     * unregistered and set back to null in onStop, so each visible period has exactly one
     * registration of each.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All receivers here use it, so broadcasts come only from inside the
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /** Synchronizes the cache state indicators of the list items with the cache service. */
    private CacheSyncTask cacheTask;
    /**
     * View inflated for the track-info dialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved with the instance state and reapplied after
     * layout, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog. They are filled by setTrackInfo, saved and restored with
     * the instance state, and onPrepareDialog hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While it is non-null, onSaveInstanceState keeps it so
     * that onCreate treats the fetch as still in progress; showTrackInfo and a cancelled dialog
     * set it back to null.
     */
    AudioItem pendingItem;
    /**
     * The running info-fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /** The most recent URL that returned an unrecognized or erroneous file. */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the manager
     * service. It decides whether onStop saves, whether onRestart reloads, and, through
     * needRefreshAction, whether the refresh menu item exists.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is started once playlist and service
     * are both ready; onServiceConnected and refreshList clear it after checking.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainedForConfig;
    /**
     * The list and its linear layout manager are created in onCreate; the layout manager also
     * supplies and restores the saved scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose action view serves as a progress spinner. It is null while the menu
     * has not been created, or when the menu carries no refresh item.
     */
    private MenuItem refreshMenuItem;
    /** True if in the middle of expanding the playlist */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. It is cleared by the dialog's OK button or by
     * cancelling, and it disables the one-day age limit on the playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /** This is the loaded playlist; it may be shared with the service. */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Views found lazily by id and cached. titleView and seekBar are set back to null in onStop,
     * and titleView also in playTrackAt, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppConfig, and the share fallbacks use it
     * for the app name.
     */
    int appNameId = -1;
    /**
     * A ringtone-type request parked while permission dialogs or the write-settings screen are up;
     * -1 in both fields means nothing is pending, and every path that finishes or abandons the
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Read again in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and then reused, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon and accent colours for the controls. These literals hold only until applyThemeColors
     * replaces them from the theme or the toolbar swatch.
     */
    private int primaryIconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /** This indicates if the service is bound. */
    private boolean serviceBound = false;
    /** This indicates if the service bind has been requested. */
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu actions. Both onCreateItemContextMenu and
     * onContextItemSelected check them, and all are on as declared.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowOptionsShare = true;
    /**
     * Flipped on every blink tick; the time text is shown when it is true before the flip.
     */
    private boolean blinkVisible = false;
    /** Use this Handler to show track info on the UI thread. */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /** If not -1, the track to play as soon as the service and playlist are ready. */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. When it connects, it reconciles the two playlists and then
     * carries out any auto-play request that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the code below checks
            // audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls right after binding, because until now the seek bar and title
            // could not reflect the service's state.
            refreshPlaybackUi();

            // Restart blink if the service is already paused on this playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Nothing is reconciled until both sides exist; when the playlist arrives later,
            // PlaylistManagerReceiver and refreshList do the same work.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only if isSameAs says it is this
                // activity's list, so both then share one object with the service's current index
                // and order. A different non-empty list is left playing untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over or adoption here resets startPosition to 0 and turns
                        // auto-play off on the service, the same reset used at the other hand-off
                        // points.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it is given this activity's
                    // list without starting anything.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Starting is allowed when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same list keeps its paused track
                // instead of being restarted at the auto-play index.
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index takes precedence over the start-from-zero request. Both
                // are cleared even when canStart is false, so auto-play is attempted at most once.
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
            // Indicators are refreshed from getShuffleMode and getRepeatMode, which return the
            // saved preference whenever one can be read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService still points at the old service until
            // onDestroy, and bindRequested stays set until onStop.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it prepares the cache data and starts a
     * background sync of the rows' cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service reference is kept after disconnect. Callers test it for null, not
            // cacheBound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // File selection and merging both finish before the sync task starts, so the task
            // reads cache items only after both calls.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio521083_cache.dat");
            // The task reads the activity's fields directly. onStop cancels it through cacheTask,
            // and refreshList replaces it with a new run when the list arrives after the cache
            // service.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio521083.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the session are reset, so the next onStart binds again.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /** Blinks the current time while playback is paused. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // INVISIBLE keeps the text's layout space, so blinking does not shift the
                // neighbouring controls. Two ticks give one full off-on cycle.
                currentTimeView.setVisibility(blinkVisible ?
                        TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current-time text once a second while the service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The service reports -1 when it has no position; the text then shows 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself only while playing, so polling stops by itself
                    // on pause or stop. refreshPlaybackUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     String to describe track and its metadata.
     @param	item
     The track to describe.
     @return	A string to describe the track.
     */
    private String describeTrack(AudioItem item) {
        // Builds the text inside R.string.listening_to. For example, title "Song", no artist,
        // album "Hits", year "1999" gives "Song (Hits, 1999)", and a remote item then gets " "
        // plus its uri appended.
        String itemDescription = "";

        if (item != null) {
            String itemTitle = item.title;
            // With no title, only the uri is used; with neither a title nor a uri, an empty string
            // is formatted into the resource.
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                // Null and empty count the same, so an empty field never adds a stray comma or
                // empty brackets.
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);

                itemDescription = itemTitle;

                // The brackets appear only if at least one of artist, album or year exists, and
                // the fields are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";
                    if (hasArtist) {
                        itemDescription += itemArtist;
                        if (hasAlbum) {
                            itemDescription += ", ";
                            itemDescription += itemAlbum;
                            if (hasYear) {
                                itemDescription += ", ";
                                itemDescription += itemYear;
                            }
                        } else if (hasYear) {
                            itemDescription += ", ";
                            itemDescription += itemYear;
                        }
                    } else if (hasAlbum) {
                        itemDescription += itemAlbum;
                        if (hasYear) {
                            itemDescription += ", ";
                            itemDescription += itemYear;
                        }
                    } else if (hasYear) {
                        itemDescription += itemYear;
                    }
                    itemDescription += ")";
                }
                // Remote items get their address appended so the shared text carries a link; local
                // and asset items do not.
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            } else {
                String stream = item.uri;
                if ((stream != null) && (stream.length() > 0)) {
                    itemDescription = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format string, even when the
        // description is empty.
        return(getString(R.string.listening_to, itemDescription));
    }

    /**
     * Records the request, then either asks for storage permission, first explaining why when the
     * platform says a rationale should be shown, or, if permission is already held, sets the sound
     * at once and clears the pending request.
     */
    private void requestSetPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // Without the permission the method returns early. The ringtone is then set later from
        // onRequestPermissionsResult, which uses pendingItemId because this method's arguments are
        // gone by then.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener handles both dialog buttons, since showConfirmDialog attaches it to
                // each. Only the positive button goes on to the system permission prompt.
                DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which holds the same value
                                // as requestCode, so the result can be dispatched to the right
                                // sound type.
                                ActivityCompat.requestPermissions(Audio521083.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                // The result arrives in onRequestPermissionsResult().
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the parked request, so a later permission result
                                // cannot set a sound for a stale row.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or by touching outside counts the same as No.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onOkListener, onCancelListener);
                return;
            }
            // No rationale is needed, so the system prompt is shown directly.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The result arrives in onRequestPermissionsResult().
            return;
        }
        // Maps the request code to a RingtoneManager type; any other code sets nothing but still
        // clears the pending fields below.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                setAsRingtoneType(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                setAsRingtoneType(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_STORAGE_ALARM:
                setAsRingtoneType(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Reached only on the path where permission was already held, so the request is complete.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     Request that the playlist be loaded from a file.
     @param	maxAgeMilliSecs
     The maximum age in milliseconds of the file to load; 0 means no
     maximum age.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        // Asks the manager service to read the saved playlist file; the outcome arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.EvleVex.Audio521083.PlaylistManager.action.LOAD", null, this,
                Audio521083_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate passes one day, or 0 when the info dialog is involved; onRestart passes one day
        // for a SAVED status.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * With no result, or TrackInfo2.empty(), only the title is shown and the stream status
     * section stays empty.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // Compared by reference with TrackInfo2.empty(), the value onPrepareDialog passes when it
        // skips the network fetch. Either case leaves the title only and an empty stream-status
        // text, which hides that dialog section.
        if ((info == null) || (info == TrackInfo2.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // The platform line separator joins the lines shown in the dialog's stream-status and
            // title sections.
            String lineDelimiter = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                // A song title reported by the stream goes under the item title after one blank
                // line.
                trackInfoTitle += lineDelimiter + lineDelimiter + info.getSongTitle();
            }

            // Any non-zero status reads as online. The following lines add current and unique
            // listeners, the peak, the maximum and the bitrate, each on its own line.
            trackInfoShoutcast =
                    getString((info.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            trackInfoShoutcast += lineDelimiter + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += lineDelimiter + getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            trackInfoShoutcast += lineDelimiter + getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            trackInfoShoutcast += lineDelimiter + getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        // Artist, album and year are always emptied here, so those dialog sections stay hidden for
        // fetched info; only the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the info-fetch listeners, possibly off the UI thread. The task and pending item
     * are dropped first so that onSaveInstanceState no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        // Always show dialog on UI thread.
        if (handler != null) {
            // Posting to the main-thread handler lets background callers update dialogs safely.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing the progress dialog makes the managed-dialog
                    // system build a fresh one for the next fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields just set into
                    // the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     Update the shuffle mode indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on keeps the current drawable but tints it with the primary colour; off and any
        // other mode reset the drawable and use the accent colour.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     Set the shuffle mode. This doesn't update the menu.
     @param	shuffleMode
     The shuffle mode.
     @param	msg
     The message to display; can be null or "" to keep quiet.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // The activity's list gets the mode, and for SHUFFLE it is reshuffled at once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be this same object or a separate one, so it is updated as
        // well.
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the activity's
            // freshly shuffled list, or when there is no activity list, so a list already in that
            // order is not reshuffled.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }

        // The indicator changes right away, while the menu's check marks are set the next time
        // onPrepareOptionsMenu runs.
        updateShuffleIndicator(shuffleMode);

        // Save preference for shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The name() written here must match a ShuffleMode constant, because
                // readSavedShuffleMode reads it back with valueOf.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty msg changes the mode silently, as the options-menu items do.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     Update the repeat mode indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
        // drawable, and only their tint tells them apart.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     Set the repeat mode. This doesn't update the menu.
     @param	repeatMode
     The repeat mode.
     @param	msg
     The message to display; can be null or "" to keep quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The service gets the mode through its setter, while the activity list's field is written
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save preference for repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back by readSavedRepeatMode, so this choice
                // wins over the playlist's own mode when modes are next applied.
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     Displays a confirmation message.
     @param	message
     The message to display.
     @param	yes
     The callback for the dialog buttons.
     @param	no
     The callback to invoke on cancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yes,
                                   DialogInterface.OnCancelListener no) {
        // The same click listener is attached to both Yes and No, so it has to check whichButton;
        // back or touching outside runs only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yes)
                .setNegativeButton(android.R.string.no, yes)
                .setOnCancelListener(no)
                .create().show();
    }

    /**
     * The pause button shows only while the service plays this activity's list; otherwise the play
     * button shows. When both views are found, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause =
                isPlaying && isPlayingCurrentPlaylist();

        // Play and pause are looked up lazily, because this can run before or after the controls
        // stub is inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a connected cache service and a non-empty name whose resolved path exists on
     * disk. CacheSyncTask uses it to confirm that downloads are really present.
     */
    private boolean isCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL or one equal to lastBadUrl. When lastBadUrl is null, any non-null URL
     * counts as different.
     */
    private boolean differsFromLastHtml(String newUrl) {
        return((newUrl != null) && !newUrl.equals(lastBadUrl));
    }

    /**
     * Parks the request and asks the user to open the system screen that grants write access to
     * system settings, which setting a sound needs on newer platforms.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // The listener serves both buttons. Only Yes opens the settings screen; No or any other
        // button drops the parked request.
        DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The screen is opened for the package named in this URI.
                        intent.setData(Uri.parse("package:com.EvleVex"));
                        // The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS,
                        // which re-checks the grant before moving on to the storage permission.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        // This comes back in onActivityResult().
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog drops the parked request, the same as No.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onOkListener, onCancelListener);
    }

    /**
     Copy the activity's playlist to the service, keeping the service's current track.
     @param	activityPlaylist
     The activity playlist; can be null for no-op.
     */
    private void syncServicePlaylist(Playlist activityPlaylist) {
        // Does nothing unless both the service and a list exist. The list is handed to the
        // service, with its current index adjusted so the service's playing track stays selected.
        if ((audioService != null) && (activityPlaylist != null)) {
            // With no service playlist, the steps below are skipped and the list is handed over
            // directly.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds a list that matches the activity's current
                // playlist field, the index and state are copied without any repair.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is on some other list, so it is left alone and nothing is handed
                    // over.
                    if (!servicePlaylist.isSameAs(activityPlaylist)) {
                        return;
                    }

                    // The service's own index is kept if it still points at the item being played;
                    // otherwise the item is looked up in the new list.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // For example, if the service plays item "b", which was index 3 in the old
                        // list but is index 5 after reloading, index 5 is found below.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Matches by item first, then by URI, so a reloaded copy of the same
                            // track is still found when the item objects differ.
                            currentIndex = activityPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = activityPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            // With no current item on the service, the index is -1 and the
                            // isValidIndex check below leaves the activity's index unchanged.
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list is not applied, so the list keeps its own
                    // current index.
                    if (activityPlaylist.isValidIndex(currentIndex)) {
                        activityPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied so the list reflects playing or paused when it is
                // saved.
                activityPlaylist.playerState = audioService.getState();
            }
            // The service now holds this activity's list and starts from position 0, but nothing
            // is played.
            audioService.setPlaylist(activityPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows msg in a reused short Toast, replacing any message already on screen; null or empty
     * messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // Created on first use with empty text; setText then supplies each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     Set the colors of the playback controls.

     @param	color
     The icon color; -1 means take it from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // -1 means the icon colour comes from the toolbar theme's primary colour. If the theme
        // attribute is absent, the previous primaryIconColor stays.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // Resolves colours against the toolbar's theme rather than the activity's, so the
                // icons contrast with the toolbar-coloured controls bar.
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                primaryIconColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        } else {
            primaryIconColor = color;
        }
        // The accent defaults to the primary colour and is replaced below only when a toolbar
        // theme is found.
        accentColor = primaryIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            // The secondary colour is derived from the chosen primary colour, which keeps the
            // off-state indicators legible next to the icons.
            accentColor = ThemeUtils.getSecondaryColor(themeContext, primaryIconColor);
        }

        // Update play and pause buttons.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Each view is optional, so a layout without one of these controls is skipped rather than
        // failing.
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        // Update prev and next buttons.
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Update shuffle and repeat indicators.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat indicators first get the accent tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode when they run.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Update total time display.
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     Set item as ringtone type.
     @param	itemId
     The item's ID in the playlist.
     @param	ringtoneType
     The ringtone type.
     */
    private void setAsRingtoneType(int itemId, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone radio when setting a ringtone. Each failed check shows its own long toast,
        // and only when all pass does the work go to SetRingtoneService.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A local copy keeps the playlist used for the checks below in one variable.
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            Intent setRingtone;

            AudioItem item = null;

            // An index outside the list leaves item null and ends in the could-not-get-item toast.
            if (currentPlaylist.isValidIndex(itemId)) {
                item = currentPlaylist.getItem(itemId);
            }
            if (item != null) {
                // A live stream has no fixed file to use as a sound, so it is refused.
                if (item.source.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSetTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are still allowed on devices without a radio;
                    // only the ringtone needs one.
                    if (!hasPhoneRadio() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's asset folder and the
                        // RingtoneManager type; its result broadcasts go to SetRingtoneReceiver.
                        setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtone);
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
    }

    private void setTotalTimeText(String t) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(t);
        }
    }

    /**
     Starts playback of the track at the given index.
     @param trackIndex The track to play.
     */
    private void playTrackAt(int trackIndex) {
        // Makes the index current in the activity's list, then, if the adapter yields an item and
        // a service exists, hands the list over and sends the play action with that index. Without
        // a service only the index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, whose list is the one passed to it in refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        // With no item or no service, nothing is sent and no bind is attempted.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The action comes from the service itself, so the same intent also serves for the
            // bind below.
            Intent startIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            startIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Clearing titleView makes refreshPlaybackUi treat the title as missing and load the
            // service's now-playing text.
            titleView = null;

            // When not bound yet, the bind is requested here and the UI is refreshed later in
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls can be updated at once.
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String t) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(t);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     String to describe the set type.
     @param	ringtoneType
     The ringtone type.
     @return	A string to represent the type.
     */
    private String getSetTypeLabel(int ringtoneType) {
        // Label text for the error toasts in setAsRingtoneType.
        int stringResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            // Any other type throws IllegalArgumentException. The callers here pass only the three
            // RingtoneManager constants.
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }

        return(getString(stringResId));
    }

    /**
     * Updates the title shown in the controls bar.
     */
    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so saved state and the
        // no_track comparisons still see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a full expansion of the resource-defined tracks in the manager service, which saves
     * the result to PLAYLIST_FILENAME and reports PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio521083.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521083_PlaylistManager.class);

        // A playlist shell with the id, the current modes and this class as owner is published to
        // the manager before the intent goes out, so the manager can expand into it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used for the playlist built in onCreate.
        expander.id = "Audio521083/playlist_4";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Records which activity class owns the list.
        expander.ownerClassName = getClass().getName();
        Audio521083_PlaylistManager.setCurrentPlaylist(expander.build());

        // The track files, titles, descriptions and types are passed as resource ids rather than
        // arrays, and the manager reads them itself.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521083_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521083_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521083_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521083_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Expanding also saves the result, so a later load from the file can skip expansion.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it. If the
        // menu is not built yet it starts later, through progressPending.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list and then carries out any pending auto-play. It does
     * nothing before onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context listener; later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio521083));
        } else {
            // Keeps the existing adapter so that setPlaylist updates its rows in place.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restores the first visible row saved by saveListPosition.
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        // Auto-play needs both the list and the service; if either is missing, the request waits
        // for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            // Example: with AutoPlayTrack 2 and a stopped service, track 2 starts. If the service
            // is playing another list, the request is dropped all the same.
            if (autoPlayTrack >= 0) {
                // A service paused on this same list is not restarted, as in onServiceConnected.
                boolean isCurrentPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the extra from the launching intent
                // is used at most once.
                autoPlayTrack = -1;
            } else {
                // With no index and no pending request there is nothing to start, so the method
                // returns here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaying)) {
                    playTrackAt(0);
                }
            }
            // Reached after either branch, so a start-from-zero request is also used only once.
            autoPlayPending = false;
        }
    }

    /**
     Get the preferences used by this activity.
     @return	The shared preferences for this activity; may be null.
     */
    private SharedPreferences getPrefs() {
        // A fixed file name is used rather than getPreferences, so the saved shuffle and repeat
        // modes live in the file opened by that name instead of this activity's own preference
        // file.
        return(getSharedPreferences("com.EvleVex.AudioActivity",
                MODE_PRIVATE));
    }

    /**
     Gets the repeat mode that should be applied to the playlist
     each time it is loaded.
     @return	The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. The playlist's mode, then the service's, then OFF are used
        // only when no preferences object is available.
        Playlist.RepeatMode result = readSavedRepeatMode();
        // readSavedRepeatMode returns null only when getPrefs gave null; otherwise it returns the
        // stored mode or OFF.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return(result);
    }

    /**
     Gets the shuffle mode that should be applied to the playlist
     each time it is loaded.
     @return	The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference first, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(result);
    }

    /**
     Gets the saved repeat mode from shared preferences; null if there are no preferences.
     @return	The repeat mode.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            // A missing key reads as OFF, so the result is null only when no preferences object
            // exists.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        return(result);
    }

    /**
     Gets the saved shuffle mode from shared preferences; null if there are no preferences.
     @return	The shuffle mode.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        // A missing key reads as SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return(result);
    }

    /**
     * Scrolls the list to the first visible row saved in onPause or before a refresh.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top of the list, when nothing has been saved yet.
            int listIndex = prefs.getInt(SAVE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Runs in onPause and before a refresh expansion, so the list can come back to the same row
     * afterwards.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts. -1 means none is fully visible, for example while
            // the list is empty, and is stored as 0.
            int saveListPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (saveListPosition == -1) {
                saveListPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(SAVE_LIST_INDEX, saveListPosition);
                    if (playlist != null) {
                        // The player state and current index are written next to the position only
                        // when a playlist exists.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar back to the start and the time to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** True if the service is playing this activity's playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing. Otherwise isSameAs decides whether the service is on
        // this activity's list.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before the platform version that added Settings.System.canWrite there was no runtime grant
     * for this, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return(result);
    }

    /**
     Indicate whether the phone has a radio. This will return false on
     tablets and Android TV.
     @return	true if the phone has a radio.
     */
    private boolean hasPhoneRadio() {
        // Decides whether the ringtone entries are offered.
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a radio. Only PHONE_TYPE_NONE means no
        // radio, as on tablets.
        return((telephonyManager == null) ||
                (telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Starts the pause blink on the time text.
     */
    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Checks that external storage is currently mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return(Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Shows the refresh spinner. If the menu item does not exist yet, progressPending is set so
     * that onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshSpinner() {
        boolean progressActionPending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            // The flag is also saved with the instance state, so a spinner wanted during
            // recreation still appears.
            progressActionPending = true;
        }
        progressPending = progressActionPending;
    }

    /**
     * Collapsing the action view hides the spinner; the pending flag is cleared in every case.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /** Updates the seek bar, times, title and buttons from the service state. */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call, because onStop sets the cached reference
        // back to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The full state is shown only while the service is on this list; otherwise everything
            // is reset to no track below.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at 0, and duration and times are not
                // touched.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or still says no track, so a
                    // title set by a broadcast or an error message is not overwritten.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentText;
                    // -1 means no position; the bar and the text then show zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
                    // Progress polling is restarted only while playing, matching
                    // progressRunnable's own rule.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new seek listener is attached on every refresh; it seeks the service only for
                // user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Progress changes made by this code are not sent back to the service,
                        // which avoids seeking on every poll.
                        if (fromUser && (audioService != null)) {
                            // The service is checked again at drag time, because it may have moved
                            // to another list since the listener was attached.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The early return skips the no-track reset below.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Service missing or on another list: the controls are disabled, the title shows no
            // track, and the rows are redrawn so no item looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // Redrawing lets the adapter clear any now-playing markers on the rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to PLAYLIST_FILENAME in the background.
     */
    private void savePlaylistAsync() {
        Intent saveIntent = new Intent("com.EvleVex.Audio521083.PlaylistManager.action.SAVE", null, this,
                Audio521083_PlaylistManager.class);
        saveIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The list is published to the manager before the intent goes out, so the service saves
        // this instance.
        Audio521083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blink and forces the time visible, so a stop that lands during the hidden phase
     * does not leave the text invisible.
     */
    private void resetBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        // Plays the tapped row from its start.
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // Menu entries are built only for a valid row index; each entry's item id is that index,
        // which onContextItemSelected uses to find the track.
        if ((playlist != null) && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the index yields an item; otherwise the menu
                // gets a generic header.
                menu.add(GROUPID_CONTEXT_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the allow flag and a phone radio, matching the check
            // in setAsRingtoneType.
            if (allowRingtone && hasPhoneRadio()) {
                menu.add(GROUPID_CONTEXT_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(GROUPID_CONTEXT_NOTIFICATION_SOUND, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(GROUPID_CONTEXT_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(GROUPID_CONTEXT_SHARE, itemId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title.
        return(getString(R.string.Audio521083_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides reachability.
        return(parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen result is handled here; any other request code goes
        // straight to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The grant is read from the system again rather than from the result code.
            if (canWriteSettings()) {
                // Try again now that the user may modify system settings.
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    requestSetPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                // Without the grant the parked ringtone request is dropped, so no storage prompt
                // follows.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // The superclass is called for every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // No behaviour beyond the superclass.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for the transport buttons and the two indicators.
        if (v != null) {
            int viewId = v.getId();
            // Play hands the list to the service and plays the list's current index, or index 0
            // when there is no list. With no service bound, the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this list even if it was on another one, so the play button
                    // always switches playback here.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() : 0);
                    // The same player-type value 0 is sent by onStart and the cache-download
                    // intent.
                    playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are forwarded to the service whatever list it is playing.
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this list, previous goes to the service; otherwise only
                // the activity list's selection moves back, without playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPrevAction(), null,
                                    this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // The selection change shows on the rows after the redraw below.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this list; otherwise
                // the selection moves forward as a manual advance.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the saved mode, and announces the
                // new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateItemContextMenu.
        int itemId = item.getItemId();
        // -1 marks an item that is not tied to a row, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; the fetch itself starts
        // in onPrepareDialog.
        if (groupId == GROUPID_CONTEXT_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Saved with the instance state, so the fetch survives recreation.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Built by the share and cache branches and started only where each branch says.
        Intent actionIntent = null;
        switch (groupId) {
            case GROUPID_CONTEXT_RINGTONE:
                if (allowRingtone) {
                    // Write-settings access is secured first; requestSetPermission then secures
                    // storage access and finally sets the sound. The notification and alarm
                    // entries follow the same two steps.
                    if (canWriteSettings()) {
                        requestSetPermission(REQUEST_WRITE_STORAGE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE, itemId);
                    }
                }
                break;

            case GROUPID_CONTEXT_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestSetPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;

            case GROUPID_CONTEXT_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestSetPermission(REQUEST_WRITE_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, itemId);
                    }
                }
                break;

            // Shares plain text describing the selected track through the system chooser.
            case GROUPID_CONTEXT_SHARE:
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // describeTrack already formats the listening_to text.
                            String msg = describeTrack(audioItem);
                            // Falls back to the app name when the description comes back empty.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                            }
                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    // Reached with an intent only when an item was found, so the error paths start
                    // nothing.
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;

            // Downloads the track for caching and arranges for it to play when the download
            // finishes. Items that cannot be cached and live streams are skipped silently.
            case GROUPID_CONTEXT_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Two separate request codes are used so the playback PendingIntent and
                        // the load PendingIntent do not resolve to the same PendingIntent. With
                        // FLAG_IMMUTABLE alone, an existing match would be reused with its old extras.
                        int requestCode = IdGenerator.next();
                        // The playlist is copied locally so its id below is read from the same
                        // object that was checked.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that plays the track once the download completes.
                        actionIntent = new Intent("com.EvleVex.audio.action.PLAY", null,
                                this, AudioService.class);
                        // The PLAY intent carries the row index and player type 0, matching the
                        // transport play paths.
                        actionIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
                        actionIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        // The playlist id lets the service match the intent to this playlist.
                        if (currentPlaylist != null) {
                            actionIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The manager's action prefix is included as well.
                        actionIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio521083_PlaylistManager.getActionPrefix());

                        // The title is added only when it is non-empty.
                        if ((title != null) && (!title.isEmpty())) {
                            actionIntent.putExtra("com.EvleVex.extra.TITLE", title);
                        }

                        // A ready-made load intent for this playlist's file is wrapped as a
                        // PendingIntent and carried inside the PLAY intent.
                        Intent loadPlaylistIntent =
                                Audio521083_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Both PendingIntents are immutable, so their extras cannot be changed by
                        // whoever later sends them.
                        actionIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                        // PendingIntent.getService returns the PendingIntent that the download
                        // will later send to play the track.
                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode, actionIntent, PendingIntent.FLAG_IMMUTABLE);
                        // A null PendingIntent means playback could not be scheduled, so no
                        // download is queued.
                        if (pendingIntent == null) {
                            Toast.makeText(Audio521083.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                            // PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                // The application context is used, so the intent is not tied to
                                // this activity.
                                Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Queues a download with no auto-play, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false. Items that cannot be cached and live streams are skipped.
            case GROUPID_CONTEXT_CACHE_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Without a bound cache service the request goes as an intent, so it still
                        // works before the bind completes.
                        if (audioCacheService == null) {
                            actionIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                            actionIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        } else {
                            // The bound service downloads the URI directly.
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case GROUPID_CONTEXT_CACHE_CANCEL:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and play-from-start behave the same: playTrackAt starts the row from its
            // beginning.
            case GROUPID_TRANSPORT_PLAY:
            case GROUPID_TRANSPORT_PLAY_FROM_START:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track, so a menu on another row cannot pause unrelated playback.
            case GROUPID_TRANSPORT_PAUSE:
                // startPosition and auto-play are reset before the pause action is sent, as on
                // every hand-off to the service.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(actionIntent);
                }
                break;

            case GROUPID_TRANSPORT_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(actionIntent);
                }
                break;

            // Resets a track's saved progress. For the current track of this list the service also
            // seeks to 0; for any other row only the cache service's stored progress is cleared,
            // if it is bound.
            case GROUPID_TRANSPORT_RESET:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // The current-track case seeks even without the cache service; it also clears
                    // stored progress when that service exists.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // A row that is not current can only be reset through the cache service.
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy of a track, either directly or through a DELETE intent when
            // the cache service is not bound.
            case GROUPID_CONTEXT_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Without the bound service the request goes as an intent to
                        // AudioCacheService.
                        if (audioCacheService == null) {
                            actionIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                            startService(actionIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass, and its answer is returned.
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the event as consumed, even when a guard inside it skipped
        // the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order is: super, broadcast manager, toolbar and control views, list, restored state,
        // auto-play extra, playlist building or loading, then volume stream, ad and colours.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521083_activity_title);

        // The transport controls come from a stub, so the control buttons can only be found after
        // it has been inflated.
        ViewStub playControlsView = (ViewStub)
                findViewById(R.id.music_controls);
        if (playControlsView != null) {
            playControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file.
            playControlsView.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            boolean inflated = (playControlsView.inflate() != null);
            if (!inflated) {
                playControlsView.setVisibility(View.GONE);
            }
        }

        // Lazy lookups shared with updatePlayPauseButtons, so each button is found at most once
        // per cached reference.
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

        ImageButton prevButton = (ImageButton)
                findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)
                findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; nothing here checks it for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The same layout manager object serves saveListPosition and restoreListPosition.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not resolved yet.
        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        // True when the info dialog was showing or a fetch was pending before recreation; it
        // relaxes the age limit on the playlist load below.
        boolean gettingTrackInfo;
        // On recreation, the dialog texts, scroll, title and menu flags are restored from the keys
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The saved last-bad URL lets differsFromLastHtml keep skipping that address after
            // recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was under way, and it counts as getting track
            // info.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the wish to show the spinner, which onCreateOptionsMenu acts on once the
            // menu exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored so the branch below can use it while the manager is busy.
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            // A fresh start has no pending info fetch.
            gettingTrackInfo = false;
        }

        // -1 means don't auto play -- just show the UI.
        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }
        // Start-from-zero auto-play is off after onCreate; only an explicit track index can
        // request playback here.
        autoPlayPending = false;

        if (!Audio521083_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is idle. An expandable list is loaded from its saved
            // file in the background, and a fixed list is built here from resources.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio521083_track_types,
                    R.array.Audio521083_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // One day normally, but no age limit while the info dialog is showing or a fetch
                // is pending, so the saved file is accepted at any age.
                long maxAgeMillisecs = (!showingTrackInfo && !gettingTrackInfo) ?
                        TimeUnit.DAYS.toMillis(1) : 0L;
                // The loaded list arrives later through PlaylistManagerReceiver.
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                // Build the playlist in this thread from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id expandPlaylist uses.
                expander.id = "Audio521083/playlist_4";
                // Reads the four resource arrays into the expander before the modes are applied.
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio521083_track_files,
                        R.array.Audio521083_track_titles,
                        R.array.Audio521083_track_descriptions,
                        R.array.Audio521083_track_types);

                // Saved shuffle and repeat modes are applied while building, so the list starts in
                // the user's last chosen modes.
                loadedExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                // Built on the calling thread, so it is available at once.
                playlist = loadedExpander.build();
                // Shows the list now; if the service is already bound, this also handles
                // auto-play.
                refreshList();
            }
        } else {
            // The manager is loading the list. The expandable flag is recomputed only on a fresh
            // start; after recreation it comes from the saved state.
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same recomputed value.
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio521083_track_types,
                                R.array.Audio521083_track_files);
            }
            // Only an expansion shows the spinner; a plain load runs without it.
            if (Audio521083_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Let the volume keys control music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its slot; onDelayedAdLoad tries again later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // First colouring from the theme. onToolbarSwatchReady may recolour once the toolbar
        // colours are known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog the first time its id is shown; onPrepareDialog fills it on
        // every show.
        Dialog dialog;

        switch (id)
        {
            // The info view is inflated once per dialog instance, and its sections are toggled in
            // onPrepareDialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag tells onSaveInstanceState and onCreate that
                                // the dialog is closed.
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

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while the info task runs.
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and drops the pending item, so no info dialog
                        // follows; removeDialog makes the next request build a fresh progress
                        // dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            // Other ids go to the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then removes or reconfigures the share and refresh items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when allowed, and removed otherwise.
        if (allowOptionsShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. Its reference is kept so
        // startRefreshSpinner can expand its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            // The reference is cleared, so spinner calls only set progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the finished menu to the superclass's own three-argument overload.
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        // Retries the content ad when the superclass reports a delayed load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so it cannot post a dialog for a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Nothing is pending once the activity is gone.
        pendingItem = null;

        // The service reference is dropped only here, after onStop has unbound.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids fall through to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat menu choices apply only with a playlist; otherwise the item goes to the
            // superclass.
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Shares what the service is playing; otherwise the activity list's current track;
            // otherwise the app name.
            case R.id.share: {
                String message = "";
                // The service's text is used only when it has a track and the text is neither
                // empty nor the no-track string.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    // Remote items also get their URI appended.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Reached only when the service has no track and the list has a current index.
                    message = describeTrack(playlist.getCurrentItem());
                }
                // An empty message falls back to naming the app.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }

                // Sends plain text through the system share chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Shuffle choices change the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent whatever list the service is playing, and is marked handled even with
            // no service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        // Returns true when handled here; otherwise the superclass decides.
        return(handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        // Called when the activity leaves the foreground.
        super.onPause();
        // The row position is saved on every pause, so returning to the activity lands on the same
        // row.
        saveListPosition();
        // Cleared because a retained instance applies only to the configuration change just
        // handled.
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, or starts the fetch when the progress
        // dialog opens.
        super.onPrepareDialog(dialogId, dialog);

        // The info dialog's view is filled only while showingTrackInfo is set.
        if (dialogId == DIALOG_TRACK_INFO) {
            // A dialog shown after showingTrackInfo was cleared is left as it was.
            if (showingTrackInfo && (trackInfoView != null)) {
                // An empty title shows the no-title string instead of a blank line.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a separator line and a text; all three are hidden
                // together when the field is empty and shown together with the text otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // setTrackInfo always empties artist, album and year, so these three sections are
                // hidden for freshly fetched info.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                // Album follows the same show-or-hide rule as artist.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                // Year follows the same rule.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                // The stream-status text is empty for title-only info, which hides this section.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                // The description comes from the item, so it may show even when the other metadata
                // is absent.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is applied only when the description is shown.
                        if (scroll != null) {
                            // Posting waits for layout, so the restored offset is not clamped
                            // against a content height of zero.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // The fetch method is chosen by kind: live streams by remote query, assets by asset
            // file, anything else by stream URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams skip the file-based readers entirely.
                if (item.source.isLiveStream()) {
                    // Live stream metadata is fetched only when the URL differs from lastBadUrl.
                    // A null URL never differs, so it shows title-only info without a network
                    // request.
                    if (differsFromLastHtml(item.uri)) {
                        // Kept pending until showTrackInfo clears it.
                        pendingItem = item;
                        // The listener passes the result on to the activity for this item.
                        RemoteInfoTask.ResultListener streamListener = new Audio521083$16(this, item);
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(streamListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        // The dialog appears when the task reports back.
                        return;
                    }
                    // No query is made, and the dialog shows title-only info.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Pending until the listener reports back.
                pendingItem = item;
                // One listener serves both the asset task and the stream task below.
                TrackInfoListener fileListener = new Audio521083$17(this, item);

                // Assets are read through a file descriptor opened from the APK's assets.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    infoTask = assetTask;
                    try {
                        // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                        // or empty folder opens "a.mp3" directly.
                        String filename = item.uri;
                        String subPath = (playlist != null) ? playlist.folder : null;
                        if ((subPath != null) && !"".equals(subPath)) {
                            filename = subPath + "/" + filename;
                        }

                        // openFd runs on this thread, so a missing asset fails here rather than in
                        // the task.
                        assetTask.execute(getAssets().openFd(filename));
                    } catch (IOException e) {
                        // The failure is logged, and a posted runnable handles the UI afterwards.
                        e.printStackTrace();

                        // Clearing both fields stops onSaveInstanceState from recording the failed
                        // fetch as still running.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Posted rather than run inline, because the dialog is still being
                            // prepared.
                            handler.post(new Audio521083$18(this, item));
                        }
                    }
                    return;
                }
                // Other items are read from their URI by the stream task.
                StreamInfoTask streamTask = new StreamInfoTask(fileListener);
                infoTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }
            // With no pending item, a runnable is posted instead of starting a fetch.
            if (handler != null) {
                handler.post(new Audio521083$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // Checks the radio items that match the saved modes each time the menu is shown.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Only SEQUENTIAL maps to the off item; any other mode checks the on item.
                Playlist.ShuffleMode savedMode = getShuffleMode();
                item = subMenu.findItem((savedMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF and any unrecognised mode check the off item.
                Playlist.RepeatMode savedMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (savedMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // The superclass decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each storage request code maps to its sound type and applies only when the first result
        // is a grant.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // An empty result array, as on an interrupted request, counts as not granted.
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes not issued here go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, granted or not, so the parked request is used at most once.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        // Checks whether an expandable list needs reloading after the activity becomes visible
        // again.
        super.onRestart();
        // Fixed lists were built from resources in onCreate and need nothing here.
        if (playlistIsExpandable) {
            // Refreshes ads when returning to an expandable list.
            AdHelper.refresh();
            // The manager's last recorded status decides what to do.
            PlaylistStatus status = Audio521083_PlaylistManager.readStatus(this);
            // EXPANDED starts a new expansion.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // SAVED reloads the file with a one-day age limit; other statuses leave the list as it
            // is.
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(TimeUnit.DAYS.toMillis(1));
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change before the superclass returns its retained object.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending fetch, the dialog texts and scroll, the menu flags and the title for
        // onCreate to restore.
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running; onCreate takes its presence to
        // mean the fetch is still in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The last bad URL keeps the live-stream skip in force after recreation.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is open.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // Also updates the field, so a re-prepared dialog in this instance uses the same
                // offset.
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saves whether the refresh spinner should be shown once the menu exists again.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Needed because onCreate does not recompute this flag while the manager is busy.
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Binds both services, registers the three receivers once, then refreshes the controls.
        super.onStart();

        // Refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from starting while one is pending; onStop clears it
        // with serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action is sent as part of the bind intent; the result arrives in
            // audioConnection.
            Intent startIntent = new Intent(
                    "com.EvleVex.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0, as in the other intents sent to the service.
            startIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, so the bind works even when no
            // playback is running.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            // Binds the cache service so the context-menu cache actions can use it directly.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null check ensures the receiver is registered at most once between onStart and
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.EvleVex.broadcast.ERROR");
            // All three filters add the default category alongside their actions.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // The null check on a freshly created receiver always passes.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Registers for the ringtone service's result and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // Registers for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistLoadedFilter = new IntentFilter(
                    "com.EvleVex.Audio521083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedFilter.addAction("com.EvleVex.Audio521083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedFilter.addAction("com.EvleVex.Audio521083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadedFilter.addAction("com.EvleVex.Audio521083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadedFilter.addAction("com.EvleVex.Audio521083.PlaylistManager.broadcast.ERROR");
            playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistLoadedFilter);
            }
        }

        // Refreshes the controls from the service state that is already known, before the bind
        // completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves the list, cancels background work, unbinds, unregisters and clears cached views.
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, which
        // would write the file anyway.
        if (playlistIsExpandable && !Audio521083_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistAsync();
        }

        // Cancelling stops the task's loop early and prevents its row redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound and its flag reset.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and set back to null, so the next onStart registers a
        // fresh one.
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
        // Cached views are dropped, so the next refresh looks them up again.
        titleView = null;
        seekBar = null;
        // Stops the spinner when the activity leaves the screen.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackColor, int statusBarBackColor) {
        // -1 leaves the controls bar's background as it is.
        if (toolbarBackColor != -1) {
            toolbarColor = toolbarBackColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The status-bar colour becomes the icon colour; -1 makes applyThemeColors read the
        // toolbar theme instead.
        applyThemeColors(statusBarBackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the activity's main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Receives broadcasts from the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded file replaces the list, applies the saved modes, reconciles the service and
            // the rows, and writes the list back.
            if ("com.EvleVex.Audio521083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: a service with no list, or one on the old list, counts as
                // matching.
                boolean matchesService =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // The saved modes are read before the replacement, so the loaded list takes the
                // user's current choices rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through its static holder; null means
                // there is nothing to apply.
                Playlist temp = Audio521083_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    // Replaced before syncServicePlaylist runs, because that method compares the
                    // service list with this field.
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service while keeping its current track.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the list with the modes just applied.
                    savePlaylistAsync();

                    // Update the service only if it's already on this list.
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // Restart blink if the service is paused on this playlist.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.EvleVex.Audio521083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was loaded, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.EvleVex.Audio521083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as the loaded case, but without saving, since expansion
                // already saved.
                boolean matchesService =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio521083_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the service only if it's already on this list.
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when no list was produced.
                stopRefreshSpinner();
            } else if ("com.EvleVex.Audio521083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EvleVex.Audio521083.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; a name that matches none makes
                // valueOf throw.
                String playlistStatus = intent.getStringExtra(
                        "com.EvleVex.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Only a failed expansion stops the spinner; other error statuses change
                    // nothing here.
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
        }
    }

    /** Receives broadcasts from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            // Updates the controls from the service's state, position, title and error broadcasts.
            String action = incomingIntent.getAction();
            // Every broadcast is ignored unless the service plays this activity's list, so another
            // list's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // After handling any state, the rows are redrawn so each row's state indicators
            // follow.
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = incomingIntent.getStringExtra("com.EvleVex.extra.STATE");
                incomingIntent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                // The state extra has to name a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    // Preparing shows the new title and the pause button, and resets time and
                    // blink before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows no track, leaving a blank
                    // title after playback ends.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The no-track text set by a UI reset is left as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs a full refresh, which sets the duration, restarts polling and
                    // shows pause.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and the time text. Before the seek
                // bar is found there is nothing to move.
                if (seekBar != null) {
                    int seekPosition = incomingIntent.getIntExtra(
                            "com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no-track string.
                String title = incomingIntent.getStringExtra(
                        "com.EvleVex.extra.NOW_PLAYING_TEXT");
                // While stopped, a non-empty text is blanked instead, unless the title already
                // reads no track. For example, a title arriving just after stop shows as blank.
                if ((title != null) && (title.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; without one, the title stays.
                String errorMessage = incomingIntent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Synchronizes the download/cache state of list items with the cache service. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by whoever starts the task, before execute; the task reads the activity's fields
         * directly.
         */
        Audio521083 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Reconciles every row's cache record with the files on disk and the service's state,
            // and reports whether any row changed.
            boolean listNeedsUpdate = false;

            Playlist currentPlaylist = activity.playlist;
            // Nothing is checked without both a playlist and a connected cache service.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Cache and auto-download settings are read once per run.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadCacheEnabled = CachePrefs.isAutoDownloadEnabled();

                // With a service, the playing item's row status is refreshed as well; without one,
                // only the download records are checked.
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // currentTrack is used only together with this flag, so when the service is on
                    // another list, isCurrentTrack has no effect.
                    boolean currentTrackWithinCurrentPlaylist =
                            activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = currentTrackWithinCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks for cancellation on each row, so onStop can end a long scan
                    // early.
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item != null) {
                            String streamUri = item.uri;
                            // Compared with AudioItem.areSame, the same test syncServicePlaylist
                            // uses.
                            boolean isCurrentTrack = AudioItem.areSame(item, currentTrack);

                            // Only rows known to the cache service are reconciled.
                            if (activity.audioCacheService.containsItem(streamUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUri);
                                // A downloaded record is kept only while caching is on and the
                                // file exists; otherwise it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(streamUri, false);
                                        listNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag gets the flag
                                    // when the file exists, and is reset to NONE otherwise.
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(streamUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    listNeedsUpdate = true;
                                }

                                // Reads the state captured before the updates above.
                                CacheItem.CacheState rowCacheState = cacheItem.state;
                                // With auto-download on, queued rows are started, skipping items
                                // that cannot be cached and live streams.
                                if (downloadCacheEnabled && (rowCacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((rowCacheState == CacheItem.CacheState.PLAYING)
                                        || (rowCacheState == CacheItem.CacheState.STREAMING))
                                        && (!currentTrackWithinCurrentPlaylist || !isCurrentTrack)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED, so only one row
                                    // can show as active.
                                    activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.STOPPED);
                                    listNeedsUpdate = true;
                                }
                            }

                            // The current track of this list gets STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves its status unchanged.
                            if (currentTrackWithinCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(streamUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    listNeedsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.PAUSED);
                                    listNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded records are reconciled, with the same
                    // rules as above.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item != null) {
                            String streamUri = item.uri;

                            if (activity.audioCacheService.containsItem(streamUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUri);
                                if (cacheItem.downloaded) {
                                    // A confirmed download needs no change, so the row is skipped.
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(streamUri, false);
                                } else {
                                    // Rows in states other than DOWNLOADED are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(streamUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listNeedsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Returned as a Boolean for onPostExecute.
            return(listNeedsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread after the background scan.
            Boolean listNeedsUpdate = (Boolean) result;
            // The list is redrawn only when some row changed and the task was not cancelled.
            if (!isCancelled() && listNeedsUpdate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
