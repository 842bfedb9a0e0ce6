/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView and
 * drives a bound AudioService with play, pause, stop, previous and next intents. Loading,
 * expanding and saving go through a separate playlist-manager service, whose results come back as
 * local broadcasts. Playback state, position and now-playing text from the audio service arrive
 * the same way. onStart binds the audio and cache services and registers the receivers, and onStop
 * reverses each step and drops some cached views that later helpers look up again. Context-menu
 * items show track info, set system sounds after permission checks, share text and manage cached
 * downloads.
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

public class Audio589023 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * The last toolbar swatch colour other than -1, used in onToolbarSwatchReady as the background
     * of the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the service's now-playing text may overwrite it. It is saved under STATUS_TEXT_KEY so a
     * recreated screen shows the same title at once.
     */
    private String trackTitle;
    /**
     * Set from the binder in onServiceConnected. onStop unbinds without clearing it and only
     * onDestroy sets it to null, so a non-null value does not by itself mean the connection is
     * live; serviceBound tracks that.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and set to null in onStop; the null check in onStart
     * keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's onServiceConnected until onServiceDisconnected or onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * The bound cache service. CacheSyncTask reads it from a background thread. When it is null,
     * the context-menu download and delete items fall back to intents, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The last cache sync started, either by the cache connection or by refreshList. onStop
     * cancels it and drops the reference so its result is not applied after the screen stops.
     */
    private CacheSyncTask pendingCacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved with the instance state and applied
     * again by a posted scrollTo once the description has been set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. fillTrackInfo writes them and the instance state keeps
     * them across recreation. onPrepareDialog hides each section whose text is null or empty, and
     * fillTrackInfo sets artist, album and year to empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set when the info menu item is chosen and
     * saved as a parcelable, so a recreated screen restarts the lookup. showTrackInfo, a failed
     * asset open, cancelling the progress dialog and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * A live-stream URL for which no remote lookup is started: when a stream item's uri equals it,
     * onPrepareDialog shows empty info at once. It is saved and restored with the instance state,
     * and volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadUrl;
    /**
     * Whether the playlist is built from expandable resource entries and so goes through the
     * playlist manager. It enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready, if
     * nothing else is playing. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while the menu shows it; it is null until
     * onCreateOptionsMenu runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the menu existed, so onCreateOptionsMenu can
     * start the animation. It is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel set it to
     * false. It is saved, so onPrepareDialog refills a dialog the system shows again after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen lists. It can be a separate object from the service's playlist;
     * isPlayingThisPlaylist compares the two with isSameAs, and onServiceConnected swaps in the
     * service's object when they match.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Views that the setters below look up lazily and cache. onStop clears seekBar, and playTrack
     * and onStop clear trackTitleView, so both are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * 0xFFFFFFFF is -1 as an int, so the check in onCreate always replaces this value with
     * AppConfig.getAppNameId on a fresh instance.
     */
    int appNameId = 0xFFFFFFFF;
    /**
     * Sound category (1 ringtone, 2 notification, 3 alarm) and playlist index of a set-sound
     * request that is waiting on a permission, or -1 for none. The two are set and reset together,
     * so the permission callbacks can finish the request later.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast that showToast reuses.
     */
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceBound is true while the audio-service connection is up. bindRequested stays set from
     * the moment a bind is issued until onStop unbinds, so onStart does not bind a second time
     * while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu and options-menu entries appear and are acted on; each
     * starts true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean titleVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that constructs the activity, the main
     * thread, so runnables posted here can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Playlist index to start automatically, taken from the launching intent's AutoPlayTrack
     * extra, or -1. It is used once, by whichever of onServiceConnected and refreshList first sees
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. It differs from the sound categories 1 to
     * 3, which requestSetSound uses as permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Keys of the instance-state bundle, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Extras read from the launching intent.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * Keys in the activity's own preferences (getPreferences), written by saveListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Keys in the shared "com.EvleVex.AudioActivity" preferences. Their values are enum constant
     * names, parsed back with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Connection to the audio service. On connect it syncs the playlist between the screen and the
     * service, starts any pending auto-play and refreshes the controls and mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused service on this playlist starts the blinking time display.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist that is the same as this
                // screen's, the screen adopts the service's object so both share one current index
                // and player state. A different non-empty service playlist is left alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets this one, at the
                    // start and without auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track may start only if the service is stopped, or paused on a different
                // playlist. Example: a service paused on this same playlist gives false, so the
                // requested track is dropped and the paused track stays.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack takes precedence over pendingRefresh, and both are cleared either
                // way, so a request runs at most once.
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
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file, calls
     * mergeAndDelete with this screen's own cache file name and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio589023_cache.dat");
            // Covers the order that refreshList does not: the cache connects after the playlist
            // was set. If no playlist is set yet, the task returns false at once.
            pendingCacheTask = new CacheSyncTask();
            pendingCacheTask.activity = Audio589023.this;
            pendingCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheSession comes from the cache service and is dropped together with the
            // connection.
            cacheSession = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is cached only after setCurrentTimeText has run; until then a tick
            // does nothing and titleVisible does not flip.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time to the service's position. It posts itself again
     * every 1000 ms while the service reports playing, and once playback stops the next tick does
     * not repost, so the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is given -1 and the time shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, with artist, album and year in brackets joined
     * by commas, then the uri for remote items. Without a title the uri alone is used. Example:
     * title Song, artist Ann, no album, year 1999 gives "Song (Ann, 1999)". The result is
     * formatted into listening_to, so a null item still yields that string around an empty value.
     */
    private String nowPlayingText(AudioItem item) {
        StringBuilder nowPlayingTextBuilder = new StringBuilder();
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingTextBuilder.append(item.title);
                    nowPlayingTextBuilder.append(" (");
                    if (hasArtist) {
                        nowPlayingTextBuilder.append(artist);
                        if (hasAlbum) {
                            nowPlayingTextBuilder.append(", ");
                            nowPlayingTextBuilder.append(album);
                        }
                        if (hasYear) {
                            nowPlayingTextBuilder.append(", ");
                            nowPlayingTextBuilder.append(year);
                        }
                    } else if (hasAlbum) {
                        nowPlayingTextBuilder.append(album);
                        if (hasYear) {
                            nowPlayingTextBuilder.append(", ");
                            nowPlayingTextBuilder.append(year);
                        }
                    } else if (hasYear) {
                        nowPlayingTextBuilder.append(year);
                    }
                    nowPlayingTextBuilder.append(")");
                } else {
                    nowPlayingTextBuilder.append(item.title);
                }
                // Remote items add their address after a space.
                if (item.isRemote()) {
                    if (nowPlayingTextBuilder.length() > 0) {
                        nowPlayingTextBuilder.append(" ");
                    }
                    nowPlayingTextBuilder.append(item.uri);
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingTextBuilder.append(item.uri);
            }
        }
        final String nowPlayingText = nowPlayingTextBuilder.toString();
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request. If storage write permission is held, it performs the request at once;
     * otherwise it asks for the permission with the category as request code. The rationale
     * dialog's positive button reads pendingRequestCode again, and its negative button and cancel
     * clear the pending request.
     */
    private void requestSetSound(final int eventCategory, final int position) {
        pendingRequestCode = eventCategory;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio589023.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The request code is the event category; the result is handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        eventCategory);
            }
        } else {
            // Categories 1 to 3 match the context-menu group ids. Any other value does nothing but
            // still clears the pending request.
            switch (eventCategory) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Passes maxAgeMilliseconds and the file name to the playlist manager. The result arrives as
     * PLAYLIST_LOADED, which installs the playlist, or as PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Load the playlist in the background
        final Intent loadIntent = new Intent("com.EvleVex.Audio589023.PlaylistManager.action.LOAD", null,
                Audio589023.this, Audio589023_PlaylistManager.class);
        loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio589023_playlist.json");
        loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the dialog texts. Info counts as present when it is non-null and not the same object
     * as TrackInfo2.empty(). With info, a non-empty song title goes under the item title after two
     * line separators, and the status, listeners, peak, maximum and bitrate lines make up the
     * stream section. Without info only the item title and description remain.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String delimiter = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + delimiter + delimiter + info.getSongTitle() : item.title;
            // Any non-zero status is reported as online.
            shoutcastText = getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + delimiter
                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners)
                    + delimiter
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + delimiter
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + delimiter
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. Clearing pendingItem and pendingInfoTask first keeps a later
     * recreation from restarting the lookup. The dialog work is posted to the handler, so it runs
     * on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next info
                    // request creates and prepares it again.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    // A new info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in iconColor. SHUFFLE keeps whatever drawable the
     * button has and tints it with accentColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, updates the icon,
     * stores the mode name and shows the message if it is not empty. SHUFFLE reorders the screen
     * playlist. The service's playlist is reordered only when there is no screen playlist or
     * hasSameOrder reports a different order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
            final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listeningPlaylist = (audioService != null ? audioService
                .getPlaylist() : null);
        if (listeningPlaylist != null) {
            listeningPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !listeningPlaylist.hasSameOrder(playlist) : true)) {
                listeningPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, and the shared setColorFilter below tints both with accentColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, this gives the service the mode through its own setRepeatMode. The
     * screen's playlist, the icon and the stored preference are updated after it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
            final String toastMessage) {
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
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates the play/pause button states.
     *
     * @see #updateControls()
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only while the service plays this screen's playlist; playback of
        // another playlist still shows the play button.
        boolean canPlay = isPlaying && isPlayingThisPlaylist();

        // Update the visibility of the play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is bound and the path it maps the cached name to exists on disk.
     * CacheSyncTask calls it on a background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for a null url, so an item without one never starts a remote lookup.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the request and asks the user to open the system screen that lets this package modify
     * system settings. A positive answer starts that screen for REQUEST_CODE_WRITE_SETTINGS, and
     * onActivityResult resumes the stored request if the permission is now granted. Declining or
     * cancelling clears the request.
     */
    private void requestWriteSettings(final int eventCategory, final int position) {
        pendingRequestCode = eventCategory;
        pendingItemIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EvleVex"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when there is a service and a new playlist. The callers have already assigned
        // the new list to playlist before this runs, so the matches check below compares the
        // service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // When matches is false, a service playlist that is not the same as the new one is
                // left untouched and nothing is handed over. A playlist that is the same has its
                // current track carried over to the new list.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept only if it still points to the service's
                    // current item. Otherwise the item is searched for in the new list, first as
                    // the same item and then by uri. Example: the current track moved from index 2
                    // to 5 in the refreshed list, so indexOf returns 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the list is
                // handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the new list then simply becomes the
            // service's.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one instead of queuing
     * another toast.
     */
    private void showToast(final String message) {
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
     * -1 means no swatch colour, so the accent comes from the toolbar theme's primary colour when
     * that theme attribute resolves; otherwise accentColor keeps its previous value. iconColor
     * starts as the accent and becomes the theme's secondary colour derived from it when the theme
     * resolves. Play, pause, previous, next, the title and the time texts get the accent, and the
     * shuffle and repeat icons get iconColor.
     */
    private void applyTheme(final int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = swatchColor;
        }
        iconColor = accentColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // These local variables shadow the cached view fields, which stay as they were.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Requests that a sound be set as the default system ringtone, notification or alarm sound.
     *
     * @param itemIndex The long-pressed playlist index.
     * @param soundType One of the RingtoneManager.TYPE_xxxx types to denote ringtone, notification
     *                  or alarm sound.
     */
    private void setAsSound(final int itemIndex, final int soundType) {
        // Each failed check ends in a long toast naming the problem instead of starting the
        // service: no mounted external storage, no playlist, an invalid index, a live stream, or a
        // ringtone request on a device without telephony.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem clickedItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex)
                        : null);
                if (clickedItem != null) {
                    if (!clickedItem.source.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs it.
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService does the work, and its success or error broadcast
                            // reaches SetRingtoneReceiver.
                            final Intent intent = new Intent(Audio589023.this, SetRingtoneService.class);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", clickedItem);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio589023.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio589023.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getNameOfSoundType(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio589023.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio589023.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio589023.this,
                    getString(R.string.unable_to_set_no_external_storage, getNameOfSoundType(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes the position current on the screen's playlist. If the adapter has an item there and
     * the service exists, it hands the playlist to the service and sends a play intent with the
     * index. If the connection is not up, the same intent is used to bind, and onServiceConnected
     * refreshes the controls later.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Lower-cases the literal, which gives "audio_event".
     */
    private static String getNameForAnalytics() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. Every call in this class passes ringtone, notification or alarm.
     */
    private String getNameOfSoundType(final int soundType) {
        final int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    /**
     * Stores the text even when no title view is found, so it can still be saved with the instance
     * state.
     */
    private void setTrackTitle(final String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with this screen's id, modes and owner class and hands it to the playlist
     * manager through setLoadedPlaylist. It then asks the manager to expand it from the four
     * resource arrays and save the result to the playlist file. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.EvleVex.Audio589023.PlaylistManager.action.EXPAND", null,
                Audio589023.this.getApplicationContext(), Audio589023_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio589023/playlist_42";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio589023_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589023_track_files);
        expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589023_track_titles);
        expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589023_track_descriptions);
        expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589023_track_types);
        expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio589023_playlist.json");
        expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Does nothing before onCreate has set recyclerView. The adapter is created once and given
     * each new playlist afterwards, then the saved scroll position is restored. Pending auto-play
     * follows the same rule as onServiceConnected: it plays only if the service is stopped or
     * paused on another list, and the request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio589023.this, Audio589023.this, Audio589023.this,
                    playlist, R.layout.audio_list_row_audio589023);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (cacheService != null) {
            pendingCacheTask = new CacheSyncTask();
            pendingCacheTask.activity = this;
            pendingCacheTask.execute();
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * One preferences file holds both mode keys, and MODE_PRIVATE keeps it to this app.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode falls back to OFF whenever getPrefs returns a file, so the playlist and
     * service fallbacks here are used only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * As with getRepeatMode, the stored value or SEQUENTIAL is used whenever the preferences file
     * is available.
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

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved. These
     * preferences belong to this activity alone and are separate from getPrefs.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int pos = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player-state name and current index. It runs on every pause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_KEY, pos);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then sets it and the time text to zero.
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

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API level M this permission is granted at install time, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Treats a missing TelephonyManager as having phone service; only a reported PHONE_TYPE_NONE
     * counts as having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the blink timer, so currentTimeView switches visibility on each tick; it is used when
     * playback is paused.
     */
    private void stopStatusBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any recorded request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. When this list is not
     * playing, the controls reset to zero, the title shows the placeholder and the time display
     * stops blinking.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title is set, or the title is the no_track text.
                    if (trackTitleView == null || trackTitle == null
                            || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater takes over and refreshes the position every
                    // second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging seeks only when this screen's playlist is the one playing, but with a
                // service present the time text follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                            final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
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
                showStatusBlink();
                // The list is redrawn after the controls are reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through the static setLoadedPlaylist, then sends a SAVE
     * intent naming the file. The PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.EvleVex.Audio589023.PlaylistManager.action.SAVE", null, this,
                Audio589023_PlaylistManager.class);
        saveIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio589023_playlist.json");
        Audio589023_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Nothing happens until currentTimeView has been cached by setCurrentTimeText.
     */
    private void showStatusBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getNameForAnalytics();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action, and its item id carries the playlist position, which
     * onContextItemSelected reads back with getGroupId and getItemId. Groups 1 to 3 are the sound
     * categories requestSetSound expects, 4 is share and 6 is track info. Track info is added only
     * when the item exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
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
        return getString(R.string.Audio589023_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When the write-settings screen returns with the permission granted, the stored set-sound
     * request resumes, which may still ask for storage permission; otherwise the request is
     * dropped. Other request codes go straight to super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                boolean result = canWriteSettings();
                if (result) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestSetSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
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

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play gives the screen's playlist to the service and starts its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio589023.this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getNameForAnalytics();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getPauseAction(), null, Audio589023.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, Audio589023.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they move the screen playlist's current item and redraw the list, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null,
                            Audio589023.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio589023.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio589023.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio589023.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast each time.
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

    /**
     * An item id of -1 goes to super. Group 6 stores the item and shows the progress dialog, and
     * that dialog's onPrepareDialog starts the lookup. Groups 1 to 3 first need the write-settings
     * permission and then storage permission through requestSetSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int menuGroupId = item.getGroupId();
        if (menuGroupId == 6) {
            // Track information
            if (playlist != null) {
                AudioItem clickedItem = playlist.getItem(position);
                if (clickedItem != null) {
                    pendingItem = clickedItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        switch (menuGroupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            String text = nowPlayingText(clickedItem);
                            // Falls back to the app name when the formatted text is empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameId))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Both PendingIntents use FLAG_IMMUTABLE alone and their own fresh code from IdGenerator.next().
            // PendingIntent matching ignores extras, so if a code were reused, the system could
            // hand back an earlier PendingIntent that still carries the old track index, playlist
            // id and title.
            case 11:
                // Download the file and start playing it when downloaded
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        // The play intent records the position, playlist id, manager action
                        // prefix, the title when there is one, and a PendingIntent that loads this
                        // playlist file.
                        Playlist currentPlaylist = playlist;
                        String title = clickedItem.title;
                        Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589023_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EvleVex.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio589023_PlaylistManager.createLoadIntent(this,
                                "Audio589023_playlist.json");
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download together with the play
                            // PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY set starts
                            // the cache service with the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(clickedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", clickedItem.uri);
                                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getNameForAnalytics();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads a cacheable item that is not a live stream, without playing it, through
            // the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvleVex.extra.FROM_URI", clickedItem.uri);
                            intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(clickedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null) {
                        cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            // Both groups play the item at the position.
            case 14:
            case 15:
                playTrack(position);
                getNameForAnalytics();
                getActivityTitleForAnalytics();
                break;
            // Pause here and stop in the next group act only when the position is the current
            // track of the playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restarts an item. If it is the service's current track, playback seeks to 0, and its
            // saved cache progress is reset when the cache is bound. The list is redrawn only when
            // one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reload = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        reload = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        reload = true;
                    }
                    if (reload) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvleVex.extra.FROM_URI", clickedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(clickedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589023_activity_title);

        // The control layout is inflated from the ViewStub before the buttons below are looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up the controls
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        boolean isLoading;

        // On restore, isLoading starts as the dialog flag and also becomes true when a lookup was
        // pending. The playlist load below then uses a maximum age of 0 while either is true.
        if (savedInstanceState != null) {
            isLoading = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = isLoading;

            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                isLoading = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            trackTitle = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            isLoading = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, so nothing is auto-played.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        pendingRefresh = false;
        // If the manager is already loading or expanding, no new request is sent. Otherwise an
        // expandable playlist is loaded through the manager, with a maximum age of 86400000 ms
        // (one day) normally and 0 when the info dialog or a lookup is being restored. A fixed
        // playlist is built directly here and listed at once.
        if (!Audio589023_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589023_track_types,
                    R.array.Audio589023_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !isLoading ? 86400000L : 0L));
            } else {
                // Build the playlist directly from the bundled resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio589023/playlist_42";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio589023_track_files,
                        R.array.Audio589023_track_titles, R.array.Audio589023_track_descriptions,
                        R.array.Audio589023_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are worked out from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589023_track_types,
                        R.array.Audio589023_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio589023_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours start from the toolbar theme; onToolbarSwatchReady applies the swatch later.
        applyTheme(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates a new info view each time the dialog is created, and its OK and
     * cancel clear showingTrackInfo so it is not shown again after recreation. DIALOG_PROGRESS is
     * an indeterminate spinner whose cancel stops the running lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int dialog) {
        switch (dialog) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final Dialog trackInfoDialog =
                        new android.support.v7.app.AlertDialog.Builder(Audio589023.this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                return trackInfoDialog;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface arg0) {
                        // Nothing is cleared when no lookup is running.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialog);
        }
    }

    /**
     * When sharing is enabled, the share item is forced into the action bar with its icon;
     * otherwise it is removed. The refresh item is kept only with needRefreshAction, and a refresh
     * animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Hide the option to refresh the playlist
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before the list is rebuilt from the expanded playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getNameForAnalytics();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices need a playlist; without one the item falls through to super.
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
            // The share text is the service's now-playing text formatted with listening_to, plus
            // the uri of a remote current item. Failing that, it is the selected playlist track
            // through nowPlayingText, and failing that, the app name.
            case R.id.share:
                String shoutcastText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String extraTextTitle = audioService.getNowPlayingText();
                    if (extraTextTitle != null && extraTextTitle.length() > 0
                            && !extraTextTitle.equals(getString(R.string.no_track))) {
                        shoutcastText = getString(R.string.listening_to, extraTextTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shoutcastText.length() > 0) {
                            shoutcastText = shoutcastText + " ";
                        }
                        shoutcastText = shoutcastText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Nothing is playing, but a track may still be selected in the playlist
                    shoutcastText = nowPlayingText(playlist.getCurrentItem());
                }

                String nowPlayingText;
                if (shoutcastText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                } else {
                    nowPlayingText = shoutcastText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle choices report not handled, so super also receives them after the mode
            // is set.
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
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio589023.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll and the current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it writes the title, or
     * track_has_no_title when that is empty, and shows or hides each heading, divider and text for
     * artist, album, year, stream info and description by whether the text is empty. For the
     * progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the new description has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use RemoteInfoTask unless their uri equals lastBadUrl; in that case
                // empty info is shown straight away.
                if (item.source.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask.ResultListener streamCallback = new Audio589023$16(this, item);
                        RemoteInfoTask streamTask = new RemoteInfoTask(streamCallback);
                        pendingInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // This URL is known to be bad, so show what is already known
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener callback = new Audio589023$17(this, item);
                // Assets are read through an AssetFileDescriptor opened from the playlist folder
                // and the item uri; other items go to StreamInfoTask with their uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder sounds and uri a.mp3 give sounds/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned and a runnable
                        // carrying the item is posted to the handler.
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio589023$18(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                pendingInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a runnable is posted to the handler instead.
            if (handler != null) {
                handler.post(new Audio589023$19(this));
            }
        }
    }

    /**
     * Before the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound categories that requestSetSound used. A denial or an empty result
     * leaves the sound unset. The pending request is cleared in every case, including codes passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back to the screen re-syncs an expandable playlist: after an EXPANDED status it
     * expands again, and after SAVED it reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio589023_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll position is read from the live view only while the dialog is showing;
     * otherwise the bundle gets no scroll entry and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingItem != null) {
            saveState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        saveState.putString(LAST_BAD_7_HTML_KEY, lastBadUrl);

        saveState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        saveState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        saveState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        saveState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        saveState.putString(TRACK_INFO_YEAR, trackInfoYear);
        saveState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        saveState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        saveState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        saveState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        saveState.putString(STATUS_TEXT_KEY, trackTitle);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, and binds the cache service
     * unless it is bound. It then registers each of the three local receivers once and refreshes
     * the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.EvleVex.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.EvleVex.Audio589023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvleVex.Audio589023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvleVex.Audio589023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvleVex.Audio589023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvleVex.Audio589023.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It unbinds both services, unregisters the receivers and drops the title view
     * and seek bar so they are looked up again on return. The refresh animation stops as well.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio589023_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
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
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; applyTheme always runs with the
     * dark swatch colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchColorDark) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatchColorDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Neither the success nor the error broadcast triggers any UI change
            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.EvleVex.Audio589023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the one this screen showed until now. In that case the service
                // is moved to the new object.
                boolean reload = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the swap, so the stored preferences decide them rather
                // than whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio589023_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded list is written back at once. The EXPANDED branch does not do this,
                    // since expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (reload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // The same paused check as in onServiceConnected; it starts the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                    }
                }
            } else if ("com.EvleVex.Audio589023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.EvleVex.Audio589023.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean reload = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio589023_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (reload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the animation even when no playlist was handed back.
                stopRefreshAnimation();
            } else if (!"com.EvleVex.Audio589023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EvleVex.Audio589023.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio-service broadcasts to the controls and ignores all of them while the service
     * is playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                final String newState =
                        intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop the blink. Stopped resets
                // the bar and blanks a real title. Paused shows the play button and starts the
                // blink. The list is redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showStatusBlink();
                        // Only a real title is blanked; the no_track text stays.
                        if (trackTitle != null
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped and a real title is
                // on screen, incoming text blanks the title instead.
                String nowPlayingText =
                        intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && trackTitle != null
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EvleVex.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title; TRACK_CHANGED gets no
                // handling.
                final String errorMessage =
                        intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, cache service
         * and audio service from a worker thread.
         */
        Audio589023 activity;

        /**
         * Returns true if any cache entry changed. With a service, it matches download flags to
         * the files on disk, starts queued downloads when auto-download is on, resets stale
         * playing or streaming marks and marks the service's current track. Without a service it
         * only matches the download flags. The loop checks isCancelled before each item.
         */
        @Override
        protected final Boolean doInBackground(Void... noParams) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the comparison uses
                    // AudioItem.empty(), and isSamePlaylist being false keeps isCurrentTrack from
                    // mattering below.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String audioUrl = playlistItem.uri;
                        boolean isCurrentTrack = AudioItem.areSame(playlistItem, currentItem);
                        if (activity.cacheService.containsItem(audioUrl)) {
                            CacheItem cachedItem = activity.cacheService.getCacheItem(audioUrl);
                            // A downloaded flag is cleared when caching is off or the file is
                            // gone. A DOWNLOADED state without the flag gets the flag if the file
                            // exists and becomes NONE otherwise. Example: caching disabled with
                            // the flag set clears the flag and sets changed to true.
                            if (cachedItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cachedItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(audioUrl, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(audioUrl, true);
                                } else {
                                    activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cachedItem.state;
                            // Queued items are downloaded only with auto-download on, and only
                            // when they are cacheable and not a live stream.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                                    activity.cacheService.download(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrentTrack)) {
                                // A playing or streaming mark on anything other than the service's
                                // current track of this playlist is reset to STOPPED.
                                activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while playing and
                        // PAUSED when paused; in any other state it is left as it is.
                        if (isSamePlaylist && isCurrentTrack) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(audioUrl, newState);
                            changed = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String audioUrl = playlistItem.uri;
                        if (activity.cacheService.containsItem(audioUrl)) {
                            CacheItem cachedItem = activity.cacheService.getCacheItem(audioUrl);
                            if (cachedItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(audioUrl, false);
                            } else {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(audioUrl, true);
                                } else {
                                    activity.cacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when entries changed, the task was not
         * cancelled and the list exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
