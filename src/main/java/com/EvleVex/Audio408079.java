/*
 * Shows a playlist of audio tracks in a RecyclerView above a play, pause, seek and mode control
 * bar, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * the Audio408079_PlaylistManager service, which loads, expands and saves a JSON file and answers
 * with local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so the service fields can be null at
 * almost any time and most methods test them first. Shuffle and repeat modes live in
 * SharedPreferences and are copied to both the activity's playlist and the service's playlist. The
 * ringtone, notification and alarm actions pass through a write-settings check and then a
 * storage-permission check, with pendingType and pendingTrackIndex carrying the request across
 * dialogs and callbacks.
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
 * The activity listens to its own control buttons and also serves as the adapter's item-click and
 * context-menu listener; refreshList passes this same object three times when it creates the
 * PlaylistAdapter.
 */
public class Audio408079 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The value -1 means the app name resource is not resolved yet; onCreate fills it once from
     * AppConfig, and the share actions use it for their fallback text.
     */
    int appNameId = -1;

    /**
     * Holds the pending sound action (1 ringtone, 2 notification, 3 alarm) while permission
     * dialogs or the system settings screen are open; -1 means no action is pending.
     */
    private int pendingType = -1;
    /**
     * Track index that goes with pendingType; both are set together and reset to -1 together after
     * the action runs, is refused, or the dialog is cancelled.
     */
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast is reused by showToast, so quick repeated mode toggles replace the shown text
     * instead of queueing a new toast for every tap.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for active controls; applyToolbarColors replaces it when the theme supplies a toolbar
     * theme or when onToolbarSwatchReady passes a swatch color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColors starts it equal to
     * primaryColor and then derives it from the themed context when it can.
     */
    private int secondaryColor = -536870913;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * refer to a service that has been unbound after onStop.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and cleared in onStop; onStart checks it so a second bind is
     * not sent while the first connection is still on its way.
     */
    private boolean bindRequested = false;
    /**
     * Tracks the cache service binding so onStart binds only once and onStop unbinds only when a
     * binding exists.
     */
    private boolean cacheServiceBound;
    /**
     * Used directly for download, delete, cancel and bookmark actions; when it is null the
     * download and delete actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected will act on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareIconEnabled = true;

    /**
     * Flipped on each blinker tick so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Background color of the music control bar, taken from the toolbar swatch when one is
     * delivered.
     */
    private int toolbarColor;
    /**
     * True when the track resource arrays must be expanded by the playlist manager instead of
     * built directly; it is kept across recreation and controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The cache sync pass in progress; onStop cancels it, and a new one is started each time the
     * cache service connects or the list is refreshed while that service is bound.
     */
    private CacheSyncTask cacheTask;
    private CacheSession cacheSession;
    /**
     * Requests that track 0 be played once both the playlist and the service are available;
     * whichever of refreshList or playerConnection has both first clears the request.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is cleared
     * once used, whether or not playback could actually start.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item whose action view is expanded to show expansion progress; null while
     * the menu has not been built or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records that showRefreshItem ran before the menu existed, so onCreateOptionsMenu can show
     * the progress once the item is created.
     */
    private boolean progressPending;

    /**
     * Root view of the track info dialog (id 2); onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen; onPrepareDialog fills the fields only
     * when it is set, and it is saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, restored by a posted scrollTo after the
     * description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The trackInfo strings are the dialog's content; an empty or null value hides that section's
     * heading, divider line and text.
     */
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; onPrepareDialog for dialog 3
     * reads it, and a non-null value after recreation makes onCreate treat the info dialog as
     * active.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a live stream's uri; an equal value makes dialog 3 show empty
     * info instead of starting a remote lookup. It is saved under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * Last text given to setTrackTitle; it is saved with the instance state and checked against
     * the no_track placeholder before the title is overwritten.
     */
    private String statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base onCreate runs first so the layout that the findViewById calls below depend on
        // is already in place.
        super.onCreate(savedInstanceState);

        // Every receiver in this class is registered through this local manager, so only
        // broadcasts sent inside this app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio408079_activity_title);

        // Set up the music controls button bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a ViewStub before any control lookups, so the play,
        // pause, prev, next and indicator ids exist when they are searched for; with NO_ID as
        // inflated id, the inflated root keeps its own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // inflation failed, so hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Controls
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
        // Each missing button is skipped, so a layout without one of these controls still works.
        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Created without an adapter; refreshList attaches the PlaylistAdapter once a playlist
        // exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not resize it, so notifyDataSetChanged calls
        // do not trigger a full layout of the list's size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        // Set when the info dialog was showing or a lookup was in progress before recreation; it
        // then makes the playlist load below accept a saved file of any age.
        boolean restoredInfo = false;
        if (savedInstanceState != null) {
            // Each value restored here is written by onSaveInstanceState under the same key, so a
            // key renamed in one place must be renamed in the other.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also puts it back on the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to auto-play, if requested by the starting intent.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means the intent asked for no auto-play; refreshList or playerConnection consumes
            // a real index later.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from it, and its
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast finishes the job; otherwise the
        // playlist is built here from the resource arrays and shown right away. While the manager
        // is busy, the activity only restores its flags and waits for that broadcast.
        if (!Audio408079_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio408079_track_types, R.array.Audio408079_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist older than a day is not accepted, but a restored info dialog
                // chooses the ALWAYS age instead so the list behind the dialog stays as it was.
                long maxAge = Audio408079_PlaylistManager.HOURS_24; // 1 day
                if (showingTrackInfo || restoredInfo) {
                    maxAge = Audio408079_PlaylistManager.ALWAYS;
                }
                loadPlaylistIfStale(maxAge);
            }
            else {
                // The same playlist id is used by expandPlaylist, so both ways of building the
                // list describe the same playlist to the playlist code and the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio408079/playlist_32";
                expander = expander.fromResources(this, R.array.Audio408079_track_files, R.array.Audio408079_track_titles, R.array.Audio408079_track_descriptions, R.array.Audio408079_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // The mode getters read SharedPreferences first, so the new playlist starts with
                // the user's last chosen shuffle and repeat settings.
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Without saved state the expandable flags are computed here; with saved state they
            // were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio408079_track_types, R.array.Audio408079_track_files);
                refreshNeeded = playlistExpandable;
            }
            // When an expansion is already running, the refresh progress is shown; before the menu
            // exists this only sets progressPending.
            if (Audio408079_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded as the display's current rotation constant.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the control colors from the theme until a toolbar
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Background pass that makes the cache service's records for each playlist item agree with the
     * files on disk and with the player's current state; it returns a Boolean telling whether any
     * record changed. Both creators set host before execute, since doInBackground dereferences it
     * at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio408079 host;

        @Override
        protected final void onCancelled() {
            // nothing to do here
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes the task's result; any record change sets it so onPostExecute redraws the
            // list.
            boolean changed = false;
            if (host.playlist != null && host.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();
                // With a bound player the pass also writes playing, streaming, paused and stopped
                // statuses; without one it only checks files.
                final AudioService audioService = host.audioService;
                if (audioService != null) {
                    // When the service is on another playlist, audioItem is AudioItem.empty(), and
                    // isPlaying below is computed against that empty item.
                    boolean isActivePlaylist = host.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem audioItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = host.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked for each item so the cancel(true) from onStop ends a long pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isPlaying = AudioItem.areSame(item, audioItem);
                            if (host.cacheService.containsItem(url)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(url);
                                // An item marked downloaded whose file cannot be found loses that
                                // mark; with caching disabled, or with no file name, fileFound
                                // stays false, so every downloaded item is unmarked.
                                if (cacheItem.downloaded) {
                                    boolean fileFound = false;
                                    if (cacheEnabled
                                            && host.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String fileName = host.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fileName);
                                        fileFound = file.exists();
                                    }
                                    if (!fileFound) {
                                        host.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // An item in the DOWNLOADED state but not flagged downloaded
                                    // is repaired: the flag is set when its file exists, and the
                                    // state is reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = false;
                                        if (cacheEnabled
                                                && host.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String fileName = host.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(fileName);
                                            fileFound = file.exists();
                                        }
                                        if (fileFound) {
                                            host.cacheService.setItemDownloaded(url, true);
                                        }
                                        else {
                                            host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state comes from the cacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued item is downloaded when it is
                                // cacheable and not a live stream; live streams cannot be stored
                                // as files.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLiveStream()) {
                                            host.cacheService.download(item.uri);
                                        }
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING status left on an item that is no
                                    // longer the service's current item is turned into STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isActivePlaylist || !isPlaying) {
                                            host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; other service states leave its status
                            // alone.
                            if (isActivePlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;

                                    }
                                    else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    host.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same file checks as above, with no play-state updates because no player is
                    // bound.
                    int itemCount = host.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (host.cacheService.containsItem(url)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileFound = false;
                                    if (cacheEnabled
                                            && host.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String fileName = host.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fileName);
                                        fileFound = file.exists();
                                    }
                                    if (!fileFound) {
                                        host.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = false;
                                        if (cacheEnabled
                                                && host.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String fileName = host.cacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(fileName);
                                            fileFound = file.exists();
                                        }
                                        if (fileFound) {
                                            host.cacheService.setItemDownloaded(url, true);
                                        }
                                        else {
                                            host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null) {
                final AudioCacheService cacheService = host.cacheService;
            }

            // The primitive is autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task's result is dropped, so an activity stopped in the meantime is not
            // touched.
            if (!isCancelled()) {
                Boolean changedResult = (Boolean) result;
                if (changedResult) {
                    // One notifyDataSetChanged covers every record changed during the pass.
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for this screen.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * True only for a non-null url that differs from lastBadUrl.
     */
    private boolean isNewHtml(String html) {
        // Used by dialog 3 to decide whether a live stream gets a remote lookup; a false result
        // shows the item's own info at once.
        boolean changed = false;
        if (html != null) {
            changed = !html.equals(lastBadUrl);
        }
        return changed;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id carries the track index and its group id names the action, so
        // onContextItemSelected recovers both from the chosen MenuItem.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                // The header shows the track title, and the track-info entry is offered only when
                // the item can be read.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry needs a phone radio; hasTelephony returns false on devices
                // whose phone type is PHONE_TYPE_NONE.
                if (hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set when the context menu was built; -1 means the item is
        // not a track entry and goes to the base class.
        final int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 change a system sound, which needs write-settings access first and
                // storage access second. Example: on API 23 or later without write-settings
                // access, group 1 on track 5 calls requestWriteSettingsPermission(1, 5), whose
                // settings screen returns to onActivityResult with code 50, which then calls
                // applyWithStoragePermission(1, 5).
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // pendingItem must be set before showDialog(3), because onPrepareDialog for dialog
                // 3 starts the lookup from that field.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String extraText = formatTrackText(audioItem);
                                // An empty track text falls back to a listening-to line built from
                                // the app name.
                                String shareText = extraText.length() == 0 ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameId)) : extraText;
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen track, like a tap on the row.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the service plays this playlist and the chosen row is
                // its current track; startPosition is reset and auto-play turned off before the
                // pause action is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stop follows the same rule as pause: only the service's current track of this
                // playlist can be stopped from its row.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart from the beginning: the current track seeks to 0 and its cache bookmark
                // is cleared, while another track only has its bookmark cleared, which needs the
                // cache service to be bound.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else {
                            if (cacheService != null) {
                                // Set the bookmark for this track to zero.
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                refresh = true;
                            }
                        }
                        // The list is redrawn so the row's saved position display updates.
                        if (refresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track, either through the bound cache service or
                // by starting AudioCacheService with a DOWNLOAD intent and auto-play off.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable()) {
                            if (!item.source.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else {
                                    cacheService.download(item.uri);
                                }
                            }
                        }
                    }
                    break;
                // Download then play: builds a PLAY intent for AudioService with the track index,
                // player type 0, the playlist id, the manager's action prefix, the title when
                // present, and a nested PendingIntent that loads the playlist JSON, and hands all
                // of it to the cache service to fire when the download finishes.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable()) {
                            if (!item.source.isLiveStream()) {
                                // A fresh request code gives each PendingIntent its own identity,
                                // since PendingIntents whose intents differ only in extras would
                                // otherwise be matched to the same one.
                                int requestCode = IdGenerator.next();

                                // Create a PendingIntent for playing the audio when it is cached.
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio408079_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.EvleVex.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio408079_PlaylistManager.buildLoadIntent(this, "Audio408079_playlist.json");
                                playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                // Create the PendingIntent that has all the data for the playIntent.
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                // When no PendingIntent was created, a toast reports that the
                                // audio service could not be started and nothing is queued.
                                if (autoPlayIntent != null) {
                                    if (cacheService != null) {
                                        // The arguments after the uri are passed as false and
                                        // true, followed by the play PendingIntent.
                                        cacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                        intent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or, when unbound, by starting
                // AudioCacheService with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCached(item.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; when it is not bound this
                // entry does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group returns true, which ends the menu dispatch.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M) the write-settings permission is granted at install time, so only
        // newer versions ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as having telephony; only a reported phone type of
        // NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Marks the index current, reads the item from the adapter to confirm the index refers to a
     * row, and, when the service object exists, hands this playlist to it and sends PLAY with the
     * index. trackTitleView is nulled so that the next updateSeekBar rewrites the title from the
     * service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // When the service object remains from an earlier binding that has ended, the play
                // intent is also used to bind again; once bound, the controls are refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with the share icon; with sharing switched
        // off the item is removed.
        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only for playlists that need expanding; a progress request made
        // before the menu existed is carried out now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's overload receives the inflater and false as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base handling, the content ad in this layout is loaded again.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist the manager reports as EXPANDED is
        // expanded again, and one reported as SAVED is reloaded when the file is older than a day.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio408079_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(Audio408079_PlaylistManager.HOURS_24); // 1 day
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can return to it
        // later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Only a pending lookup is saved, so after recreation onCreate sees a non-null pendingItem
        // only when a lookup was really running.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadUrl);

        // Track information dialog
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Various boolean state values
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // App state values
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is re-read on each start so a changed preference applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // START binds the player with player type 0; bindRequested blocks a second bind until
        // onStop resets it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheServiceBound) {
            // Connecting triggers cacheConnection, which picks the cache file and starts a
            // CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.EvleVex.Audio408079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EvleVex.Audio408079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EvleVex.Audio408079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EvleVex.Audio408079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EvleVex.Audio408079.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before either service connects, so the controls first show the no-track state until
        // playerConnection updates them.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio408079_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background cache pass is cancelled so it stops touching the activity after it stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset together so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so later calls look them up again, and the refresh progress
        // is hidden because no receiver remains to hide it.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {

        // The info lookup is cancelled and pendingItem dropped so nothing tries to show the info
        // dialog after the activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode. Example: a stored repeat mode of
        // ALL_TRACKS checks repeat_mode_all; OFF, or any other value, checks repeat_mode_off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is reported as not handled
                // and goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices are applied but still return false, so the base class also
                // receives the item.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.goto_current_track:
                {
                    // This entry only shows the no_current_track toast.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                {
                    String extraText = "";
                    // Share text prefers the service's now-playing text, skipping the no_track
                    // placeholder, and appends the uri for remote items; without a service track
                    // it uses the playlist's current item, and with neither it falls back to the
                    // app name.
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                extraText = getString(R.string.listening_to, trackTitle);
                            }
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (extraText.length() > 0) {
                                extraText = extraText + " ";
                            }
                            extraText = extraText + audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        extraText = formatTrackText(audioItem);
                    }
                    String shareText = extraText.length() == 0 ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameId)) : extraText;
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved before expansion so refreshList can return to it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                }
                break;
            default:
                result = false;
                break;
        }

        // When this method handled the item, the short-circuit skips the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so the dialog
            // is not restored after recreation.
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                }
                break;
            // Dialog 3 is an indeterminate progress dialog shown while an info lookup runs;
            // cancelling it stops the lookup.
            case 3:
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one and onPrepareDialog starts a new lookup.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog call, so dialog 2 is refilled from the
        // trackInfo fields and dialog 3 starts a fresh lookup each time.
        switch (id) {
            case 2:
                {
                    // The fields are filled only while showingTrackInfo is set, which
                    // showTrackInfo does before it calls showDialog(2).
                    if (showingTrackInfo && trackInfoView != null) {
                       TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                       if (textView != null) {
                           // An empty or null title shows the track_has_no_title text instead.
                           String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                           textView.setText(title);
                       }

                        // Each optional section (artist, album, year, trackInfoShoutcast,
                        // description) shows its heading, divider line and text only when its
                        // value is non-empty and hides all three otherwise.
                        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                            View heading = trackInfoView.findViewById(R.id.artist_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = trackInfoView.findViewById(R.id.artist_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            View heading = trackInfoView.findViewById(R.id.artist_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = trackInfoView.findViewById(R.id.artist_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                            View heading = trackInfoView.findViewById(R.id.album_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = trackInfoView.findViewById(R.id.album_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            View heading = trackInfoView.findViewById(R.id.album_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = trackInfoView.findViewById(R.id.album_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                            View heading = trackInfoView.findViewById(R.id.year_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = trackInfoView.findViewById(R.id.year_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            View heading = trackInfoView.findViewById(R.id.year_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = trackInfoView.findViewById(R.id.year_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        if (this.trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = trackInfoView.findViewById(R.id.shoutcast_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = trackInfoView.findViewById(R.id.shoutcast_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        if (this.trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            View heading = trackInfoView.findViewById(R.id.description_heading);
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            View line = trackInfoView.findViewById(R.id.description_line);
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the new text has been laid out; trackInfoScrollY is
                                // read when the runnable runs.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            View heading = trackInfoView.findViewById(R.id.description_heading);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            View line = trackInfoView.findViewById(R.id.description_line);
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                {
                    // No item to look up means the progress dialog closes again with an error toast.
                    if (pendingItem != null) {
                        final AudioItem audioItem = pendingItem;
                        // Live streams get a RemoteInfoTask unless their uri matches lastBadUrl,
                        // in which case empty info is shown at once.
                        if (audioItem.source.isLiveStream()) {
                            if (isNewHtml(audioItem.uri)) {
                                RemoteInfoTask.ResultListener killer = new TrackDownloadCallback(this, audioItem);
                                RemoteInfoTask streamTask = new RemoteInfoTask(killer);
                                infoTask = streamTask;
                                streamTask.execute(new String[]{audioItem.uri});
                            }
                            else {
                                showTrackInfo(audioItem, TrackInfo2.empty());
                            }
                        }
                        else {
                            // Other items are read either from an app asset through AssetInfoTask
                            // or from their uri through StreamInfoTask, each reporting to a
                            // TrackInfoReceiver built from this activity and the item.
                            TrackInfoListener killer = new TrackInfoReceiver(this, audioItem);
                            if (audioItem.isAsset()) {
                                AssetInfoTask assetTask = new AssetInfoTask(killer);
                                infoTask = assetTask;
                                try {
                                    String resourcePath = audioItem.uri;
                                    // A non-empty playlist folder is put in front of the asset
                                    // name. Example: folder "music" and uri "a.mp3" open
                                    // "music/a.mp3".
                                    String assetsFolder = playlist != null ? playlist.folder : null;
                                    if (assetsFolder != null && !"".equals(assetsFolder)) {
                                        resourcePath = assetsFolder + "/" + resourcePath;
                                    }
                                    AssetFileDescriptor assetFd = getAssets().openFd(resourcePath);
                                    assetTask.execute(new AssetFileDescriptor[]{assetFd});
                                }
                                catch (IOException e) {
                                    // A missing asset shows the item's own title and description.
                                    // It is posted so it runs after this prepare call returns.
                                    e.printStackTrace();
                                    // The lookup state is cleared before the fallback task is
                                    // posted, so a later showDialog(3) does not reuse it.
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new ShowTrackInfoTask(this, audioItem));
                                    }
                                }
                            }
                            else {
                                StreamInfoTask remoteTask = new StreamInfoTask(killer);
                                infoTask = remoteTask;
                                remoteTask.execute(new String[]{audioItem.uri});
                            }
                        }
                    }
                    else {
                        // Without an item to look up, a ShowErrorTask is posted to the handler.
                        if (handler != null) {
                            this.handler.post(new ShowErrorTask(this));
                        }
                    }
                }
                break;
        }
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        // Lookup state is cleared at once; the dialog work is posted to the main-thread handler so
        // this method can be called from a lookup callback.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog is removed, the fields are filled, the
                    // scroll is reset to the top and showingTrackInfo is set before showDialog(2),
                    // because onPrepareDialog fills the view only while that flag is true.
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String shoutcast;
        // Null or empty info keeps the item's own title and leaves the stats section empty.
        if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        else {
            String newLine = System.getProperty("line.separator");
            // A known song title is added under the item title after a blank line. Example:
            // "Radio" and song "Tune" become "Radio", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title;
            StringBuilder builder = new StringBuilder();
            // The stats text is five lines: online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined by the system line separator.
            shoutcast = builder
                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(newLine)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                .append(newLine)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(newLine)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(newLine)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString()
            ;
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set empty, so their sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        // Start the service to load the saved playlist
        Intent intent = new Intent("com.EvleVex.Audio408079.PlaylistManager.action.LOAD", null, this, Audio408079_PlaylistManager.class);
        final String playlistName = "Audio408079_playlist.json";
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", playlistName);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // Start the service to expand audio files into the playlist
        Intent intent = new Intent("com.EvleVex.Audio408079.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio408079_PlaylistManager.class);
        // Set up and send the files, etc. in the intent. When the service has finished
        // expanding the playlist, it broadcasts PLAYLIST_EXPANDED to this activity's receiver.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The template playlist is handed to the manager through its static setCurrentPlaylist
        // before the service starts, while the resource array ids and file name travel in the
        // intent.
        expander.id = "Audio408079/playlist_32";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio408079_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio408079_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio408079_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio408079_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio408079_track_types);
        final String playlistName = "Audio408079_playlist.json";
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", playlistName);
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        showRefreshItem();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio408079_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked with the "material" key against the parent class names from
        // getParentClassNamesArray.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the preferences, then
     * shows the optional toast; commit writes synchronously so the next getRepeatMode reads the
     * new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // readSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
        // fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets and optionally shuffles the activity's playlist, then the service's playlist, updates
     * the indicator and stores the mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it is not already in the same order
                // as the activity's list, per hasSameOrder.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, stored preferences win; SEQUENTIAL is the stored default, so the
        // fallbacks apply only when no preferences object is returned.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named file for the mode settings, separate from the activity's own getPreferences file
        // that holds the list position.
        return this.getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return mode;
    }

    /**
     * Second step of the sound actions: without storage permission it asks for it, using typeID as
     * the request code so onRequestPermissionsResult can map codes 1, 2 and 3 back to the sound
     * type; with the permission it applies the sound and clears the pending action.
     */
    private void applyWithStoragePermission(int typeID, int index) {
        this.pendingType = typeID;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a reason should be shown, a confirm dialog comes first; yes
            // requests the permission, and no or cancel drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio408079.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeID);
            }
        }
        else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other
            // values do nothing.
            switch (typeID) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, positiveListener).setNegativeButton(android.R.string.no, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setAsRingtone(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type, and reports back through the RINGTONE_SET and ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from applyWithStoragePermission; an empty grantResults array,
        // as on a cancelled request, applies nothing.
        switch (requestCode) {
            case 1:
                {
                    // If request is canceled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared for every request code, whether granted or not.
        pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; mounted read-only storage is refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending action, explains the need in a dialog and, on yes, opens the system
     * write-settings screen for this app's package with request code 50, which onActivityResult
     * handles.
     */
    private void requestWriteSettingsPermission(int typeID, int index) {
        this.pendingType = typeID;
        this.pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EvleVex"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The user may leave the settings screen without granting access, so it is checked
                // again before going on to the storage step.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        applyWithStoragePermission(pendingType, pendingTrackIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private String getTypeLabel(int type) {
        int resID;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types above; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio408079.this, audioService.getClass());
                    // Play starts the playlist's current index, or 0 when there is no playlist.
                    final int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX", track);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio408079.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio408079.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the highlighted track moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, Audio408079.this, audioService.getClass());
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
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio408079.this, audioService.getClass());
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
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
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once and reused, so each new message replaces the one on
            // screen.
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
     * Builds "title (artist, album, year)", keeping only the parts that are present, adds a space
     * and the uri for remote items, and wraps the result in the listening_to string. Example:
     * title "Song", artist "A", year "1999", no album gives "Song (A, 1999)". Without a title only
     * the uri is used.
     */
    private String formatTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String title = item.title;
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
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title += item.uri;
                }
                trackText = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // The text is wrapped even when it is empty, so this method's result is the listening_to
        // format text rather than an empty string.
        return getString(R.string.listening_to, trackText);
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the service holds this playlist; otherwise every control
            // is reset to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is rewritten from the service when the title view was dropped, no
                    // status has been set, or the status is still the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();
                    String curTime;
                    // A position of -1 shows 0:00 with the bar at 0; the same rule applies to the
                    // duration below.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        curTime = TimeFormat.format(current);
                    }
                    else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTimeText(curTime);
                    max = audioService.getDuration();
                    String totalTime;
                    if (max != -1) {
                        totalTime = TimeFormat.format(max);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater takes over and refreshes position about
                        // once a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                     @Override
                     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                         // Only user drags seek, and only when the service holds this playlist;
                         // the time label follows the thumb either way.
                         if (fromUser && audioService != null) {
                             if (isPlayingCurrentPlaylist()) {
                                 audioService.seekTo(progress);
                             }
                             setCurrentTimeText(TimeFormat.format(progress));
                         }
                     }

                     @Override
                     public void onStartTrackingTouch(SeekBar seekBar) {
                         // nothing to do here
                     }

                     @Override
                     public void onStopTrackingTouch(SeekBar seekBar) {
                         // nothing to do here
                     }
                 }
                );
                // audioService is known to be non-null here because of the guard above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag counts only when the service holds this playlist; exactly one of play and
        // pause is visible afterwards.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE tints the indicator with primaryColor; every other mode resets the icon and
            // uses secondaryColor.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, both in
            // primaryColor; OFF and other modes use the plain icon in secondaryColor.
            switch (mode) {
                case OFF:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ONE_TRACK:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ALL_TRACKS:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default:
                    {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    private void setTrackTitle(String title) {
        // The status is recorded even when the view is missing, so the saved state and the
        // no_track checks still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void applyToolbarColors(int toolbarColor) {
        // -1 means take primaryColor from the toolbar_theme attribute; when the theme has none,
        // the previous primaryColor is kept.
        if (toolbarColor == -1) {
            final int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
                primaryColor = toolbarColor;
            }
        }
        else {
            primaryColor = toolbarColor;
        }
        // secondaryColor starts equal to primaryColor and is then derived from the themed context
        // when the attribute resolves.
        secondaryColor = primaryColor;
        final int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), primaryColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch the active mode to primaryColor later.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        // -1 leaves the control bar's background unchanged; the text color is passed on, where -1
        // again means colors from the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(txtColor);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio408079.PlaylistManager.action.SAVE", null, this, Audio408079_PlaylistManager.class);
        final String playlistName = "Audio408079_playlist.json";
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", playlistName);
        // The playlist reaches the manager through its static current-playlist slot; the intent
        // carries only the file name.
        Audio408079_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Get or create the adapter for this recycler view
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio408079));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list scrolls back to the position saved by saveListPosition.
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.host = this;
            cacheTask.execute();
        }

        // Start a requested auto-play track once the playlist is available
        if (playlist != null && audioService != null) {
            // An explicit auto-play track takes priority over the generic auto-play request.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. Example: paused on this same playlist, nothing
                // starts and the paused track is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0, the top of the list, is used when nothing has been saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no row fully visible) is stored as 0.
            position = position == -1 ? 0 : position;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state and current track are stored with the scroll position
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Brings the service playlist in line with the given playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so playlist and newPlaylist are
        // the same list here. When the service's list does not match it but is the same playlist,
        // the service's current track is carried over, looked up first by item and then by uri if
        // the stored index no longer points at the playing item; when the service's list is some
        // other playlist, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index still -1 after both lookups leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void stopBlinking() {
        // The time text is made visible again after blinking stops, since the last tick may have
        // left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Each tick toggles the current-time text, which makes the position blink while playback is
     * paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service is playing; it stops when playback stops or
     * once onStop has dropped the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    String curTime = "";
                    if (current != -1) {
                        seekBar.setProgress(current);
                        curTime = TimeFormat.format(current);
                    }
                    else {
                        seekBar.setProgress(current);
                        curTime = "0:00";
                    }
                    setCurrentTimeText(curTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder keeps a reference to its service, which is read here to get the live
            // AudioCacheService.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache service is pointed at one cache file and told to merge another file into
            // it before the sync pass runs.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio408079_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.host = Audio408079.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is read through the binder's reference, then the controls are refreshed
            // and blinking starts if it is paused on this playlist.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Load the playlist from the current running media service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds this playlist, the activity adopts the service's
                // object so both share one current index and one order; when the service holds
                // none or an empty list, it gets the activity's list. A different non-empty list
                // is left in the service.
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
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // As in refreshList, this start only happens when the service is stopped or paused
                // on another playlist. Whichever of bind and playlist load comes first consumes the
                // pending request.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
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
            // Indicators are refreshed after the playlist handover so they reflect the stored
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles the two result broadcasts of SetRingtoneService registered in onStart.
            if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvleVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvleVex.Audio408079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the playlist is replaced: true when the service has no list or
                // holds the old one, meaning it should receive the new list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager's static slot, and the stored shuffle and
                // repeat modes override whatever the file held.
                Playlist savedPlaylist = Audio408079_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is handed back to the manager to be written to the JSON file
                    // again.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.EvleVex.Audio408079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.EvleVex.Audio408079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without savePlaylist, since the expand request
                // already asked the manager to save; the refresh progress is hidden afterwards.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio408079_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.EvleVex.Audio408079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.EvleVex.Audio408079.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text is turned into a PlaylistStatus; valueOf throws for a name
                // outside the enum.
                String status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error hides the refresh progress; other errors leave
                        // the menu as it is.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void showRefreshItem() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the progress; before the menu exists
            // the request is recorded in progressPending for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending request is cleared even when the item is missing, so a later menu build does
        // not show stale progress.
        progressPending = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another playlist does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar and time and clears the title unless it already shows
                    // the no_track placeholder.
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
                        // updateSeekBar reads duration and position again and restarts the
                        // once-a-second updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts blinking the current time.
                        startBlinking();
                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button and resets the
                        // position display to 0.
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
                    default:
                        break;
                }
                // The list is redrawn on every state change so each row's playing marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar reference is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped, any other text is
                // blanked unless the title already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the track title; an intent without a message
                    // changes nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
