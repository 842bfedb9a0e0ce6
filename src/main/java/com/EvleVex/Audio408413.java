/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloads. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of this, so UI updates arrive only while the activity is started. The playlist
 * is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio408413_PlaylistManager, whose broadcasts hand back a playlist that is then synced to the
 * service. Row context menus set ringtones through a two-step permission flow, share, fetch track
 * info into managed dialogs, and queue or delete cached downloads. Shuffle and repeat choices are
 * stored in shared preferences and take precedence over values held by the playlist or service.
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
 * Serves as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so all user input from the list and control bar arrives through methods
 * of this class.
 */
public class Audio408413 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes 1 to 3 do two jobs: they are passed to the storage permission request and
     * echoed back to onRequestPermissionsResult, and they select the RingtoneManager type in
     * setAsSoundWithPermission's switch.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE
            = 1;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION
            = 2;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_ALARM
            = 3;
    /**
     * Kept apart from 1 to 3 because it is only the startActivityForResult code for the
     * write-settings screen, recognised in onActivityResult; it never reaches the permission
     * callback.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION
            = 50;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each one once and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    int appNameId = -1;
    private int toolbarSwatchColor;
    /**
     * Holds the request code of a sound-setting request while the user passes through permission
     * dialogs or the settings screen; -1 means nothing is pending, and every exit path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the selected playlist index, not a ringtone type;
     * onRequestPermissionsResult and onActivityResult pass it back as the item to set. -1 means
     * none is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * The last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Both tints start at the same value and are replaced by applyThemeColors; activeColor marks
     * an enabled control or mode, inactiveColor marks shuffle or repeat that is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private int lastRotation = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once, by the service connection or refreshPlaylistView, whichever finds both
     * playlist and service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Created during instance construction on the main thread, so runnables posted from info-task
     * callbacks in showTrackInfo and onPrepareDialog run on the UI thread, where dialogs may be
     * touched.
     */
    private final Handler handler = new Handler();

    /**
     * Contents of the track info dialog: showTrackInfo writes them, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * refilled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the info menu choice until showTrackInfo
     * or a cancel clears it. A saved non-null value makes onCreate treat the start as restoring
     * track info.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so onDestroy or cancelling the progress dialog can cancel it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared with a track uri in isNewFailure to decide whether a live stream's info should be
     * fetched again; volatile because it may be read from task callbacks off the main thread.
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog is meant to be open; cleared by its OK button or cancel. It
     * decides whether onPrepareDialog fills the dialog and whether the scroll position is saved.
     */
    boolean showingTrackInfo;

    private AudioCacheService audioCacheService;

    /**
     * Set only by cacheConnection; onStart binds the cache service only when this is false, and
     * onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;

    private CacheSession cacheSession;

    /**
     * The most recent CacheSyncTask; onStop cancels it so a stopped activity does not post adapter
     * refreshes.
     */
    private CacheSyncTask cacheTask;

    /**
     * These views are looked up lazily; seekBar and trackTitleView are nulled in onStop and found
     * again later, which also ends the progress polling loop while stopped.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Runs the handshake with the playback service: it publishes the service, refreshes the UI,
     * reconciles which playlist instance both sides use, then performs any one-time auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; its get result is checked for null
            // below before the service is used.
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Called before the playlist handoff so the controls reflect what the service is
            // already doing, for example a track still playing from an earlier visit.
            updatePlaybackUi();

            if (audioService != null)
            {
                // When the service is paused on this playlist, the current time starts blinking as
                // the paused cue, matching the Paused case in AudioServiceReceiver.
                if (isPlaylistActive())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // if the service has no playlist, send it this one
                Playlist serviceList = audioService.getPlaylist();
                // An empty or absent service playlist receives this one with auto-play off and
                // start position 0, so a later play command starts it from the beginning instead
                // of the service starting on its own.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                else if (playlist.isSameAs(serviceList))
                {
                    // the service already holds this playlist, so use its instance
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                }

                // Auto-play may only start when the service is stopped, or paused on a different
                // playlist. For example, with the service playing another playlist both isStopped
                // and isPaused are false, canStart is false, and nothing interrupts it.
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistActive);
                // A specific track from the intent wins over autoPlayFirst; both flags are cleared
                // whether or not playback began, so the request never fires twice.
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }

                else if (autoPlayFirst)
                {
                    if (canStart)
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Indicators are refreshed here because getShuffleMode and getRepeatMode may fall back
            // to the service's modes, which only became reachable on connect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges the activity-specific file into it, and
     * starts a CacheSyncTask; the task runs after those two calls so it sees the state they leave.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio408413_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio408413.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text and flips blinkVisible, producing a blink; it
     * is started for the paused state and stopped through startBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and mirrors it on the seek bar and time label,
     * rescheduling itself every 1000 ms only while the service is playing, so pausing or stopping
     * ends the loop; updatePlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // seekBar is nulled in onStop, so this check also ends polling once the activity is no
            // longer visible.
            if (audioService == null || seekBar == null) return;

            final int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the bar receives -1 and the label shows
            // 0:00 rather than a formatted negative time.
            if (position != -1) {

                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // update seekbar every second while playing
            if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio408413_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarSwatchColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean playlistExpandable;

    private boolean autoPlayFirst;

    private boolean retainingInstance;

    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady;

    private boolean needRefreshAction;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private Playlist playlist;

    // true while bound to the audio service
    private boolean serviceBound = false;

    // true if we called bindService()
    private boolean bindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    private boolean blinkVisible = false;

    /**
     * Returns "audio_event": the type name lowercased with a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only read while the dialog is showing; otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // save dialog state
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across a configuration change; onPause resets
        // it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio408413_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID makes the inflated view keep
        // the id defined in that layout. If inflation yields nothing the stub is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) musicControlsStub.setVisibility(View.GONE);
        }

        // music controls
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The recycler view is required: later code calls it without null checks. Fixed size lets
        // it skip relayout when adapter contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as not yet read, so it is loaded only once.
        if (appNameId == -1) appNameId = AppConfig.getAppNameId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // A true flag here or a saved pending item both count as restoring track info, which
            // later forces a zero max age on the playlist load.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once so the title does not flash back to empty
            // while the service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else restoringTrackInfo = false;

        Intent launchingIntent = getIntent();
        if (launchingIntent != null)
        {
            // Read on every creation, so a recreated activity sees the same AutoPlayTrack extra;
            // the value is cleared after first use within an instance.
            autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Only when the playlist manager is idle is a new load or build started; otherwise the
        // manager's pending broadcast will deliver the playlist.
        if (!Audio408413_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is delegated to the manager service: needRefreshAction keeps
            // the refresh menu item, and loadPlaylist asks for the saved JSON file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio408413_track_types, R.array.Audio408413_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; it drops to 0 while track info is
                // showing or being restored.
                long maxAgeMillis = 86400000;
                if (showingTrackInfo || restoringTrackInfo) maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays, with shuffle and repeat taken from saved preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio408413/playlist_40";
                expander = expander.fromResources(this
                        , R.array.Audio408413_track_files
                        , R.array.Audio408413_track_titles
                        , R.array.Audio408413_track_descriptions
                        , R.array.Audio408413_track_types
                );
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }

        else
        {
            // On a fresh start the expandable flag is computed again so the refresh action
            // appears; after recreation the restored values already hold. If the manager is
            // expanding, the refresh animation is resumed, deferred until the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio408413_track_types, R.array.Audio408413_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio408413_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);

        final WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 tells applyThemeColors to resolve colors from the toolbar theme; onToolbarSwatchReady
        // may later call it again with an explicit text color.
        applyThemeColors(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }

            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Computes activeColor from the argument or from the toolbar theme's primary color, derives
     * inactiveColor from the theme's secondary color, then tints every control; shuffle and repeat
     * get the inactive tint here and are re-tinted by their indicator updates.
     */
    private void applyThemeColors(int color) {
        if (color == -1)
        {
            // If the theme attribute resolves to 0, activeColor keeps its previous value, which is
            // 0xdfffffff on first use.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor, so without a toolbar theme the on and off
        // states of shuffle and repeat look the same.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Views are looked up again here instead of using the cached fields; the local
        // currentTimeView and totalTimeView shadow the fields of the same name.
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);

        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(activeColor);

        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending; both
        // flags are reset in onStop so the next start binds afresh.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent1 = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            intent1.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(intent1, serviceConnection
                    , Context.BIND_AUTO_CREATE
            );
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null while unregistered, so these checks avoid double
        // registration if onStart runs without an intervening onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            receiverFilter.addAction(
                    "com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            receiverFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.EvleVex.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(
                    audioServiceReceiver
                    , receiverFilter
            );
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.EvleVex.SetRingtoneService.RINGTONE_SET"
            );
            receiverFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(
                    setRingtoneReceiver
                    , receiverFilter
            );
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction(
                    "com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction(
                    "com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction(
                    "com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction(
                    "com.EvleVex.Audio408413.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(
                    playlistManagerReceiver
                    , receiverFilter
            );
        }

        updatePlaybackUi();
    }

    private SharedPreferences getActivityPreferences()
    {
        // A private preferences file named for the audio activity holds PLAYLIST_MODE and
        // REPEAT_MODE; list position uses getPreferences instead, a separate file per activity
        // class.
        return getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }

            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            // A stored string that is not a ShuffleMode constant name makes valueOf throw
            // IllegalArgumentException, so only names written by setPlaylistMode should be stored
            // under this key.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE"
                    , Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }

            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }

            else result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE"
                    , Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            final PlaylistStatus status = Audio408413_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) loadPlaylist(86400000);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio408413_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver
            );
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver
            );
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver
            );
            playlistManagerReceiver = null;
        }

        // Nulling seekBar stops progressRunnable at its next run; nulling trackTitleView makes the
        // next setTrackTitle look the view up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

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

    private void restoreListPosition()
    {
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            index  = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load Audio408413_playlist.json with the given max
        // age; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
        // by PlaylistManagerReceiver.
        Intent intent = new Intent("com.EvleVex.Audio408413.PlaylistManager.action.LOAD"
                , null, this, Audio408413_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408413_playlist.json");

        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);

    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use or swaps the playlist into the existing one, restores
        // the scroll position, resyncs cache state, and then performs any pending auto-play under
        // the same rule as the service connection.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this
                    , this
                    , this
                    , playlist
                    , R.layout.audio_list_row_audio408413);

            recyclerView.setAdapter(adapter);
        }

        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null)
        {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0) {
                // start playing if the service is stopped, or paused on another playlist
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without autoPlayFirst the method returns here, leaving autoPlayFirst false as it
                // already was.
                if (!autoPlayFirst) return;

                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void expandPlaylist() {
        // Requests a fresh expansion of the resource-defined tracks: an empty playlist carrying
        // id, load mode, modes and owner is handed to the manager first, the four resource array
        // ids and file name travel as extras, and SAVE_AFTER_EXPANDING asks the manager to write
        // the result.
        Intent intent = new Intent("com.EvleVex.Audio408413.PlaylistManager.action.EXPAND", null
                , getApplicationContext()
                , Audio408413_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio408413/playlist_40";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The seed playlist is set on the manager before the service is started, so it is in place
        // when the EXPAND action runs.
        Audio408413_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Audio408413_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Audio408413_track_titles);
        intent.putExtra(
                "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Audio408413_track_descriptions
        );
        intent.putExtra(
                "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio408413_track_types
        );
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408413_playlist.json");
        intent.putExtra(
                "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                , true
        );
        startService(intent);

        // The animation is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING
        // status, and also in onStop.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.EvleVex.Audio408413.PlaylistManager.action.SAVE", null
                , this
                , Audio408413_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408413_playlist.json");

        Audio408413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to expand, so the request is remembered
        // in startProgressWhenReady, which is saved across recreation and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or playlist. A service holding no playlist simply
        // receives the new one.
        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();
            // When the service's playlist no longer matches the activity's but is the same list
            // per isSameAs, the new playlist is aligned to the service's current track before the
            // handoff; a different list makes the method return and the service keeps its own.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist)) return;

                // The service list's own index is trusted only if it points at the service's
                // current item; otherwise the item is searched in the new list, first by item then
                // by uri, and -1 results when not found or no item is current.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else index = -1;
                }

                // Only a valid index is applied, so a track missing from the new list leaves its
                // current index unchanged.
                if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Background pass that reconciles cache entries for every playlist track with the files on
     * disk and, when a service exists, with playback state; it returns true when any entry changed
     * so the list is redrawn. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void
            , Void
            , Boolean>
    {
        Audio408413 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a playlist or cache service there is nothing to reconcile, and false means
            // the adapter is not refreshed.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                return false;
            }

            boolean result = false;

            // When caching is disabled, itemExists is always false below, so every entry marked
            // downloaded is cleared and DOWNLOADED entries fall back to NONE.
            final boolean verifyFilesExist = CachePrefs.isCacheEnabled();
            final boolean handleQueuedItems = CachePrefs.isAutoDownloadEnabled();

            final AudioService audioService = activity.audioService;
            if (audioService != null)
            {
                final boolean isPlayingPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                // For a playlist the service is not playing, isCurrentItem below is forced false,
                // so no row is treated as current.
                final AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; ++i)
                {
                    // Checked per track so cancel(true) from onStop ends the loop promptly between
                    // items.
                    if (isCancelled()) break;

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    final String itemKey = item.uri;

                    final boolean isCurrentItem = isPlayingPlaylist? AudioItem.areSame(item, currentItem)
                            : false;

                    if (activity.audioCacheService.containsItem(itemKey))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                        // Example: an entry flagged downloaded whose file is gone gets its flag
                        // cleared and result becomes true; a file still present changes nothing.
                        if (cacheItem.downloaded)
                        {
                            boolean itemExists = verifyFilesExist && activity.cachedFileExists(cacheItem.fileName);

                            if (!itemExists)
                            {
                                activity.audioCacheService.setItemDownloaded(itemKey, false);
                                result = true;
                            }
                        }

                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean itemExists = verifyFilesExist && activity.cachedFileExists(cacheItem.fileName);
                            if (itemExists)
                            {
                                activity.audioCacheService.setItemDownloaded(itemKey, true);
                            }

                            else
                            {
                                activity.audioCacheService.setItemStatus(
                                        itemKey
                                        , CacheItem.CacheState.NONE
                                );
                            }

                            result = true;
                        }

                        final CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued entries are downloaded only with auto-download on and only for
                        // cacheable, non-live items; a queued live stream stays queued.
                        if (handleQueuedItems && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                            if (item.isCacheable() && !item.source.isLiveStream())
                            {
                                activity.audioCacheService.download(item.uri);
                            }
                        }

                        else if ((cacheState == CacheItem.CacheState.PLAYING)
                                || (cacheState == CacheItem.CacheState.STREAMING))
                        {
                            if (!isPlayingPlaylist || !isCurrentItem)
                            {
                                activity.audioCacheService.setItemStatus(
                                        itemKey
                                        , CacheItem.CacheState.STOPPED
                                );
                                result = true;
                            }
                        }
                    }

                    // The current track's entry is set from the service: playing gives STREAMING
                    // or PLAYING depending on isStreaming, paused gives PAUSED, and any other
                    // state leaves the entry unchanged.
                    if (isPlayingPlaylist && isCurrentItem)
                    {
                        final CacheItem.CacheState newState = audioService.isPlaying() ?
                                (audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING)
                                : (audioService.isPaused() ?
                                CacheItem.CacheState.PAUSED : null);

                        if (newState != null)
                        {
                            activity.audioCacheService.setItemStatus(itemKey, newState);
                            result = true;
                        }
                    }
                }
            }

            else
            {
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; ++i)
                {
                    if (isCancelled()) break;

                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    final String itemKey = item.uri;

                    if (activity.audioCacheService.containsItem(itemKey))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                        if (cacheItem.downloaded)
                        {
                            boolean itemExists = verifyFilesExist && activity.cachedFileExists(cacheItem.fileName);

                            if (!itemExists)
                            {
                                activity.audioCacheService.setItemDownloaded(itemKey, false);
                                result = true;
                            }
                        }

                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean itemExists = verifyFilesExist && activity.cachedFileExists(cacheItem.fileName);
                            if (itemExists)
                            {
                                activity.audioCacheService.setItemDownloaded(itemKey, true);
                            }

                            else
                            {
                                activity.audioCacheService.setItemStatus(
                                        itemKey
                                        , CacheItem.CacheState.NONE
                                );
                            }

                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (isCancelled()) return;

            if (!result) return;

            if (activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Translates playback broadcasts into control-bar updates; every action is ignored unless
         * this activity's playlist is the one the service holds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // all actions in this receiver require active playlist
            if (!isPlaylistActive()) return;

            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name, so the
                // service must always send one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, steady time text at 0:00, an empty bar and
                    // the service's now-playing text while the stream opens.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been dropped in onStop, so it is found again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();

                        // A stopped player blanks the title unless it already shows the no-track
                        // text, which stays visible.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi refreshes duration and title and restarts the 1-second
                        // progress loop for the new playing state.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are rebound after every state change so per-track state shown by the
                // adapter stays current.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra(
                            "com.EvleVex.extra.SEEK_POSITION"
                            , 0
                    );
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.EvleVex.extra.NOW_PLAYING_TEXT"
                );

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);

                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.EvleVex.broadcast.ERROR".equals(action))
            {
                final String errorMsg = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorMsg != null) setTrackTitle(errorMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies results from the playlist manager service: loaded and expanded playlists replace
         * the activity's playlist and are synced to the playback service, a missing file triggers
         * expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sendToService is decided against the old playlist before replacement: true only
                // when the service exists and either has no playlist or holds one isSameAs the
                // current playlist.
                boolean sendToService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    sendToService = false;
                }

                // Modes are read before the replacement and applied to the loaded playlist, so
                // saved preferences override whatever modes the file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio408413_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back with the modes just applied.
                    savePlaylist();

                    if (sendToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            else if ("com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sendToService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    sendToService = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio408413_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sendToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.EvleVex.Audio408413.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the screen; other statuses are ignored. valueOf
                // throws for a status string that is not a PlaylistStatus name.
                final String status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    @Override
    public void onItemClick(
            int index
    ) {
        // Negative indices, such as -1 for a row no longer in the adapter, are ignored.
        if (index < 0) return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private boolean isPlaylistActive()
    {
        return audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu
            , int index
    ) {
        // Each added item uses its group id to name the action and its item id to carry the row
        // index, which onContextItemSelected decodes; an invalid index adds no items.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        final AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }

        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio; notification, alarm and share
        // depend only on their flags.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(
                    1
                    , index
                    , 0
                    , R.string.audio_context_menu_ringtone
            );
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(
            MenuItem item
    )
    {
        final int selectedItem = item.getItemId();
        // An item id of -1 carries no row index, so the selection is left to the superclass.
        if (selectedItem == -1) return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE
                                , selectedItem
                        );
                    } else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE
                                , selectedItem
                        );
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(
                                REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION
                                , selectedItem
                        );
                    } else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION
                                , selectedItem
                        );
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_ALARM
                                , selectedItem
                        );
                    } else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_PERMISSION_ALARM
                                , selectedItem
                        );
                    }
                }
                break;

            // Shares a text description of the chosen track; a missing playlist or item shows an
            // error toast and starts nothing.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            String nowPlayingText = formatNowPlaying(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(
                                        R.string.listening_to
                                        , AppConfig.getAppName(this, appNameId)
                                );
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this
                                    , R.string.error_could_not_get_selected_item
                                    , Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Records the item and shows the progress dialog; onPrepareDialog starts the matching
            // info task when the dialog is prepared.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and attaches a PendingIntent that starts
            // playback of that index when the download finishes; the bound cache service queues it
            // directly, otherwise a DOWNLOAD intent starts the service.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents that differ only in extras would otherwise match each
                        // other, and one would replace the other.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        // intent that starts playback once the download is ready
                        Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY"
                                , null
                                , this
                                , AudioService.class
                        );
                        playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", selectedItem);
                        playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX"
                                , Audio408413_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EvleVex.extra.TITLE", title);
                        }
                        // The play intent carries a second PendingIntent that reloads the saved
                        // playlist file, with its own request code from IdGenerator so it cannot
                        // collide with the autoplay intent.
                        Intent loadIntent = Audio408413_PlaylistManager.createLoadIntent(this
                                , "Audio408413_playlist.json");
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT"
                                , PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            }

                            else {
                                Intent cacheIntent = new Intent(
                                        "com.EvleVex.AudioCache.action.DOWNLOAD"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class
                                );
                                cacheIntent.putExtra(
                                        "com.EvleVex.extra.FROM_URI"
                                        , audioItem.uri
                                );
                                cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }

                        else {
                            Toast.makeText(this
                                    , R.string.error_unable_to_start_audio_service
                                    , Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    // Plain download without autoplay, through the bound service or a DOWNLOAD
                    // intent when unbound; non-cacheable and live items are ignored.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.EvleVex.AudioCache.action.DOWNLOAD"
                                    , null
                                    , getApplicationContext()
                                    , AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                    "com.EvleVex.extra.FROM_URI"
                                    , audioItem.uri
                            );
                            cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }

                        else audioCacheService.download(audioItem.uri);
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(selectedItem);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only on the service's current track of this playlist; they reset
            // start position and auto-play before sending the service's own action.
            case 16: {
                if (audioService != null
                        && playlist != null
                        && isPlaylistActive()
                        && playlist.isCurrentIndex(selectedItem)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case 17: {
                if (audioService != null
                        && playlist != null
                        && isPlaylistActive()
                        && playlist.isCurrentIndex(selectedItem)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Restarts a track from 0: the current active track seeks to 0 and its stored progress
            // is cleared; any other track only has its stored progress cleared, which needs the
            // cache service. Rows redraw only if something changed.
            case 18: {
                boolean result = false;

                if (audioService != null && playlist != null) {
                    if (isPlaylistActive() && playlist.isCurrentIndex(selectedItem)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        }
                        result = true;
                    }

                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        result = true;
                    }

                    if (result) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);

                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent that starts the service when unbound.
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.EvleVex.AudioCache.action.DELETE"
                                    , null
                                    , getApplicationContext()
                                    , AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                    "com.EvleVex.extra.FROM_URI"
                                    , audioItem.uri
                            );
                            startService(cacheIntent);
                        }

                        else audioCacheService.deleteCached(audioItem.uri);
                    }

                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void setAsSoundWithPermission(int requestCode, int selectedItem) {
        // Records the request, then ensures storage permission: with a rationale the user confirms
        // first, otherwise the system prompt appears and onRequestPermissionsResult finishes the
        // job. With permission already granted, the request code maps to a RingtoneManager type
        // and the sound is set at once.
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button requests permission with pendingRequestCode,
                                // which equals requestCode here; the negative button and
                                // cancelling both drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio408413.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE:
                setItemAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION:
                setItemAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_ALARM:
                setItemAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode
            , String[] permissions
            , int[] grantResults
    ) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_PERMISSION_ALARM: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode
                        , permissions
                        , grantResults
                );
            }
        }

        // done; reset pending variables
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void requestWriteSettingsThenSet(int requestCode, int selectedItem) {
        // Stores the request and asks the user to open the system write-settings screen for this
        // package; onActivityResult resumes or drops the request when the user returns.
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.EvleVex"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void showConfirmDialog(
            String message
            , DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener onCancelListener
    )
    {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(onCancelListener)
                .create();
        alertDialog.show();
    }

    private void setItemAsSound(
            int selectedItem
            , int soundType
    )
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType))
                    , Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(selectedItem)) {
                item = playlist.getItem(selectedItem);
            }

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this
                            , getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType))
                            , Toast.LENGTH_LONG
                    ).show();
                }

                else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this
                        , R.string.error_could_not_get_selected_item
                        , Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no runtime grant, so true; from M on
        // Settings.System.canWrite decides.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types used by this class are mapped; any other value
        // throws IllegalArgumentException.
        int stringResId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(stringResId);
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; only a reported phone type of
        // NONE, as on a tablet without a phone radio, gives false.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) result = false;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(
            Menu menu
    ) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(
                R.menu.audio_list_options_menu
                , menu
        );

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // Holding refreshMenuItem lets start and stop of the refresh animation work; a deferred
        // start recorded before the menu existed is replayed here.
        if (needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            final boolean startProgress = startProgressWhenReady;
            if (startProgress) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(
                menuInflater
                , menu
                , false
        );
    }

    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu
    )
    {
        final MenuItem playlistItem = menu.findItem(R.id.shuffle_mode);
        if (playlistItem != null)
        {
            final SubMenu playlistSubMenu = playlistItem.getSubMenu();
            if (playlistSubMenu != null)
            {
                final Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Any mode other than SEQUENTIAL marks the on entry.
                final MenuItem modeItem = playlistSubMenu.findItem(
                        (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                int subItemId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(subItemId);
                if (repeatSubMenuItem != null) repeatSubMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);
    }

    // stops the blinking and leaves the current time visible
    private void startBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.EvleVex.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else
            {
                 if (playlist != null)
                 {
                     playlist.previous();
                     final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) adapter.notifyDataSetChanged();
                 }

                 else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE
                        , getString(R.string.audio_shuffle_is_on)
                );
            }

            else
            {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL
                        , getString(R.string.audio_shuffle_is_off)
                );
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for the new mode.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK
                            , getString(R.string.repeating_current_song)
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS
                            , getString(R.string.repeating_all_songs)
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF
                        , getString(R.string.repeat_is_off)
                );
                break;
            }
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        final AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
            startService(intent);

            // With trackTitleView null, updatePlaybackUi takes the service's now-playing text
            // instead of the old status text.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection
                        , Context.BIND_AUTO_CREATE
                );
                return;
            }

            updatePlaybackUi();
        }
    }

    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    String title;
                    // A non-no-track status text is kept only when the title view is already
                    // cached; otherwise the service's now-playing text is fetched and shown.
                    if (trackTitleView != null
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = statusText;
                    }

                    else
                    {
                        title = audioService.getNowPlayingText();

                        setTrackTitle(title);
                    }

                    // -1 from the service means no position: the bar goes to 0 and the label keeps
                    // 0:00. The same -1 check applies to duration below.
                    int position = audioService.getCurrentPosition();

                    String positionString = "0:00";

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        positionString = TimeFormat.format(position);
                    }

                    else seekBar.setProgress(0);

                    setCurrentTimeText(positionString);

                    position = audioService.getDuration();

                    positionString = (position != -1) ? TimeFormat.format(position) : "0:00";

                    setTotalTimeText(positionString);

                    if (audioService.isPlaying())
                    {
                        seekBar
                            .postDelayed(progressRunnable, 1000)
                        ;
                    }
                }

                else seekBar.setProgress(0);

                // Only user drags seek, and only while this playlist is active; programmatic
                // progress updates have fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlaylistActive();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        ProgressDialog trackInfoDialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info
                        , null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView
                        )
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
            }

            case GETTING_TRACK_INFO_DIALOG: {
                trackInfoDialog = new ProgressDialog(this);

                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);

                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;

                            // Removing the dialog makes the next showDialog build a fresh one, so
                            // a cancelled fetch does not leave a stale dialog to reuse.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                result = trackInfoDialog;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    void showTrackInfo(
            final AudioItem trackItem
            , final TrackInfo2 trackInfo
    ) {
        pendingInfoTask = null;
        pendingItem = null;

            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                        String shoutcast;

                        // Comparison with TrackInfo2.empty() is by identity. Example: a song title
                        // "S" gives the item title, two line separators, then "S"; a status of 0
                        // picks the offline text, any other value the online text.
                        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                            final String newLine = System.getProperty("line.separator");

                            trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                                    ? trackItem.title + newLine + newLine + trackInfo.getSongTitle()
                                    : trackItem.title;
                            final String statusFormat = (trackInfo.status != 0) ?
                                    getString(R.string.metadata_status_online)
                                    : getString(
                                            R.string.metadata_status_offline);
                            shoutcast = statusFormat + newLine
                                    + getString(
                                    R.string.metadata_current_listeners
                                    , trackInfo.currentListeners, trackInfo.uniqueListeners)

                                    + newLine
                                    + getString(
                                    R.string.metadata_peak_listeners
                                    , trackInfo.peakListeners)

                                    + newLine
                                    + getString(
                                    R.string.metadata_max_listeners
                                    , trackInfo.maxListeners)

                                    + newLine
                                    + getString(
                                    R.string.metadata_bitrate, trackInfo.bitrate)
                            ;

                        }

                        else

                        {
                            trackInfoTitle = trackItem.title;
                            shoutcast = "";
                        }

                        // Artist, album and year are always blank after this, so onPrepareDialog
                        // hides those sections.
                        trackInfoShoutcast = shoutcast;

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription = trackItem.description;

                        // A fresh result starts scrolled to the top; only a restored dialog reuses
                        // a saved offset.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);

                        isNewFailure(trackItem.uri);
                    }
                });
            }
    }

    private boolean isNewFailure(String failedLocation)
    {
        boolean result = false;
        if (failedLocation != null)
        {
            // if the last bad location is not the same as the given
            // location it is a new failure
            result = !failedLocation.equals(
                    lastBadUrl
            );
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Each section follows one rule: an empty or null value hides its heading, divider
            // line and text, a non-empty value shows all three.
            if (showingTrackInfo && trackInfoView != null)
            {
                // set fields
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                        getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; scrolling earlier would have no room to move.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // Live streams get remote info unless isNewFailure says the uri matches the last
            // failure, in which case empty info is shown at once. Other items use AssetInfoTask
            // for bundled assets and StreamInfoTask for everything else.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null)
            {
                if (trackItem.source.isLiveStream())
                {
                    if (!isNewFailure(trackItem.uri))
                    {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                    else
                    {
                        pendingItem = trackItem;

                        final RemoteInfoTask.ResultListener listener = new Audio408413$16(this, trackItem);

                        RemoteInfoTask
                                 task = new RemoteInfoTask(
                                        listener
                        );
                        pendingInfoTask = task;
                        String location = trackItem.uri;
                        task.execute(new String[] { location });
                    }
                }

                else
                {
                    pendingItem = trackItem;

                    final TrackInfoListener listener = new Audio408413$17(this, trackItem);
                    final boolean isAssetFile = trackItem.isAsset();
                    if (isAssetFile) {
                        AssetInfoTask task = new AssetInfoTask(
                                listener
                        );
                        pendingInfoTask = task;
                        try {
                            String name = trackItem.uri;
                            // Example: folder "music" and uri "a.mp3" give the asset name
                            // "music/a.mp3"; a null or empty folder leaves the uri as is.
                            final String folderName = (playlist != null) ? playlist.folder : null;

                            if (folderName != null && !"".equals(folderName)) {
                                name = folderName + "/" + name;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(
                                    name
                            );
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio408413$18(this, trackItem));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(
                                listener
                        );
                        pendingInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            }

            else
            {
                if (handler != null)
                {
                    handler.post(new Audio408413$19(this));
                }
            }
        }
    }

    private void setPlaylistMode(
            Playlist.ShuffleMode playlistMode
            , String resultDescription
    ) {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlist2 = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (playlist2 != null)
        {
            playlist2.shuffleMode = playlistMode;

            // The service's list is reshuffled only when hasSameOrder reports an order different
            // from the activity's list, or when there is no activity playlist.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!playlist2.hasSameOrder(playlist))
                    {
                        playlist2.shuffle();
                    }
                }

                else playlist2.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null)
        {
            SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (resultDescription != null && resultDescription.length() > 0)
        {
            showToast(resultDescription);
        }
    }

    private void setRepeatMode(
            Playlist.RepeatMode repeatMode
            , String resultDescription
    ) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null)
        {
            SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (resultDescription != null && resultDescription.length() > 0) showToast(resultDescription);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        final ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleView.setColorFilter(
                            inactiveColor
                            , PorterDuff.Mode.SRC_IN) ;
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(
                            activeColor
                            , PorterDuff.Mode.SRC_IN) ;
                    break;

                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleView.setColorFilter(
                            inactiveColor
                            , PorterDuff.Mode.SRC_IN) ;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(
                            inactiveColor
                            , PorterDuff.Mode.SRC_IN) ;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatView.setColorFilter(
                            activeColor
                            , PorterDuff.Mode.SRC_IN);
                    break;
                
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    // The tint set here is replaced at once by the SRC_IN filter on the next
                    // statement.
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(
                            activeColor
                            , PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(
                            inactiveColor
                            , PorterDuff.Mode.SRC_IN) ;
            }
        }
    }

    private void showToast(String msg)
    {
        if (msg == null || msg.length() == 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(msg);
            toast.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track
                        , Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Share text prefers the service's track: the listening-to text for a real title, then
            // the uri for remote items. Without a service track the playlist's current item is
            // formatted; an empty result falls back to the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    String themeName = AppConfig.getAppName(this, appNameId);
                    nowPlayingText = getString(R.string.listening_to, themeName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT
                        , nowPlayingText
                );

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                // stop audio service, if any
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction()
                            , null
                            , this
                            , audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;

                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private String formatNowPlaying(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the non-empty parts, appends the uri for
        // remote items, and wraps the result in the listening_to string. Example: title "Song",
        // artist "Artist", album "Album" gives "Song (Artist, Album)"; an item without a title
        // uses its uri.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (!hasArtist && !hasAlbum && !hasYear) nowPlayingText = title;
                else {
                    nowPlayingText = title + " (";
                    boolean nextPart = false;
                    if (hasArtist) {
                        nowPlayingText += artist;

                        nextPart = true;
                    }
                    if (hasAlbum) {
                        if (nextPart) nowPlayingText += ", ";
                        nowPlayingText += album;

                        nextPart = true;
                    }
                    if (hasYear) {
                        if (nextPart) nowPlayingText += ", ";
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                String location = audioItem.uri;
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += location;
                }
            } else {
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // Every path, including an empty result, goes through this format, so the returned text
        // always contains the listening_to wording.
        nowPlayingText = getString(
                R.string.listening_to
                , nowPlayingText
        );

        return nowPlayingText;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
