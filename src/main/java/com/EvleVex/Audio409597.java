/*
 * Runs an audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView and
 * turns taps into play, pause, stop, skip, seek, shuffle and repeat commands sent by intent to a
 * bound AudioService. Loading, expanding and saving go through Audio409597_PlaylistManager, which
 * answers with local broadcasts while the playlist itself passes through its static last-playlist
 * slot. onStart binds the audio and cache services and registers three receivers, onStop undoes
 * these, and the two connection callbacks reconcile the screen's playlist with the services.
 * Context menu items set ringtones, manage cached downloads and open a track info dialog.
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
 * Listens for its own player control buttons and, through the PlaylistAdapter callbacks, for row
 * taps and row context menus; everything else runs from Activity lifecycle methods, the two
 * service connection callbacks and the local broadcast receivers declared below.
 */
public class Audio409597 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Reported as the analytics activity type and turned into the event name by
     * getAnalyticsEventName, giving "audio_event".
     */
    private static final String BROADCAST_EVENT_NAME = "Audio";
    /**
     * These values are used as menu group ids: onCreateItemContextMenu stores the track index as
     * the item id and the action as the group, and onContextItemSelected switches on getGroupId.
     * The builder in this class adds only groups 1, 2, 3, 4 and 6; the download, keep, stream,
     * pause, stop, reset and cache values are still handled when selected.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_SET_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_SET_KEEP = 12;
    private static final int CONTEXT_MENU_DELETE_KEEP = 13;
    private static final int CONTEXT_MENU_DOWNLOAD = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_STREAM_CACHE = 19;

    /**
     * Dialog ids for the managed showDialog API. The loading dialog is shown first, its
     * onPrepareDialog starts the fetch, and showTrackInfo later removes it and shows
     * DIALOG_TRACK_INFO with the collected text.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * These types also serve as the request codes for requestPermissions, so
     * onRequestPermissionsResult can switch on them; pendingPermissionType holds one of them, or
     * -1 when nothing is pending.
     */
    private static final int PERMISSION_WRITE_SETTINGS_FOR_RINGTONE = 1;
    private static final int PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_SETTINGS_FOR_ALARM = 3;

    // Sound types passed to SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;

    private static boolean sFirstRun = true;

    /**
     * Static, so one checker is shared by every instance of this screen; it is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    // Receives messages from the AudioService
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Controls background task for caching saved/downloaded items
    private PlaylistCacheTask cacheTask;

    /**
     * Assigned in onCreate from R.id.recycler; playTrack, updatePlaybackUi, the control handlers
     * and the receivers call getAdapter on it without a null check, so it must exist before any of
     * them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefreshAction
     * removes it; showRefreshAction and hideRefreshAction skip the menu work while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the menu existed: showRefreshAction sets it when
     * refreshMenuItem is null, and onCreateOptionsMenu replays it once the item is found. This
     * flag and the next are both saved in the instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not looked up yet; onCreate resolves it once, and both share handlers pass it to
     * AppConfig.getAppName for their fallback text.
     */
    int appNameId = -1;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri before fetching remote info. Declared volatile, so a write
     * made on any thread is visible to the UI thread's next read. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * The running info fetch, kept so that cancelling the loading dialog or destroying the
     * activity can cancel it; showTrackInfo and a failed asset open set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. onSaveInstanceState parcels it when non-null, and
     * onCreate treats its presence as a fetch that was in progress when the activity went away.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog and
     * onSaveInstanceState to reach the dialog's text views and scroll view.
     */
    View trackInfoView;

    /**
     * Vertical scroll of the dialog's scroll view; read in onSaveInstanceState only while the
     * dialog is showing, reset to 0 by showTrackInfo, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These strings are the dialog's content and survive restarts through the saved state. A null
     * or empty value hides its heading, divider and text in onPrepareDialog; showTrackInfo sets
     * artist, album and year to empty, so those sections stay hidden after a fresh fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Carry a ringtone request across the storage permission prompt, the write-settings screen and
     * their callbacks. Both are -1 when nothing is pending; the negative button, a cancel, a
     * refusal and a completed request each reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Playlist
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * refreshPlaylistView and the audio connection clear it after acting on it.
     */
    private boolean playFirstPending;

    private CacheSession cacheSession;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Service
    private AudioService audioService;
    /**
     * Set by cacheConnection. The cache handlers call it directly when it is non-null and
     * otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound is true between audioConnection's connect callback and onStop or a disconnect;
     * bindStarted marks a bind already requested, so onStart and playTrack don't issue a second
     * bind while one is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindStarted = false;
    /**
     * True only after cacheConnection connects; onStop unbinds the cache service only when it is
     * set.
     */
    private boolean cacheBound;

    // Status
    private String statusText;
    /**
     * The seek bar, title view and time views are looked up lazily and cached; onStop clears
     * seekBar and trackTitleView so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * One toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast statusToast = null;
    /**
     * Tint colours for the controls: primary for active elements, secondary for the shuffle and
     * repeat indicators when off. applyThemeColors replaces both, from onCreate and from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The dark muted swatch colour painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Context menu items
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the toolbar
     * share action; all start true and nothing in this class changes them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase for the current time view: each BlinkTimer tick shows the view when this is
     * true, hides it when false, then flips it.
     */
    private boolean titleVisible = false;

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is null until setCurrentTimeText has looked it up, so early ticks do
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Refreshes the seek bar and current time once a second while playing.
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when no position is known; that case shows
                    // "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself only while the service reports playing, so the loop ends by
                    // itself on pause or stop; updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the failure runnables go through it to touch views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none. Whichever of refreshPlaylistView or
     * the audio connection first finds both playlist and service acts on it and resets this to -1,
     * so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded when the activity was created.
     */
    private int initialRotation = -1;


    /**
     * Builds share text for an item as its title followed by the non-empty artist, album and year
     * in parentheses, then the uri for remote items, all wrapped in R.string.listening_to.
     * Example: title "Song", empty artist, album "A", year "1999" gives "Song (A, 1999)". An item
     * with no title uses its uri alone, and a null item puts an empty string into the format.
     */
    private String getNowPlayingText(AudioItem ai) {
        String notificationTitle = "";

        if (ai != null) {
            String title = ai.title;

            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                notificationTitle = title;

                // The opening parenthesis is added only when at least one part exists, and each
                // later part is prefixed with ", " so no leading comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    notificationTitle += " (";

                    if (hasArtist) {
                        notificationTitle += artist;

                        if (hasAlbum) {
                            notificationTitle += ", " + album;
                        }

                        if (hasYear) {
                            notificationTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            notificationTitle += album;

                            if (hasYear) {
                                notificationTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                notificationTitle += year;
                            }
                        }
                    }

                    notificationTitle += ")";
                }

                // Remote items also get their uri appended after a space.
                if (ai.isRemote()) {
                    if (notificationTitle.length() > 0) {
                        notificationTitle += " ";
                    }

                    notificationTitle += ai.uri;
                }
            } else {
                // Without a title the uri is used bare: no parentheses and no second copy of the
                // uri for remote items.
                String uri = ai.uri;

                if (uri != null && uri.length() > 0) {
                    notificationTitle = ai.uri;
                }
            }
        }

        return getString(R.string.listening_to, notificationTitle);
    }

    /**
     * Records the request as pending, then checks WRITE_EXTERNAL_STORAGE. When it is granted the
     * matching SetRingtoneService job starts immediately and the pending values are cleared.
     * Otherwise a permission request goes out with type as its request code, so
     * onRequestPermissionsResult can finish the job using pendingTrackIndex.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user first sees a yes/no dialog; only
            // yes leads to the permission request, and any other outcome clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio409597.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionType);
                                    break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns without clearing the pending values; the dialog listener or the
                // permission callback does that.
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, type);
            return;
        }

        // Maps each permission type to the ringtone type SetRingtoneService expects; an unknown
        // type starts nothing.
        switch (type) {
        case PERMISSION_WRITE_SETTINGS_FOR_RINGTONE:
            startSetRingtoneService(trackIndex, RINGTONE_TYPE_RINGTONE);
            break;

        case PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION:
            startSetRingtoneService(trackIndex, RINGTONE_TYPE_NOTIFICATION);
            break;

        case PERMISSION_WRITE_SETTINGS_FOR_ALARM:
            startSetRingtoneService(trackIndex, RINGTONE_TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, accepting it only up to the
     * given age in milliseconds. The outcome returns as a PLAYLIST_LOADED broadcast, whose
     * playlist is read from getLastPlaylist, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.EvleVex.Audio409597.PlaylistManager.action.LOAD", null, this,
                Audio409597_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409597_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives fetched info, or TrackInfo2.empty() when there is none, and shows it. The task and
     * item are cleared at once, while the dialog work is posted to mainHandler so it runs on the
     * main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 ti) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is removed, not dismissed, so the next showDialog for it
                    // rebuilds it through onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String shoutcast;

                    // Null, or the object returned by TrackInfo2.empty() compared by reference,
                    // skips the station details and shows the plain title.
                    if (ti != null && ti != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String description = ti.getSongTitle();

                        // A non-empty song title goes under the track title after a blank line:
                        // item title "Radio" and song title "Tune" give "Radio", an empty line,
                        // then "Tune".
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + ti.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // status from a non-zero status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast =
                                getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newLine +
                                        getString(
                                                R.string.metadata_current_listeners, ti.currentListeners,
                                                ti.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners, ti.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners, ti.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, ti.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while this flag is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, saves the mode under "PLAYLIST_MODE" in the app preferences and toasts message
     * when it is not empty. Switching to SEQUENTIAL only sets the mode; neither playlist is
     * reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist priorityPlaylist;

        // The service's playlist can be a different object from playlist, so it receives the mode
        // separately.
        if (audioService != null) {
            priorityPlaylist = audioService.getPlaylist();
        } else {
            priorityPlaylist = null;
        }

        if (priorityPlaylist != null) {
            priorityPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service playlist if it differs from the main playlist.
                if (playlist == null || !priorityPlaylist.hasSameOrder(playlist)) {
                    priorityPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                // Stored as the enum name; getSavedShuffleMode turns it back with valueOf, so
                // later calls to getShuffleMode see the new mode.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other value show the shuffle drawable in the secondary colour; SHUFFLE
     * only re-tints with the primary colour and keeps whatever drawable the button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleMenuButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleMenuButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleMenuButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleMenuButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleMenuButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist, updates the
     * indicator, saves the mode under "REPEAT_MODE" and toasts message when it is not empty.
     * Either target is skipped when null, and the preference is written even when both are null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS shows the repeat drawable in the primary colour, ONE_TRACK the repeat-one
     * drawable in the primary colour, and OFF or any other value the repeat drawable in the
     * secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatMenuButton =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatMenuButton != null) {
            switch (repeatMode) {
            case ALL_TRACKS:
                repeatMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The next call replaces this colour filter, so the primaryColor tint is the one
                // that shows.
                repeatMenuButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatMenuButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatMenuButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                repeatMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatMenuButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatMenuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatMenuButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
    }

    /**
     * The same click listener serves yes and no; callers tell them apart by comparing which with
     * BUTTON_POSITIVE and BUTTON_NEGATIVE. Dismissing the dialog without a button calls
     * onCancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, onClickListener);
        builder.setNegativeButton(android.R.string.no, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service holds this screen's
     * playlist; in every other case play is shown and pause hidden. Both buttons are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadUrl; null always gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        if (html != null && !html.equals(lastBadUrl)) {
            return true;
        }

        return false;
    }

    /**
     * Used when canWriteSettings is false. It stores the pending request and asks for
     * confirmation; yes opens the system screen for changing system settings for this package and
     * onActivityResult resumes the request on return, while no or cancel clears the pending
     * values.
     */
    private void showWriteSettingsDialog(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for the package named in this uri,
                            // "com.EvleVex".
                            intent.setData(Uri.parse("package:com.EvleVex"));
                            startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTINGS);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, leaving the service untouched, when the service holds a playlist that
        // neither matches the old playlist nor isSameAs the new one. Otherwise the service's
        // current position and player state are copied into newPlaylist before it replaces the
        // service's playlist; with no service playlist the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.checkState();

                // When the service's playlist matches the old one, the index step is skipped and
                // only the state is copied; the index step runs only for a service playlist that
                // fails matches(playlist) but passes isSameAs(newPlaylist).
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = audioServicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise the current item is found in newPlaylist,
                    // first with indexOf and then with indexOfUri. Example: index 3 holds another
                    // item and indexOf fails, but the current item's uri is at 5 in the new list,
                    // so index becomes 5.
                    if (index == -1 ||
                                    !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside newPlaylist leaves newPlaylist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Playback of the handed-over list starts from position 0 unless something later
            // changes startPosition.
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages; the single toast is created on first use and only its text
     * changes afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Applies primary and secondary tints to the player controls. A value of -1 means no colour
     * was supplied: the primary colour then comes from the toolbar_theme attribute, or stays as it
     * was when that attribute is not set. secondaryColor starts as the primary colour and is
     * replaced by the theme's secondary colour when toolbar_theme exists. Example: onCreate passes
     * -1, so both come from the theme.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int customResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (customResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, customResId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;
        int customResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (customResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, customResId), this.primaryColor);
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);

        if (playBtn != null) {
            playBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);

        if (pauseBtn != null) {
            pauseBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevBtn = (ImageView) findViewById(R.id.prev);

        if (prevBtn != null) {
            prevBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.next);

        if (nextBtn != null) {
            nextBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleInd = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleInd != null) {
            shuffleInd.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatInd = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatInd != null) {
            repeatInd.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that trackIndex
     * names an item, that the item is not a live stream, and that a ringtone is only set on a
     * device with telephony; each failure shows a long toast and stops. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type. The storage and
     * live-stream messages name the type through getRingtoneTypeName, which throws for any type
     * but 1, 2 or 4.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this, getString(
                            R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are still allowed without telephony; only the
                // ringtone type is refused.
                if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and skips the text when the layout lacks it;
     * setCurrentTimeText and setTrackTitle follow the same pattern.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Moves playlist's cursor to trackIndex, then, if the adapter has an item there and the
     * service is known, hands the playlist to the service with start position 0 and autoplay off
     * and sends the play action with the index. If serviceBound is false it binds again with the
     * same intent and returns, leaving the UI refresh to the connection callback.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even when nothing is played afterwards, for example when the
            // adapter has no item at that index.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is read from the adapter, so refreshPlaylistView must have installed one; with
        // no adapter nothing is played.
        AudioItem track = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi treat the title as unset and
            // fill it with the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                // Set before binding so onStart does not bind a second time while this bind is
                // pending.
                bindStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return BROADCAST_EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for any type other than the three ringtone constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
        case RINGTONE_TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RINGTONE_TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RINGTONE_TYPE_RINGTONE:
            return getString(R.string.ringtone);

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * statusText is kept even when the view is missing, so it is still saved in
     * onSaveInstanceState and shown again in onCreate.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Requests a fresh expansion of the track resource arrays. A new playlist shell carrying the
     * id, load mode, current shuffle and repeat modes and the owner class goes into the manager's
     * last-playlist slot first; the intent passes the resource ids, the JSON file name and a
     * request to save afterwards. The refresh spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio409597.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio409597_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio409597/playlist_28";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio409597_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio409597_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio409597_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio409597_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio409597_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409597_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Installs playlist in the list, creating the adapter on the first call and swapping its
     * playlist afterwards, then scrolls back to the saved row. When the cache service is already
     * connected it starts a cache reconciliation task, and once both playlist and service exist it
     * plays a requested track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio409597));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (cacheService != null) {
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        // Starts playback only when the service is stopped, or paused on another playlist, since
        // && binds tighter than ||. Example: service paused on this same playlist with
        // autoPlayTrack 2 stays paused, yet autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no autoplay request the first track is played only when playFirstPending is
                // set; otherwise the method returns and the flag is left as it is.
                if (!playFirstPending) {
                    return;
                }

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }

            playFirstPending = false;
        }
    }

    /**
     * Preferences under one fixed file name that hold the shuffle and repeat modes; the list
     * position lives in the per-activity preferences from getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode. Because a missing key already reads as OFF, the playlist and
     * service fallbacks below run only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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
     * Same order as getRepeatMode: the saved value, where a missing key reads as SEQUENTIAL, and
     * the playlist or service only when the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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
     * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode constant
     * name; setRepeatMode writes only name() values.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();

        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The same rule holds for the ShuffleMode names written by setShuffleMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();

        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to row 0
     * when none was saved.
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
     * Saves the first fully visible row, using 0 when no row is fully visible and the manager
     * returns -1, together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSameAs this screen's, whatever the playback
     * state; callers that care about actual playback also ask the service whether it is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so writing counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
     * device without a phone radio, which hides the ringtone entry and refuses the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view now, or, when the menu item does not exist yet, records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        startProgressWhenActionReady = pending;
    }

    /**
     * Collapses the action view if present and drops any deferred request, so a later menu
     * creation does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Refreshes every playback control from the service. When the service holds this screen's
     * playlist the seek bar is enabled, sized to the track duration, given the current position
     * and a seek listener, and the progress loop starts if playing. Otherwise the controls reset
     * to 0:00, the no-track title and the play button, the blink stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call rather than reused, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when the view was dropped, no
                    // title was ever set, or the title is the no-track text, so a message shown
                    // from an error broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-a-second loop in updateProgressRunnable; it stops itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only when it holds this
                        // playlist, while the time label follows the drag whenever the service is
                        // known.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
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
            stopTimeBlink();

            // recyclerView is used without a null check here, so this branch relies on onCreate
            // having set it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's static last-playlist slot, not the intent; the
     * intent carries only the action and the file name, and setLastPlaylist runs before
     * startService sends the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio409597.PlaylistManager.action.SAVE", null, this,
                Audio409597_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409597_playlist.json");
        Audio409597_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and forces the time view visible so it is not left hidden mid-blink;
     * does nothing while the view has not been looked up.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        String event = getAnalyticsEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The track index is stored as each item's id and the
     * action as its group, which is how onContextItemSelected recovers both. Track info appears
     * only when the row has an item, and the ringtone entry only on devices with telephony. An
     * invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    contextMenu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio409597_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return BROADCAST_EVENT_NAME;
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, setSoundWithPermission continues it and next checks the storage permission;
     * otherwise the pending request is dropped. Only canWriteSettings decides, the result code is
     * not consulted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_CHANGE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go straight to the service
     * as intents; previous and next go to the service only when it holds this playlist and
     * otherwise just move the local cursor and redraw. Shuffle toggles between its two modes and
     * repeat cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With no playlist the service is given a null playlist and asked for track 0.
                    int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", playTrackIndex);
                    playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String event = getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Example: the service plays another screen's list, so tapping previous here only
                // moves this list's cursor back one and leaves playback alone.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles on the effective mode from getShuffleMode, so a saved preference wins
                // over the playlist's own field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. An id of -1, or a group not
     * listed here, goes to the superclass; every handled group returns true even when its guard
     * conditions made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        int id = contextMenuItem.getItemId();

        if (id != -1) {
            switch (contextMenuItem.getGroupId()) {
            case CONTEXT_MENU_SET_DOWNLOAD:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(id);

                    // Only cacheable items that are not live streams are queued.
                    if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.source.isLiveStream()) {
                        // Builds a pending play intent for this track, carrying the playlist id,
                        // the manager's action prefix, the title and a nested pending intent that
                        // reloads the saved playlist file; the cache side receives it as the
                        // autoplay intent for the download. Each getService call takes its own
                        // IdGenerator.next() request code, since PendingIntents that differ only
                        // in extras are otherwise treated as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist finalPlaylist = playlist;
                        String finalTitle = mediaItem.title;
                        Intent playIntent =
                                new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);

                        int playTrackIndex = id;

                        playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", playTrackIndex);
                        playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                        if (finalPlaylist != null) {
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", finalPlaylist.id);
                        }

                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio409597_PlaylistManager.getActionPrefix());

                        if (finalTitle != null && !finalTitle.isEmpty()) {
                            playIntent.putExtra("com.EvleVex.extra.TITLE", finalTitle);
                        }

                        Intent loadIntent = Audio409597_PlaylistManager.createLoadIntent(this, "Audio409597_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (autoPlayPendingIntent != null) {
                            // When bound, the download is queued directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // uri, autoplay true and the pending intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(mediaItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", mediaItem.uri);
                                cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // The same download without autoplay; the unbound path sends AUTOPLAY false.
            case CONTEXT_MENU_SET_KEEP:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(id);

                    if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(mediaItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", mediaItem.uri);
                            cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            case CONTEXT_MENU_DELETE_KEEP:
                // Needs a bound cache service; with none connected this entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem mediaItem = playlist.getItem(id);

                    if (mediaItem != null) {
                        cacheService.cancelDownload(mediaItem.uri);
                    }
                }

                break;

            // Both entries play the row through playTrack; neither passes a player type.
            case CONTEXT_MENU_DOWNLOAD:
            case CONTEXT_MENU_STREAM:
                playTrack(id);

                String event = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE:
                // Acts only on the row that is current in the service's playlist, and only when
                // that playlist isSameAs this screen's; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            // On the current row of the service's playlist the service seeks to 0 and the cached
            // progress is cleared; on any other row only the cached progress is cleared, which
            // needs the cache service. Rows are redrawn only when something was reset.
            case CONTEXT_MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String uri = playlist.getUri(id);
                            cacheService.setItemProgress(uri, 0);
                        }

                        refresh = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(id);
                        cacheService.setItemProgress(uri, 0);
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

            // Deletes the cached file for the row, directly when bound or through a DELETE intent
            // otherwise.
            case CONTEXT_MENU_DELETE_STREAM_CACHE:
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(id);

                    if (mediaItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(mediaItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.EvleVex.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", mediaItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            // When writing system settings is allowed the storage check and service start follow
            // at once; otherwise the write-settings dialog comes first and onActivityResult
            // resumes. getItemId is the track index.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_WRITE_SETTINGS_FOR_RINGTONE,
                                contextMenuItem.getItemId());
                    } else {
                        showWriteSettingsDialog(PERMISSION_WRITE_SETTINGS_FOR_RINGTONE,
                                contextMenuItem.getItemId());
                    }
                }

                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION,
                                contextMenuItem.getItemId());
                    } else {
                        showWriteSettingsDialog(PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION,
                                contextMenuItem.getItemId());
                    }
                }

                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_WRITE_SETTINGS_FOR_ALARM,
                                contextMenuItem.getItemId());
                    } else {
                        showWriteSettingsDialog(PERMISSION_WRITE_SETTINGS_FOR_ALARM,
                                contextMenuItem.getItemId());
                    }
                }

                break;

            // Remembers the item and shows the loading dialog; its onPrepareDialog starts the
            // fetch for trackInfoItem.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }

                break;

            // Shares the row's now-playing text as plain text, falling back to a listening-to line
            // with the app name when the text is empty; a missing playlist or item only shows a
            // toast.
            case CONTEXT_MENU_SHARE:
                if (shareContextEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(id);

                        if (mediaItem != null) {
                            String nowPlayingText = getNowPlayingText(mediaItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(contextMenuItem);
            }
        } else {
            return super.onContextItemSelected(contextMenuItem);
        }

        return true;
    }

    /**
     * Sets up the screen in a fixed order: inflates the controls stub, wires the buttons, creates
     * the list, restores saved state, reads the autoplay extra, chooses where the playlist comes
     * from, and finally sets the volume stream, ad, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio409597_activity_title);

        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id the music_controls layout gives it.
            controlsViewStub.setInflatedId(View.NO_ID);

            if (controlsViewStub.inflate() == null) {
                controlsViewStub.setVisibility(View.GONE);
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

        ImageButton prevMenuButton =
                (ImageButton) findViewById(R.id.prev);

        if (prevMenuButton != null) {
            prevMenuButton.setOnClickListener(this);
        }

        ImageButton nextMenuButton =
                (ImageButton) findViewById(R.id.next);

        if (nextMenuButton != null) {
            nextMenuButton.setOnClickListener(this);
        }

        ImageButton shuffleMenuButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleMenuButton != null) {
            shuffleMenuButton.setOnClickListener(this);
        }

        ImageButton repeatMenuButton =
                (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatMenuButton != null) {
            repeatMenuButton.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler, since the lines below and later
        // handlers use it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        // Set when track info was showing or being fetched before the restart.
        boolean restoringTrackInfo;

        // Restores the fields written by onSaveInstanceState; a restored statusText is shown at
        // once.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A parcelled item means a fetch was in progress, which counts as restoring track info
            // even if the dialog itself was not showing.
            if (trackInfoItem != null) {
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

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the manager is already loading or expanding, no new request is made and its broadcast
        // will deliver the playlist. Only a fresh start recomputes expandability here, and the
        // spinner shows only when the running job is an expansion.
        if (Audio409597_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio409597_track_types, R.array.Audio409597_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio409597_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio409597_track_types, R.array.Audio409597_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A normal start accepts a saved playlist up to 86400000 ms (24 hours) old; while
                // track info is showing or being fetched the maximum age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio409597/playlist_28";
                builder = builder.fromResources(
                        this,
                        R.array.Audio409597_track_files,
                        R.array.Audio409597_track_titles,
                        R.array.Audio409597_track_descriptions,
                        R.array.Audio409597_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates the info layout into trackInfoView and clears showingTrackInfo on
     * OK or cancel. DIALOG_TRACK_INFO_LOADING is an indeterminate progress dialog whose cancel
     * stops the fetch. Content and fetching happen in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);

            builder.setView(trackInfoView);

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showingTrackInfo = false;
                }
            });

            builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            });

            dialog = builder.create();
            break;

        case DIALOG_TRACK_INFO_LOADING:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // Removed rather than dismissed, so the next showDialog rebuilds it; this
                        // happens only when a task was running.
                        removeDialog(DIALOG_TRACK_INFO_LOADING);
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
     * Inflates the options menu, pins or removes the share action, and keeps the refresh item only
     * when needRefreshAction is set, replaying a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items and passes anything unhandled to the superclass. Repeat items count as
     * handled only when a playlist exists; the shuffle items change the mode but leave handledItem
     * false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This item only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handledItem = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding so the refreshed list can return to
            // it.
            saveListPosition();

            expandPlaylist();

            String event = getAnalyticsEventName();
            String eventLabel = getActivityTitleForAnalytics();

            handledItem = true;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handledItem = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handledItem = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handledItem = true;
            }

            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.share:
            String shareText;
            String nowPlayingText = "";

            // Prefers the service's now-playing text unless it is empty or the no-track text,
            // adding the uri for remote items; without a service track it uses the local current
            // item, and with nothing at all the app name.
            if (audioService != null && audioService.hasTrack()) {
                String name = audioService.getNowPlayingText();

                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, name);
                }

                AudioItem ai = audioService.getCurrentItem();

                if (ai != null && ai.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += ai.uri;
                }
            } else {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
            }

            shareText = nowPlayingText;

            if (shareText.length() == 0) {
                shareText =
                        getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            handledItem = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handledItem = true;
            break;

        default:
            break;
        }

        return handledItem || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Fills the managed dialogs before each showing. For track info, each section's heading,
     * divider and text show only when its string is non-empty. For the loading dialog it starts
     * the right fetch for trackInfoItem, or posts a not-found message when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title text.
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }

                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }

                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }

                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }

                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, once the new text
                                // has a height to scroll within.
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

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_LOADING) {
            // Chooses the fetch by source: live streams query remote station info, bundled assets
            // are read through an asset file descriptor, and other items are read from their uri
            // by StreamInfoTask.
            final AudioItem ai = trackInfoItem;

            if (ai != null) {
                if (ai.source.isLiveStream()) {
                    // A stream whose uri equals lastBadUrl skips the remote fetch and shows
                    // empty info at once. A null uri also takes this branch, because
                    // isDifferentFromLastHtml returns false for null.
                    if (isDifferentFromLastHtml(ai.uri)) {
                        trackInfoItem = ai;
                        RemoteTrackInfoListener listener = new RemoteTrackInfoListener(this, ai);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{ai.uri});
                    } else {
                        showTrackInfo(ai, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = ai;
                    AssetTrackInfoListener listener = new AssetTrackInfoListener(this, ai);

                    if (ai.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            // Assets sit under the playlist folder when it is set: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            String assetFileName = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoFailedRunnable(this, ai));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ai.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new TrackInfoNotFoundRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the effective shuffle and repeat modes each time the
     * menu opens; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is one of the permission types. grantResults can be empty when the request
     * is interrupted, hence the length check. The pending values are cleared afterwards in every
     * case, including refusals and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_WRITE_SETTINGS_FOR_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
            }

            break;

        case PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
            }

            break;

        case PERMISSION_WRITE_SETTINGS_FOR_ALARM:

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion, SAVED
     * a reload accepting a file up to 24 hours old, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus loadStatus = Audio409597_PlaylistManager.loadStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks a configuration change in progress before the superclass returns its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info, spinner, expandability and status fields that onCreate restores. The
     * scroll offset is written only while the dialog shows; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, binds
     * the cache service, registers whichever of the three local receivers are not registered yet,
     * and refreshes the playback controls. onStop reverses each binding and registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindStarted) {
            bindStarted = true;

            Intent intent =
                    new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process arrive.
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.EvleVex.Audio409597.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.EvleVex.Audio409597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EvleVex.Audio409597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EvleVex.Audio409597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EvleVex.Audio409597.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers, drops cached views and hides
     * the spinner. Each step checks its own flag or field, so only what was set up gets undone.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio409597_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }


    /**
     * A dark muted colour other than -1 paints the controls background; the dark vibrant colour
     * goes to applyThemeColors, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int darkVibrantColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(darkVibrantColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies R.layout.audio_main, whose views onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles broadcast intents sent by SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvleVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    // Handles various broadcast intents sent by AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // another list's playback leaves these controls alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.EvleVex.extra.STATE");

                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant: valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException for an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(s)) {
                // Stopped resets position and buttons and blanks the title, but leaves the
                // no-track text in place.
                case Stopped:
                    if (seekBar == null) {
                        seekBar =
                                (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                // Paused starts blinking the current time, which Playing, Preparing and Stopped
                // stop.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }

                    break;

                // Playing rebuilds the controls through updatePlaybackUi, which also restarts the
                // progress loop.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();

                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar has not been looked up; a
                // missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track text. A non-empty text arriving while the
                // service is stopped becomes blank, unless the title already shows no-track or was
                // never set, in which case the new text is shown.
                String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();

                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Background job that reconciles the cache service's per-uri records with the files on disk
     * and with what the player is doing, then redraws the list if anything changed. It reads and
     * writes the activity's fields from the worker thread, and activity must be set before
     * execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio409597 activity;

        @Override
        protected void onCancelled() {
        }

        // Reconciles the cache service's item states with the playlist and player.
        @Override
        protected Object doInBackground(Object[] params) {
            // With the audio service bound, each row is checked for file presence, queued auto
            // downloads, stale PLAYING or STREAMING marks and the live state of the current item;
            // without it only file presence is checked. The loop stops early when cancelled, and
            // the result says whether any record changed.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());

                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem mediaItem = activity.playlist.getItem(i);

                        if (mediaItem != null) {
                            String uri = mediaItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(mediaItem, currentItem);
                            boolean containsItem = activity.cacheService.containsItem(uri);

                            if (containsItem) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // A file counts only when caching is enabled, the record has a
                                    // file name and the file exists; with caching disabled every
                                    // downloaded record is marked not downloaded.
                                    boolean containsFile = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!containsFile) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean containsFile = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (containsFile) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // A QUEUED record starts downloading only with auto download on,
                                // and only for cacheable items that are not live streams; starting
                                // the download does not set changed.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (mediaItem.isCacheable() && !mediaItem.source.isLiveStream()) {
                                        activity.cacheService.download(mediaItem.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current item in this playlist is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves the record
                            // alone.
                            if (isCurrentPlaylist && isCurrentItem) {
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
                    }
                } else {
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem mediaItem = activity.playlist.getItem(i);

                        if (mediaItem != null) {
                            String uri = mediaItem.uri;
                            boolean containsItem = activity.cacheService.containsItem(uri);

                            if (containsItem) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean containsFile = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!containsFile) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean containsFile = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (containsFile) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * Redraws only when the job finished without being cancelled and changed something; the
         * Boolean comes from the autoboxed return of doInBackground.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's last playlist
     * with the effective shuffle and repeat modes, sync the service, refresh the list and
     * indicators, and give the new list to the service when it held none or the old one.
     * NOT_LOADED falls back to expanding, and an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EvleVex.Audio409597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one isSameAs the old one, so the service may take the new list.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Audio409597_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the loaded branch saves the list again, refreshes the controls and
                    // restarts the blink for a paused player.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();

                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.EvleVex.Audio409597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.EvleVex.Audio409597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Audio409597_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist arrived.
                hideRefreshAction();
            } else if ("com.EvleVex.Audio409597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.EvleVex.Audio409597.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; a missing
                    // extra is skipped.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(statusName);

                    switch (statusValue) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();

                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls, starts the blink
     * for a paused player, then reconciles playlists. An empty or missing service playlist is
     * replaced by this screen's, and one isSameAs this screen's is adopted so both share one
     * object and cursor. A pending autoplay or first-track request then runs if the service may
     * start.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();

                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // The service may start when stopped, or when paused on a different playlist; a
                // player paused on this same list keeps its place. The request is consumed either
                // way.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService still holds its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it takes the cache service from the binder, calls selectFile with
     * "audio_cache.dat" and then mergeAndDelete with "Audio409597_cache.dat", and only after those
     * starts a reconciliation task. A disconnect clears cacheBound and cacheSession but keeps the
     * cacheService reference.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio409597_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio409597.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };
}
