/*
 * Shows an audio playlist in a RecyclerView above a play, pause, seek, shuffle and repeat bar, and
 * controls a bound AudioService for playback and a bound AudioCacheService for downloaded copies.
 * The playlist is built straight from resource arrays or, when expandable, loaded or expanded by
 * the playlist manager service, which answers by local broadcast to PlaylistManagerReceiver; that
 * receiver installs the list, hands it to the audio service and redraws. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters, so
 * service-driven updates arrive only in between. Context-menu actions cover setting sounds behind
 * two permission steps, sharing, track-info dialogs and cache operations.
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

public class Audio409679 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Resource id of the app name, -1 until onCreate resolves it once through AppConfig; the share
     * actions use it to build fallback text when no track text is available.
     */
    int appNameId = -1;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    private Playlist playlist = null;
    /**
     * When true, the first moment both the playlist and the audio service exist (service
     * connection or refreshList), track 0 is started if the service is idle for this list; it is
     * then cleared so it fires at most once. onCreate resets it to false.
     */
    private boolean pendingRefresh = false;
    private static boolean sFirstRun = true;
    /**
     * Carries a set-sound request across permission dialogs and the write-settings screen: 1 means
     * ringtone, 2 notification sound, 3 alarm sound, and -1 means nothing pending. Every outcome
     * path (granted, refused, cancelled) puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track whose sound is being set, paired with pendingRequestCode; -1
     * when nothing is pending. onActivityResult only resumes when both fields are not -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig = false;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; the UI code checks it
     * for null before each use rather than relying on serviceBound.
     */
    private AudioService audioService = null;
    /**
     * Set in cacheConnection.onServiceConnected. CacheSyncTask and the cache context-menu actions
     * use it directly when present and fall back to starting AudioCacheService with an intent when
     * it is null.
     */
    private AudioCacheService cacheService = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked.
     */
    private String statusText;
    private CacheSession cacheSession = null;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Main tint for the control buttons and time texts; applyThemeColors replaces this initial
     * value in onCreate and again when the toolbar swatch arrives.
     */
    private int themeColor = -0x20000001;
    /**
     * Tint for the shuffle and repeat indicators in their "off" state, derived in applyThemeColors
     * as the toolbar theme's secondary color, falling back to themeColor.
     */
    private int accentColor = -0x20000001;
    /**
     * True only between onServiceConnected and onStop or a disconnect; onStop unbinds only when it
     * is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set when a bind to the audio service has been issued but not yet undone, so onStart and
     * playTrack do not bind twice while the first connection is still pending; onStop clears it
     * with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Records that the refresh spinner was wanted while the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner once the item is found. It survives rotation through
     * instance state.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh action; it follows playlistExpandable, since only
     * an expandable playlist can be refreshed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource track list is expandable, which means the list comes from the
     * playlist manager and is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * View inflated for dialog 2; onPrepareDialog fills its rows and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is up; saved in instance state, and onPrepareDialog only
     * fills dialog 2 when it is set. Both dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    private CacheSyncTask syncTask;
    /**
     * Vertical scroll offset of the track-info text, saved on rotation and applied after the
     * dialog lays out; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. setTrackInfo writes them, instance state preserves them, and an
     * empty or null value hides that row together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata fetch now running for dialog 3; cancelling the progress dialog or destroying
     * the activity cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose metadata is being fetched. Non-null means a fetch is wanted: it is saved in
     * instance state, and onCreate treats a restored value like a visible info dialog.
     */
    AudioItem pendingInfoItem;
    /**
     * Volatile because it is read and written from different threads. isDifferentFromLastBad
     * compares against it, and a live stream whose URI equals it skips the remote metadata request
     * and shows empty info instead.
     */
    volatile String lastBadUrl;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Which visibility the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Flashes the current-time text while playback is paused. Each tick applies the opposite of
     * what blinkVisible held before flipping it: starting from false, the first tick hides the
     * text and the second shows it again. stopBlinking ends the cycle and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Like
     * pendingRefresh it is consumed once by whichever of onServiceConnected or refreshList first
     * sees both a playlist and a service, and it takes precedence over pendingRefresh.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the audio service, refreshes the controls, reconciles which playlist instance the
     * service and the activity use, and then fires any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder iBinder) {
            // The service comes out of the binder's serviceRef; the following steps check it for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the connection lands while this playlist is paused, blinking resumes right away
            // instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                // This local shadows the activity field; Audio409679.this.playlist is the
                // activity's own list.
                Playlist playlist = audioService.getPlaylist();
                // If the service already holds a non-empty list that matches ours, the activity
                // adopts the service's instance so its current index and player state match
                // playback. Otherwise ours is handed to the service with autoplay off, so the
                // service holds a list without starting it.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio409679.this.playlist.isSameAs(playlist)) {
                        Audio409679.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService
                                .setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio409679.this.playlist);
                    audioService.startPosition = 0;
                    audioService
                            .setAutoPlay(false);
                }
                // canStart is true only when the service is stopped, or paused on a different
                // playlist. For example, service paused on this same list gives isSame true and
                // isPaused true, so canStart is false and a paused track is never restarted from
                // an autoplay request.
                boolean isSame = Audio409679.this.playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !isSame);
                // Both pending autoplay flags are cleared whether or not playback was started, so
                // a later connection cannot start a track again.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    if (canStart) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
            // Indicators are refreshed after the connection because getShuffleMode and
            // getRepeatMode may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service, points it at its data file, folds this activity's own cache file
     * into it, and starts a CacheSyncTask to reconcile the records with the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef
                    .get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete so the merge writes into the selected shared
            // file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio409679_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.owner = Audio409679.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Clears the cache flag so the next onStart binds again.
            cacheSession = null;
        }
    };
    /**
     * Pushes the service position into the seek bar and time text. It reposts itself every 1000 ms
     * only while the service reports playing, so it stops on its own after pause or stop;
     * updatePlaybackUi and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none, and the text falls back to "0:00".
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
    };

    /**
     * Builds share text for one item. With title "Song", artist "A", no album and year "1999" the
     * title becomes "Song (A, 1999)"; remote items then get " " plus their URI appended. Without a
     * title the URI alone is used, and the result is always wrapped in the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parenthesised details appear only when at least one of artist, album or year is
                // present, joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String concat = title + " (";
                    if (hasArtist) {
                        concat += artist;
                        if (hasAlbum) {
                            concat += ", " + album;
                        }
                        if (hasYear) {
                            concat += ", " + year;
                        }
                    } else if (hasAlbum) {
                        concat += album;
                        if (hasYear) {
                            concat += ", " + year;
                        }
                    } else if (hasYear) {
                        concat += year;
                    }
                    title = concat + ")";
                }
                // For remote items the URI is appended so the shared text carries the stream's
                // address.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    s = title + audioItem.uri;
                } else {
                    s = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a sound, after write-settings access. Without storage permission it
     * either shows a rationale dialog or asks directly, passing the pending code (1 to 3) as the
     * request code so onRequestPermissionsResult can tell which sound was meant; with permission
     * it maps the code to a RingtoneManager type and starts the work.
     */
    private void requestSetSound(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which carries DialogInterface.BUTTON_NEGATIVE (-2) for "no" and
                        // BUTTON_POSITIVE (-1) for "yes"; both buttons share this listener, and
                        // "no" or anything else drops the pending request.
                        switch (which) {
                            case -2:
                                Audio409679.this.pendingRequestCode = -1;
                                Audio409679.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio409679.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio409679.this.pendingRequestCode);
                                return;
                            default:
                                Audio409679.this.pendingRequestCode = -1;
                                Audio409679.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio409679.this.pendingRequestCode = -1;
                        Audio409679.this.pendingTrackIndex = -1;
                    }
                });
                // Returns without clearing the pending fields, because the dialog callbacks or the
                // permission result now own them.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            return;
        }
        // Codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2)
        // and 3 to TYPE_ALARM (4), which are the values getSoundTypeName accepts. Any other code
        // does nothing.
        switch (pendingRequestCode) {
            case 1:
                startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed as
     * the maximum age in milliseconds: callers pass 86400000 (24 hours) or 0. The result arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent =
                (new Intent("com.EvleVex.Audio409679.PlaylistManager" +
                        ".action.LOAD", null, this, Audio409679_PlaylistManager.class));
        // The same JSON file name is used for load, save and expand, so all three manager requests
        // act on one stored playlist.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409679_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info texts. When stream info is present the title becomes the item title, a
     * blank line, then the song title, and the stats are five lines: online state, current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are always emptied here,
     * so dialog 2 hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String statsText;
        // The comparison is by reference with what TrackInfo2.empty() returns, so that value is
        // treated as no information and leaves only the item title and description.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String ls = System.getProperty("line.separator");
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? audioItem.title + ls + ls + trackInfo.getSongTitle() : audioItem.title;
            statsText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + ls + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + ls + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + ls + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + ls + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            statsText = "";
        }
        trackInfoShoutcast = statsText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the metadata listeners with the fetched info. Clearing infoTask and
     * pendingInfoItem first keeps onSaveInstanceState from saving a finished fetch, and the UI
     * work is posted to the handler so it runs on the main thread: the progress dialog is removed
     * before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with themeColor as the "on" look; SEQUENTIAL and
     * anything else reset the shuffle icon and tint it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, persists it under
     * PLAYLIST_MODE (which getShuffleMode reads first), and optionally toasts. The service's list
     * is shuffled only when its order differs from the freshly shuffled one, so when both fields
     * hold the same instance it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !playlist2.hasSameOrder(playlist))) {
                playlist2.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat icon and tint: OFF uses the plain icon with accentColor, ONE_TRACK the repeat-one
     * icon with themeColor, ALL_TRACKS the plain icon with themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's list, updates the indicator, stores
     * it under REPEAT_MODE for getRepeatMode, and toasts only when a message is given; the options
     * menu passes null, so those choices are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog goes to onCancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Play is shown only when servicePlaying is true and the service is on this playlist; in every
     * case exactly one of play and pause is visible. The buttons are looked up lazily, because the
     * fields may still be null.
     */
    private void updatePlayPauseButtons(boolean servicePlaying) {
        boolean playing = servicePlaying && this.isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the real file on disk behind a cache record; CacheSyncTask uses it to catch records
     * whose file has been removed. Null or empty names and an unbound cache service yield false.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null URI or for the URI remembered in lastBadUrl.
     */
    private boolean isDifferentFromLastBad(final String url) {
        boolean different = true;
        if (url == null || url.equals(lastBadUrl)) {
            different = false;
        }
        return different;
    }

    /**
     * First step of setting a sound on devices that need write-settings access. "Yes" opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes through requestSetSound; "no" or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio409679.this.pendingRequestCode = -1;
                        Audio409679.this.pendingTrackIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.EvleVex"));
                        Audio409679.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio409679.this.pendingRequestCode = -1;
                        Audio409679.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio409679.this.pendingRequestCode = -1;
                Audio409679.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service without losing the track it is on. If the
     * service's list neither matches the activity's old list nor is the same as the new one, the
     * service is on other content and nothing changes. Otherwise the current index is carried
     * over, the service's state copied, and the new list installed.
     */
    private void inlineSetPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only when its item still equals the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. Example: stored index 3 but current
                    // item moved to 5 in the new list, so 5 is found and set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is -1 or out of range leaves the new list's own current index
                    // alone.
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
     * Reuses one Toast so quick successive messages replace each other instead of queueing up.
     */
    private void showToast(String text) {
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
     * A color of -1 means derive the main tint from the toolbar theme's primary color; any other
     * value is used directly. Transport buttons and time texts get themeColor, the shuffle and
     * repeat indicators get accentColor as their "off" look, and the indicator updaters switch to
     * themeColor for the "on" look.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute resolves to 0, themeColor keeps its previous value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(themeColor);
        }
    }

    /**
     * trackIndex is the track index and soundType the sound type (1, 2 or 4). The checks run in
     * this order: external storage mounted, playlist present, valid item, not a live stream, phone
     * radio for ringtones. Only then is the work handed to SetRingtoneService.
     */
    private void startSetSound(int trackIndex, int soundType) {
        // Each failed check shows a long toast naming the problem; the sound-type name in two of
        // them comes from getSoundTypeName, so soundType must be one of the three RingtoneManager
        // types.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams have no file that could become a ringtone, notification or
                    // alarm sound.
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel as extras;
                        // SetRingtoneService reports back through the RINGTONE_SET and ERROR
                        // broadcasts registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 (M) write-settings access is granted with the app, so the check only applies
     * from M upward.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Looks up the view lazily so calls made before or after onStop still find it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Treats a missing TelephonyManager as having a radio, so only a device that reports
     * PHONE_TYPE_NONE blocks ringtone setting.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType) {
        int nameId = 0;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
        }
        return getString(nameId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item does not exist yet, progressRunning records the wish and
     * onCreateOptionsMenu starts the spinner later; otherwise the item's action view is expanded
     * and the flag is cleared.
     */
    private void startRefreshSpinner() {
        progressRunning = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner and clears the deferred wish, so a menu rebuilt later does not restart
     * it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Brings the control bar in line with the service. With the service on this playlist it
     * enables seeking, sets max, position, times and title, starts the progress runnable if
     * playing and installs the seek listener; otherwise it resets everything to "no track", stops
     * blinking and redraws the list.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists,
                    // or the status is no_track, so an error message or stream text set by a
                    // broadcast is not overwritten; playTrack nulls titleView to force a rewrite.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();
                    String currentTimeText = "";
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentTimeText = TimeFormat.format(current);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    // current is reused for the duration; -1 again shows "0:00".
                    current = audioService.getDuration();
                    setTotalTimeText((current != -1) ? TimeFormat.format(current) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags (fromUser true) seek; programmatic progress updates pass fromUser
                // as false. The seek goes through only while the service is still on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar1) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar1) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is set in onCreate before any call path reaches here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts one track: moves the activity's index, checks through the adapter that the position
     * has an item, hands the playlist to the service with autoplay off, and sends a play intent
     * with TRACK_INDEX. If not bound yet it binds with the same intent and the connection
     * refreshes the UI; otherwise the UI refreshes now.
     */
    private void playTrack(final int currentTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(currentTrackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService
                    .setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.EvleVex.extra.TRACK_INDEX",
                    currentTrackIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes the next updatePlaybackUi write the new track's
            // title.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The skeleton
     * playlist with id, load mode, current modes and owner class is placed in the manager's shared
     * slot before the service starts, so the service finds it; the manager saves the result and
     * answers with PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.EvleVex.Audio409679.PlaylistManager" +
                        ".action.EXPAND", null, getApplicationContext(),
                        Audio409679_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio409679/playlist_43";
        playlistExpander.loadMode =
                Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio409679_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio409679_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio409679_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio409679_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio409679_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409679_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so later comparisons and
     * instance state still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, restores the
     * saved scroll position, then mirrors onServiceConnected's autoplay rules. When neither
     * autoplay flag is set it returns early and leaves pendingRefresh untouched.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new PlaylistAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_audio409679));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (cacheService != null) {
            syncTask = new CacheSyncTask();
            syncTask.owner = this;
            syncTask.execute();
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Same start rule as in onServiceConnected: only a stopped service, or one paused
                // on a different playlist, is made to play.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingRefresh = false;
        }
    }

    /**
     * Named preference file for shuffle and repeat modes; the list position and player state go to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode. Because the stored value defaults to OFF, the fallbacks to the
     * playlist, then the service, then OFF apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = loadSavedRepeatMode();
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListPosition, or to row 0 when none
     * was saved.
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
     * Saves the first fully visible row, using 0 when no row is completely visible (the layout
     * manager returns -1), along with the playlist's player state and current index in the same
     * commit.
     */
    private void saveListPosition() {
        int position;
        if (layoutManager != null) {
            position = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates: true only when both sides exist and the service's playlist is the
     * same as the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService
                .getPlaylist());
    }

    /**
     * The manager service receives the playlist through its static shared slot rather than the
     * intent, so setSharedPlaylist must come before startService; it reports back with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.EvleVex.Audio409679.PlaylistManager" +
                        ".action.SAVE", null, this, Audio409679_PlaylistManager.class);
        saveIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409679_playlist.json");
        Audio409679_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stopping the timer alone could leave the text hidden mid-blink, so the text is forced
     * visible afterwards.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. The ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio409679_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code used when opening the write-settings screen. If access is now
        // granted and a request is pending, processing continues with the storage-permission step;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons. Play, pause and stop become intents to the service. Prev
     * and next go to the service only while it is on this playlist; otherwise they just move the
     * activity's current index and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's list to the service first so it resumes this
                    // playlist, starting at its current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService((new Intent(audioService.getPauseAction(), null, this, audioService.getClass())));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String string;
                // The shuffle button toggles between two modes: SEQUENTIAL turns it on, anything
                // else turns it off.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    string = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    string = this.getString(R.string.audio_shuffle_is_off);
                }
                this.setShuffleMode(shuffleMode, string);
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Routes a long-press choice by group id, with the item id as the playlist position. Item id
     * -1 goes straight to the superclass. Groups 1 to 3 need write-settings access first, then
     * storage permission; groups 11 to 19 are cache and playback actions; unknown groups fall
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Info only records the item and shows the progress dialog; onPrepareDialog for dialog 3
        // starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem infoItem = playlist.getItem(itemId);
                if (infoItem != null) {
                    pendingInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String shareText = buildNowPlayingText(shareItem);
                            // Falls back to a listening_to text naming the app when the built text
                            // is empty.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download-then-play: a PendingIntent that plays this track is handed to the cache
            // service to fire when the download finishes. Live streams and non-cacheable items are
            // skipped.
            case 11:
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so two
                        // downloads started in a row do not reuse or overwrite each other's
                        // PendingIntent.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = cacheItem.title;
                        final Intent intent = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio409679_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.EvleVex.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio409679_PlaylistManager.createLoadIntent(this, "Audio409679_playlist.json");
                        // The load PendingIntent lets the audio service reload this playlist from
                        // its JSON file when it plays the downloaded track.
                        intent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(cacheItem.uri, false, true, service);
                            } else {
                                final Intent intent2 = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.EvleVex.extra.FROM_URI", cacheItem.uri);
                                intent2.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                intent2.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", service);
                                startService(intent2);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Re-download without autoplay, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    final AudioItem refreshItem = playlist.getItem(itemId);
                    if (refreshItem != null && refreshItem.isCacheable() && !refreshItem.source.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", refreshItem.uri);
                            downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(refreshItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this choice does nothing.
                if (playlist != null && cacheService != null) {
                    final AudioItem removeItem = playlist.getItem(itemId);
                    if (removeItem != null) {
                        cacheService.cancelDownload(removeItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist, so pressing them on another row cannot interrupt playback.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart rewinds the current track to 0 and clears its stored progress; for any other
            // row only the stored progress is reset, which needs the cache service. The list is
            // redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy through the bound service or, when unbound, with a
                // DELETE intent.
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.EvleVex.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(deleteItem.uri);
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
     * Inflates the controls, wires click listeners, sets up the list, restores saved state, reads
     * the autoplay extra and chooses the playlist source: an expandable list is loaded through the
     * manager, otherwise one is built from resources and shown at once. If the manager is already
     * loading, no new request is made.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio409679_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If the stub inflates to nothing the controls area is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }
        boolean wasInfo = false;
        if (saved != null) {
            wasInfo = saved.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = saved.getString("LastBad7Html");
            pendingInfoItem = saved.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the state was saved counts as a visible info
            // dialog for the load decision below.
            if (pendingInfoItem != null) {
                wasInfo = true;
            }
            trackInfoTitle = saved.getString("TrackInfoTitle");
            trackInfoAlbum = saved.getString("TrackInfoAlbum");
            trackInfoArtist = saved.getString("TrackInfoArtist");
            trackInfoYear = saved.getString("TrackInfoYear");
            trackInfoShoutcast = saved.getString("TrackInfoShoutcast");
            trackInfoDescription = saved.getString("TrackInfoDescription");
            trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);
            statusText = saved.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = saved.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = saved.getBoolean("NeedRefreshAction");
            playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        if (!Audio409679_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio409679_track_types, R.array.Audio409679_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24 hours normally and 0 when an info dialog was showing or
                // being fetched.
                loadPlaylistIfStale((!showingTrackInfo && !wasInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio409679/playlist_43";
                pe = pe.fromResources(this, R.array.Audio409679_track_files,
                        R.array.Audio409679_track_titles,
                        R.array.Audio409679_track_descriptions,
                        R.array.Audio409679_track_types);
                pe.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // During a load already in progress, the expandable flags are recomputed only on a
            // fresh start; after rotation they came from the saved state.
            if (saved == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio409679_track_types, R.array.Audio409679_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expansion still running, for example after rotation.
            if (Audio409679_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the tint from the toolbar theme; onToolbarSwatchReady
        // repeats this with the real text color later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is the
     * indeterminate progress shown while a fetch runs. Their contents are filled in
     * onPrepareDialog, not here, since created dialogs are reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait cancels the fetch and removes the dialog, so the
                        // next request builds it again.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown as an icon in the toolbar; without showShareAction the item is
        // removed.
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch here keeps its result from arriving after the activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar choices; anything not marked handled also goes to the superclass. The
     * shuffle choices apply their mode but still pass on, and the repeat choices count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first so the rebuilt list can scroll back to it in
            // refreshList.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text plus the URI of a remote item
            // when the service has a track; otherwise from the playlist's current item; and if
            // both are empty a listening_to text with the app name is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() != 0) {
                    shareText = text;
                } else {
                    shareText = this.getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving the scroll position here means every path away from the screen keeps it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the reused dialogs before each showing. Dialog 3 starts the metadata fetch; dialog 2
     * copies the stored texts into the info view.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case 3: {
                final AudioItem item = this.pendingInfoItem;
                // Without a pending item there is nothing to fetch, so a runnable is posted on the
                // handler instead of starting a task.
                if (item == null) {
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Audio409679$19(this));
                    }
                    break;
                }
                // Live streams use RemoteInfoTask unless the URI equals lastBadUrl, in which case
                // showTrackInfo is called directly with TrackInfo2.empty().
                if (item.source.isLiveStream()) {
                    if (this.isDifferentFromLastBad(item.uri)) {
                        this.pendingInfoItem = item;
                        final RemoteInfoTask.ResultListener listener = new Audio409679$16(this, item);
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                    break;
                }
                this.pendingInfoItem = item;
                final TrackInfoListener listener = new Audio409679$17(this, item);
                // Assets are read through a file descriptor from the APK assets. The path is the
                // playlist folder plus "/" plus the URI when a folder is set: folder "music" and
                // URI "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio409679$19(this));
                        }
                    }
                } else {
                    // Any other item goes through StreamInfoTask with its URI.
                    final StreamInfoTask streamTask = new StreamInfoTask(listener);
                    this.infoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
                break;
            }
            case 2:
                // Skipped when the dialog is not meant to be showing.
                if (!this.showingTrackInfo) {
                    break;
                }
                if (this.trackInfoView != null) {
                    final TextView textView = this.trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null
                                && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    final View viewById = this.trackInfoView
                            .findViewById(R.id.artist_heading);
                    final View viewById2 = this.trackInfoView
                            .findViewById(R.id.artist_line);
                    final TextView textView2 = this.trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream stats, description) shows its
                    // heading, divider and text only when its text is non-empty, and hides all
                    // three otherwise.
                    if (this.trackInfoArtist != null
                            && this.trackInfoArtist.length() > 0) {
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
                    } else {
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
                    final View viewById3 = this.trackInfoView
                            .findViewById(R.id.album_heading);
                    final View viewById4 = this.trackInfoView
                            .findViewById(R.id.album_line);
                    final TextView textView3 = this.trackInfoView
                            .findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null
                            && this.trackInfoAlbum.length() > 0) {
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
                    } else {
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
                    final View viewById5 = this.trackInfoView
                            .findViewById(R.id.year_heading);
                    final View viewById6 = this.trackInfoView
                            .findViewById(R.id.year_line);
                    final TextView textView4 = this.trackInfoView
                            .findViewById(R.id.year_text);
                    if (this.trackInfoYear != null
                            && this.trackInfoYear.length() > 0) {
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
                    } else {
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
                    final View viewById7 = this.trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    final View viewById8 = this.trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    final TextView textView5 = this.trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null
                            && this.trackInfoShoutcast.length() > 0) {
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
                    } else {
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
                    final View viewById9 = this.trackInfoView
                            .findViewById(R.id.description_heading);
                    final View viewById10 = this.trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView textView6 = this.trackInfoView
                            .findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null
                            && this.trackInfoDescription.length() > 0) {
                        if (viewById9 != null) {
                            viewById9.setVisibility(View.VISIBLE);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.VISIBLE);
                        }
                        if (textView6 != null) {
                            textView6.setText(this.trackInfoDescription);
                            textView6.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = this.trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; scrolling earlier would have no content height to
                                // scroll through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                Audio409679.this.trackInfoScrollY);
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        if (viewById9 != null) {
                            viewById9.setVisibility(View.GONE);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.GONE);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the radio
     * groups show the saved choice each time the menu opens.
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
                // Defaults to "off" and switches only for ONE_TRACK and ALL_TRACKS.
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

    /**
     * Finishes the storage-permission step. Codes 1 to 3 start the matching sound type only when
     * the first result is granted; denial does nothing. Pending fields are cleared afterwards for
     * every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, the manager's stored status decides what happens on return: EXPANDED
     * re-expands from resources, SAVED reloads the file with a 24-hour maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus pls = Audio409679_PlaylistManager.readStatus(this);
            if (pls == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pls == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info and status fields that onCreate reads back. The scroll offset is read
     * from the live view only while the dialog is showing; otherwise the key is left out and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pendingInfoItem != null) {
            out.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        out.putString("LastBad7Html", lastBadUrl);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View viewById = trackInfoView
                    .findViewById(R.id.scrollview);
            if (viewById != null) {
                trackInfoScrollY = viewById.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressRunning);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service (once, guarded by bindRequested) and the cache service, registers
     * the three local receivers, and draws the controls; until the connection arrives
     * updatePlaybackUi shows the "no track" state.
     */
    @Override
    public void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers each receiver exactly once.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.EvleVex.Audio409679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvleVex.Audio409679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvleVex.Audio409679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvleVex.Audio409679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvleVex.Audio409679.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. The playlist is saved first, unless the manager is already saving, then sync
     * is cancelled, both services unbound, receivers unregistered, view references dropped and the
     * spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio409679_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the control bar's background alone; the controls are still re-tinted
     * with the text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvleVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the shared playlist with the
     * saved modes, keep the service's track through inlineSetPlaylist, redraw and update
     * indicators; NOT_LOADED triggers an expansion; ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.EvleVex.Audio409679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, since it asks whether the service has no
                // list or holds the old one; only then is the service moved onto the new list.
                final boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio409679.this.playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio409679_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audio409679.this.playlist = playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again; the expanded path skips this because the
                    // expand request already asks the manager to save.
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(Audio409679.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                if ("com.EvleVex.Audio409679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                    return;
                }
                if ("com.EvleVex.Audio409679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    final boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio409679.this.playlist));
                    final Playlist.RepeatMode repeatMode2 = getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                    final Playlist playlist2 = Audio409679_PlaylistManager.getSharedPlaylist();
                    if (playlist2 != null) {
                        Audio409679.this.playlist = playlist2;
                        playlist2.repeatMode = repeatMode2;
                        playlist2.shuffleMode = shuffleMode2;
                        inlineSetPlaylist(playlist2);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (serviceTakesPlaylist) {
                            audioService.setPlaylist(Audio409679.this.playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    stopRefreshSpinner();
                    return;
                }
                if (!"com.EvleVex.Audio409679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.EvleVex.Audio409679.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                        switch (status) {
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies audio-service broadcasts to the controls, ignoring all of them while the service is
     * on a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and resets the position; Stopped resets and blanks
                // the title unless it already says no_track; Playing runs a full refresh, which
                // also restarts the progress runnable; Paused starts blinking. The list is redrawn
                // afterwards so row states follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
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
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(TimeFormat.format(intExtra));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped and the title shows something other than no_track is blanked instead,
                // matching the Stopped handling.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action) && "com.EvleVex.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setTrackTitle(stringExtra);
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with playback,
     * returning whether any record changed; onPostExecute then redraws the list. It reads the
     * owner's fields directly, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio409679 owner;

        @Override
        protected final Object doInBackground(final Object[] array) {
            Playlist playlist = owner.playlist;
            final AudioService audioService = owner.audioService;
            boolean changed = false;
            if (playlist != null && owner.cacheService != null) {
                final boolean cachingEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // and every check below that uses isCurrent also requires playingThis.
                    final AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (owner.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or with caching
                                // off, is unmarked. A record in state DOWNLOADED but not flagged
                                // is flagged when its file exists and reset to NONE otherwise.
                                // Example: file deleted by the user, so setItemDownloaded(uri,
                                // false) and changed is true.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream items start
                                // downloading. A record still marked PLAYING or STREAMING that is
                                // not the service's current item is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state continue
                            // skips the write and leaves changed alone.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled, using the same
                    // file checks as above.
                    final int count = playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
