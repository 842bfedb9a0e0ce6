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
import android.content.res.Resources;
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
 * Gets clicks from the control buttons through onClick, and row taps and long-press menus from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu.
 */
public class Audio620138 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs opened with showDialog; each is built once in onCreateDialog and
     * refilled in onPrepareDialog on every show, and removeDialog drops it so the next show builds
     * it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the codes 1 to 3 that onRequestPermissionsResult handles.
     */
    private static final int WRITE_SYSTEM_SETTINGS_REQUEST = 50;

    private static boolean startupFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name resource is not looked up yet; onCreate fills it once, and the share
     * actions use it for the fallback text.
     */
    int appNameId = -1;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view; saved with the instance state and applied
     * by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Text for the rows of the track info dialog; showTrackInfo fills them and they go through the
     * saved state, so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose track info is being fetched; a non-null value marks the progress dialog as
     * owed, and it is saved as a Parcelable so the fetch can resume after recreation.
     */
    AudioItem pendingItem;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position carried across the
     * write-settings screen and the storage permission prompt; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * The running info fetch; it is cancelled and cleared when the progress dialog is cancelled
     * and in onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Background reconciliation of cache states, started after the cache service connects or the
     * list is rebound, and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView; onServiceConnected may swap it for the service's own
     * object so both work on one instance.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * The refresh action, kept only while the menu holds it; null means the menu is not built yet
     * or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for while refreshMenuItem was still null;
     * onCreateOptionsMenu starts it once the item exists.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the menu; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * decides reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a list and a started-but-idle service exist; it is
     * cleared whichever path handles it.
     */
    private boolean pendingPlayFirst;
    private TextView titleView;
    /**
     * Last text put in the title view, kept even while the view is missing so it can be saved and
     * compared with the no-track placeholder.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    /**
     * URL that live-stream info lookups skip; volatile so a write made on another thread is seen
     * when isDifferentFromLastHtml reads it on the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * applyThemeColor overwrites both colors before any control is tinted, and the shuffle and
     * repeat icons pick between them per mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested covers the gap between
     * bindService and that callback so onStart does not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the per-track context actions and the share menu; each one is checked when the
     * menu is built and again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Both service references come from the binders in the connection callbacks and stay null
     * until then, so every caller checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Which visibility the next blink tick applies to the current-time view; the blink runnable
     * flips it after each tick.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the track info dialog is meant to be up; OK and cancel clear it, and it is saved
     * so a recreated activity can reopen the dialog.
     */
    boolean trackInfoShowing;
    /**
     * Created on the UI thread with the activity, so runnables posted from task callbacks run on
     * the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * lastRotation is the display rotation read in onCreate; autoPlayTrack is the AutoPlayTrack
     * extra, with -1 for none.
     */
    private int lastRotation = -1, autoPlayTrack = -1;
    private int toolbarColor;

//=============================================================================
// onCreate() initializes the activity
//=============================================================================
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager must exist before onStart registers the receivers on it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620138_activity_title);

        // Swaps the placeholder for the music control bar; NO_ID lets the inflated root keep the
        // id from its own layout, which onToolbarSwatchReady looks up later.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        // The other control buttons only need this activity as listener; onClick tells them apart
        // by view id, and a button missing from the layout is skipped.
        ImageButton iButton = (ImageButton)findViewById(R.id.prev);
        if (iButton != null)
            iButton.setOnClickListener(this);

        iButton = (ImageButton)findViewById(R.id.next);
        if (iButton != null)
            iButton.setOnClickListener(this);

        iButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iButton != null)
            iButton.setOnClickListener(this);

        iButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (iButton != null)
            iButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change;
        // the view is assumed present, as later code uses it without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once, while the field still holds its -1 marker.
        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        // showDialog notes that a dialog was up before recreation, either the info dialog or a
        // pending fetch; it makes the playlist reload below ask for maxAge 0.
        boolean showDialog = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showDialog = trackInfoShowing;
            // The key string is used as it stands and must match the one written in
            // onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showDialog = true;
            }
            // Dialog text is restored so a reshown info dialog displays the same content without
            // fetching it again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title bar text is put back straight away, before the service connects and
            // updatePlaybackUi may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags keep refresh-action state across recreation; onCreateOptionsMenu
            // reads them when the menu is rebuilt.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may name a track to start; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        android.content.ContextWrapper context = this;

        pendingPlayFirst = false;
        // When the playlist manager is idle, this decides where the list comes from: an expandable
        // list is loaded from its saved file, and otherwise it is built right here from resources.
        if (!Audio620138_PlaylistManager.isLoadingOrExpanding(context)) {
            playlistExpandable = Playlist.isExpandable(context,
                R.array.Audio620138_track_types, R.array.Audio620138_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000;  // milliseconds in a day
                // With a dialog open before recreation the load asks for a maximum age of 0
                // instead of a day.
                if (trackInfoShowing || showDialog) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // The non-expandable path builds the list synchronously from the file, title,
                // description and type arrays, using the saved shuffle and repeat modes, and binds
                // it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
                expander.id = "Audio620138/playlist_20";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(context,
                        R.array.Audio620138_track_files,
                        R.array.Audio620138_track_titles, R.array.Audio620138_track_descriptions,
                        R.array.Audio620138_track_types);
                // The owner class name lets the service side link the list back to this activity.
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else {  // isLoadingOrExpanding == true
            // While a load or expansion is running, a fresh start works out the flags again, but a
            // recreated activity keeps the values read from the bundle; only an expansion shows
            // the spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(context,
                    R.array.Audio620138_track_types, R.array.Audio620138_track_files);
            }
            if (Audio620138_PlaylistManager.isExpanding(context)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Get default Display object from WindowManager
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 tells applyThemeColor to take the active color from the toolbar theme rather than
        // from a given color.
        applyThemeColor(-1);
    }

//=============================================================================
// onCreateDialog() creates new dialogs
//=============================================================================
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once; id values other than the two constants go to the base
        // class.
        Dialog dialog = null;
        switch (id) {
            // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it on
            // each show. OK and back-cancel both clear trackInfoShowing, so a later save does not
            // bring it back.
            case DIALOG_TRACK_INFO:
                View layout = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress while info is fetched. Cancelling it stops the task and
                // clears pendingItem, and removeDialog makes the next show build a fresh dialog
                // whose prepare step starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

//=============================================================================
// onPrepareDialog() is called at every showDialog()
//=============================================================================
    protected void onPrepareDialog(int id, Dialog dlg) {
        // Runs on every show. The info dialog copies the stored fields into its rows; the progress
        // dialog starts the fetch for pendingItem.
        super.onPrepareDialog(id, dlg);
        if (id == DIALOG_TRACK_INFO) {
            // The rows are filled only while the dialog is flagged as showing and its view has
            // been inflated.
            if (trackInfoShowing && trackInfoView != null) {
                final View layout = trackInfoView;

                TextView tv = (TextView)layout.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the no-title string, so the title row is never
                    // blank.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(text);
                }

                // Each optional field shows or hides its heading, divider and text together; for
                // example an empty trackInfoArtist sets all three artist views to GONE, so no
                // empty heading is left behind.
                View view = layout.findViewById(R.id.artist_heading);
                View line = layout.findViewById(R.id.artist_line);
                tv = (TextView)layout.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                view = layout.findViewById(R.id.album_heading);
                line = layout.findViewById(R.id.album_line);
                tv = (TextView)layout.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                view = layout.findViewById(R.id.year_heading);
                line = layout.findViewById(R.id.year_line);
                tv = (TextView)layout.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                view = layout.findViewById(R.id.shoutcast_heading);
                line = layout.findViewById(R.id.shoutcast_line);
                tv = (TextView)layout.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                view = layout.findViewById(R.id.description_heading);
                line = layout.findViewById(R.id.description_line);
                tv = (TextView)layout.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text
                        // rather than during prepare, when the scroll view has no content height
                        // yet.
                        final ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollview);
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
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live URL equal to lastBadUrl is not fetched again. The info dialog then
                // opens with TrackInfo2.empty(), which showTrackInfo treats as having no server
                // data. A null URL takes the same path, because isDifferentFromLastHtml returns
                // false for it.
                if (item.source.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;// set this before starting the RemoteInfoTask
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new AudioResultListener(this, item));
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;// set this before starting the task
                    // Bundled assets are opened by descriptor; a non-empty playlist folder is put
                    // in front of the URI, so folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoCallback(this, item));
                        metadataTask = assetTask;
                        String filePath;
                        try {
                            filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ErrorInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other non-live item has its metadata read from the URI by
                        // StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoCallback(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new ClearInfoRunnable(this));
                }
            }
        }
    }
    
//=============================================================================
// onStart() is called when the activity starts or restarts
//=============================================================================
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, as preferences may change while the
        // activity is stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start; the START action carries PLAYER_TYPE 0, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.EvleVex.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers go through the local broadcast manager, so only broadcasts sent inside
        // this app arrive; each is registered only while its field is null, and onStop unregisters
        // and clears it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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

        // Playlist manager broadcasts carry the outcome of load, expand and save requests made by
        // loadPlaylist, expandPlaylist and savePlaylistFile.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.Audio620138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvleVex.Audio620138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvleVex.Audio620138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvleVex.Audio620138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvleVex.Audio620138.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls in line with the service now; if it is not bound yet this shows the
        // idle state until onServiceConnected calls it again.
        updatePlaybackUi();
    }

//=============================================================================
// onResume() is called whenever the activity is restored from its hibernized state
//=============================================================================
    public void onResume() {
        super.onResume();
    }

//=============================================================================
// onRestart() is called when the activity restarts after being stopped
//=============================================================================
    protected void onRestart()
    {
        super.onRestart();
        // Coming back from stopped, an expandable list follows the manager's last status: EXPANDED
        // asks for a new expansion, SAVED reloads the file with a one-day maximum age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio620138_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;  // milliseconds in a day
                loadPlaylist(maxAge);
            }
        }
    }

//=============================================================================
// onUserLeaveHint() is called when Home button is pressed
//=============================================================================
    protected void onUserLeaveHint() {
    }

//=============================================================================
// onToolbarSwatchReady()
//=============================================================================
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // -1 means no title color came with the swatch, so the control bar keeps its background;
        // the body color is always passed on to recolor the controls.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyTextColor);
    }

//=============================================================================
// applyThemeColor()
//=============================================================================
private void applyThemeColor(int bodyTextColor) {
    // -1 asks for the toolbar theme's primary color; if no theme resolves, activeColor keeps its
    // previous value.
    if (bodyTextColor == -1) {
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            bodyTextColor = activeColor = ThemeUtils.getPrimaryColor(themedContext);
        }
    }
    else {
        activeColor = bodyTextColor;
    }
    // The inactive color starts equal to the active one and becomes the theme's secondary color
    // derived from it when a toolbar theme exists.
    inactiveColor = activeColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, themeId);
        inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
    }

    // Set the controls to specific color, if found

    ImageView v = (ImageView)findViewById(R.id.play);
    if (v != null) {
        v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView) findViewById(R.id.pause);
    if (v != null) {
        v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
        tv.setTextColor(activeColor);
    }

    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
        tv.setTextColor(activeColor);
    }

    v = (ImageView) findViewById(R.id.prev);
    if (v != null) {
        v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView) findViewById(R.id.next);
    if (v != null) {
        v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView) findViewById(R.id.indicator_shuffle);
    if (v != null) {
        v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null) {
        v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) {
        tv.setTextColor(activeColor);
    }
}

//=============================================================================
// onPause() is called before the activity is shut down
//=============================================================================
    public void onPause()
    {
        super.onPause();
        // The list position and the playlist state are written on every pause, so
        // restoreListScroll can return to them when the list is bound again.
        saveListState();
        retaining = false;
    }

//=============================================================================
// onSaveInstanceState()
//=============================================================================
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending item is saved only while a fetch is outstanding; on restore it makes onCreate
        // treat a dialog as open.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Uses the same key that onCreate reads, unchanged.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // last stored value is written below only when it was written before.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollLayout != null) {
                trackInfoScrollY = scrollLayout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh flags and the status text let the menu and title bar look the same after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

//=============================================================================
// onRestoreInstanceState()
//=============================================================================
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
    } 
    
//=============================================================================
// onRetainCustomNonConfigurationInstance() saves the activity state
//=============================================================================
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause resets the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

//=============================================================================
// onStop() is called when the activity is no longer visible
//=============================================================================
    public void onStop()
    {
        super.onStop();
        // An expandable list is written to its file on stop, unless the manager is already saving
        // or expanding and would race this save.
        if (playlistExpandable && !Audio620138_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The cache sync is cancelled before the cache service is unbound; its loop checks
        // isCancelled between items.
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering and nulling each receiver lets onStart register a new one.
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

        // Cached views are dropped so the next setTrackTitle and updatePlaybackUi look them up
        // again; the refresh spinner is stopped because the menu may be rebuilt.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

//=============================================================================
// onBackPressed() is called when the hardware Back key is pressed
//=============================================================================
    public void onBackPressed() {
        super.onBackPressed();
    }
    
//	Add the audio list options menu
//---------------------------------------------------------------------------------------------
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        
        // With sharing on, the share item is always shown on the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);            
        }
        
        // The refresh item is kept only for lists that can be expanded; an animation requested
        // before the menu existed starts now that the item is known.
        if (refreshNeeded) {
            MenuItem item = menu.findItem(R.id.refresh);
            refreshMenuItem = item;
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(mi, menu, false);
    }
    
//=============================================================================
// getHandleCustomWindowColor()
//=============================================================================
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
//=============================================================================
// onPrepareOptionsMenu() sets the checked item in the Shuffle/Repeat submenus
//=============================================================================
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the current mode: any shuffle mode other than SEQUENTIAL
        // checks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
        int resId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
//=============================================================================
// onOptionsItemSelected()
//=============================================================================
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items set retValue; the rest go to the base class.
        int id = item.getItemId();
        boolean retValue = false;
        switch (id) {
            // Refresh saves the list position first and then asks the manager for a new expansion,
            // which also starts the spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            // Stop goes through the service's own stop action, started as a service intent.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;

            case R.id.share:
            {
                // Share text comes from the playing track's now-playing text plus the URI of a
                // remote item; for example "Song" on a remote item gives the listening_to text for
                // "Song" followed by a space and its URI.
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (s.length() > 0) s = s + " ";
                        s = s + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If nothing is playing, send the current track name
                    AudioItem audioItem = playlist.getCurrentItem();
                    s = formatNowPlaying(audioItem);
                }
                // Empty share text falls back to the listening_to text with the app name.
                if (s.length() == 0) {
                    String appName = AppConfig.getAppName(this, appNameId);
                    s = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);

                retValue = true;
                break;
            }
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                retValue = true;
                break;
            // Shuffle choices leave retValue false, so the base class also gets the item after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices are handled only while a playlist exists; without one the item goes
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;
            default:
                break;
        }

        if (retValue) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
//=============================================================================
// onActivityResult() is called when the write settings screen returns
//=============================================================================
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is now held, a pending sound
        // request moves on to the storage permission step; if not, the request is dropped.
        switch (requestCode) {
            case WRITE_SYSTEM_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

//=============================================================================
// onRequestPermissionsResult() is called after the user responds to the permissions request
//=============================================================================
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Check which request we're responding to
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types that setSoundWithPermission passed as
            // request codes, so each maps to its RingtoneManager type once storage access is
            // granted.
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted, denied or unknown, so it
        // cannot fire later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

//=============================================================================
// onContextItemSelected() handles the track context menu
//=============================================================================
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue = true;
        // The item id carries the track position and the group id the action code, as
        // onCreateItemContextMenu builds them. An id of -1 belongs to another menu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids: 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13 download or cancel, 14
        // to 18 control playback, 19 deletes a cached file.
        AudioItem audioItem = null;
        int code = item.getGroupId();
        switch (code) {
            case 1: // Ringtone:
                // Each sound type is acted on only while enabled. With write-settings access it
                // goes to the storage permission step; without it the user is first asked to open
                // the settings screen, and both paths store the request as pending.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsAction(1, index);
                    }
                }
                break;
            case 2: // Notification Sound:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsAction(2, index);
                    }
                }
                break;
            case 3: // Alarm Sound:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsAction(3, index);
                    }
                }
                break;
            // Shares the chosen track's formatted text, or the app-name text when it is empty; a
            // missing item or playlist gives an error toast instead.
            case 4: {  // Share Track:
                if (shareTrackEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String s = formatNowPlaying(audioItem);
                            String extra = s;
                            if (extra.length() == 0) {
                                String appName = AppConfig.getAppName(this, appNameId);
                                extra = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                        } else {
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
            }

            // Info sets pendingItem and then shows the progress dialog, whose prepare step starts
            // the fetch for that item.
            case 6: {  // Track Info:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download then play: only cacheable, non-live items. A PLAY intent for this track is
            // wrapped as a PendingIntent for the cache service to fire after the download.
            case 11: // Download:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator, so it is
                        // not merged with an earlier one built from a similar intent.
                        int requestCode = IdGenerator.next();
                        Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", playlist.id);
                        }
                        String playlistActionPrefix = Audio620138_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", playlistActionPrefix);
                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.EvleVex.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file, so the service side can rebuild the list to play from.
                        Intent loadIntent = Audio620138_PlaylistManager.createLoadIntent(this, "Audio620138_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingPlayIntent != null) {
                            // The bound cache service is called directly when connected; otherwise
                            // a DOWNLOAD intent with AUTOPLAY starts the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                                // Start downloading and auto-play
                                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same checks as above, but the download only fills the cache and nothing plays
            // afterward.
            case 12: // Download, no autoplay:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                            // Start downloading but no auto-play
                            intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel works only through the bound cache service; with no connection it does
            // nothing.
            case 13: // Cancel:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and Resume both start the track from the beginning through playTrack.
            case 14: // Play:
            {
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: // Resume
            {
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the service holds this list and the chosen row is its current
            // track; startPosition 0 and auto-play off are set before the pause intent.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop has the same checks and service setup as Pause, then sends the stop action.
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds a track: the current one is seeked to 0 and its cached progress reset; for
            // any other row only the cached progress is reset. The list is redrawn if anything
            // changed.
            case 18: { // Playing/paused
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean changed = false;
                    if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String url = playlist.getUri(index);
                            cacheService.setItemProgress(url, 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        // Not current playlist, just reset the progress
                        String url = playlist.getUri(index);
                        cacheService.setItemProgress(url, 0);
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
            }
            // Delete removes the cached file through the bound service, or starts the cache
            // service with a DELETE intent when not connected.
            case 19: // Delete:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                retValue = super.onContextItemSelected(item);
                break;
        }

        return retValue;
    }
        
//=============================================================================
// refreshTrackList() binds the playlist to the list and restores scroll
//=============================================================================
    private void refreshTrackList()
    {
        // Binds the playlist to the RecyclerView, restores scroll, syncs cache states and carries
        // out any pending auto-play.
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only hand it the new playlist, keeping the same adapter.
        if (recyclerView.getAdapter() == null) {
            Context context = this;
            recyclerView.setAdapter(new PlaylistAdapter(context, this, this,
                    playlist,
                    R.layout.audio_list_row_audio620138));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Scroll is restored after binding so the stored position refers to the new rows.
        restoreListScroll();
        // The list came after the cache service connected: sync it with the cache now.
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null) {
            // The requested track is played only when the service is stopped, or is paused on a
            // different list. Either way autoPlayTrack is reset so the request fires at most once.
            // Without a bound service it stays set for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither an auto-play track nor a play-first request there is nothing more
                // to do.
                if (!pendingPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            pendingPlayFirst = false;
        }
    }
    
//=============================================================================
// updateShuffleIcon()
//=============================================================================
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // SEQUENTIAL and any other mode reset the drawable and use the inactive tint; SHUFFLE
            // only changes the tint to the active color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

//=============================================================================
// setShuffleMode()
//=============================================================================
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        // The activity's list takes the mode and is reshuffled when it becomes SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        // The service's list takes the same mode; it is shuffled again only when the activity has
        // no list or hasSameOrder reports the two lists differ.
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !pl.hasSameOrder(playlist))) {
                pl.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The mode name is saved under PLAYLIST_MODE, where loadSavedShuffleMode reads it; commit
        // writes it before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A toast shows only for a non-empty text; the menu passes null, so choosing from the menu
        // shows none.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
//=============================================================================
// updateRepeatIcon()
//=============================================================================
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted
            // active; OFF and any other mode use the plain drawable tinted inactive.
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

//=============================================================================
// setRepeatMode()
//=============================================================================
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        // Repeat mode goes to the service and to the activity's list, so both ends agree whichever
        // one advances tracks.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Saved under REPEAT_MODE for loadSavedRepeatMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
//=============================================================================
// expandPlaylist() starts PlaylistManager in playlist expander mode
//=============================================================================
    private void expandPlaylist()
    {
        // The manager gets a freshly built expander through its static setCurrentPlaylist and the
        // four resource array ids in the intent, expands it on its side and saves the result to
        // the named file.
        Intent intent = new Intent("com.EvleVex.Audio620138.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio620138_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio620138/playlist_20";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio620138_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620138_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620138_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620138_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620138_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio620138_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

//=============================================================================
// loadPlaylist() starts PlaylistManager in loader mode
//=============================================================================
    private void loadPlaylist(long maxAge)
    {
        // The manager reads the saved file with the given maximum age in milliseconds and answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one leads to expandPlaylist.
        Intent loadIntent = new Intent("com.EvleVex.Audio620138.PlaylistManager.action.LOAD", null,
                this, Audio620138_PlaylistManager.class);
        loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio620138_playlist.json");
        loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
 
//=============================================================================
// savePlaylistFile() starts PlaylistManager in saver mode
//=============================================================================
    private void savePlaylistFile()
    {
        // The list is handed over through the manager's static slot before the SAVE intent starts.
        Intent intent = new Intent("com.EvleVex.Audio620138.PlaylistManager.action.SAVE", null,
                this, Audio620138_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio620138_playlist.json");
        Audio620138_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
//=============================================================================
// restoreListScroll() restores the list's scroll position
//=============================================================================
    private void restoreListScroll() 
    {
        // Uses this activity's own preferences file; a missing listIndex scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

//=============================================================================
// saveListState() caches the list's view state
//=============================================================================
    private void saveListState()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so a
            // later scroll stays in range.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are stored next to the scroll position when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",  playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reloads the content ad into the same container as in onCreate once the delayed load fires.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

//=============================================================================
// onDestroy()
//=============================================================================
    public void onDestroy() {

        // The info task is cancelled and the service reference dropped, so nothing here is touched
        // after the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

//=============================================================================
// canWriteSettings() checks if the Ringtone Settings can be changed
//=============================================================================
    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the special write-settings grant; earlier
        // versions need nothing extra, so this returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
//=============================================================================
// hasTelephony() checks if the device has phone service
//=============================================================================
    private boolean hasTelephony() {
        final TelephonyManager telephonyMgr = 
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is counted as having telephony; only PHONE_TYPE_NONE hides
        // the ringtone action.
        return telephonyMgr == null ||
                telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

//=============================================================================
//  isExternalStorageMounted()
//=============================================================================
    private static boolean isExternalStorageMounted() {

        // Setting a sound needs mounted external storage; any other storage state counts as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
//=============================================================================
// setCurrentTimeText()
//=============================================================================
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; when the layout lacks it the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
//=============================================================================
// setTotalTimeText()
//=============================================================================
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
//=============================================================================
// setTrackTitle()
//=============================================================================
    private void setTrackTitle(String text) {
        // statusText is stored before the view check, so the text is saved and compared even while
        // the title view is missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
//=============================================================================
// startRefreshAnimation()
//=============================================================================
    private void startRefreshAnimation() {
        // Without a menu item yet the request is only remembered in refreshAnimating; with one the
        // action view is expanded and the flag cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }
    
//=============================================================================
// stopRefreshAnimation()
//=============================================================================
    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists and always clears the pending request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
    
//=============================================================================
// stopBlinkingText() leaves the current time visible
//=============================================================================
    private void stopBlinkingText() {
        // Stops the blink timer and leaves the time text visible, since blinking may have stopped
        // it while invisible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
//=============================================================================
// isCurrentPlaylistPlaying() checks if the service plays this playlist
//=============================================================================
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist as this activity, whatever its playback
        // state; callers use it to tell whether service events and controls belong to this list.
        if (audioService == null || playlist == null) return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

//=============================================================================
// cachedFileExists() checks if a cached file is on disk
//=============================================================================
    private boolean cachedFileExists(String fileName) {
        // False for a missing service or an empty name; otherwise checks the path the cache
        // service gives for that file name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

//=============================================================================
// showToast()
//=============================================================================
    private void showToast(String str) {
    
        // Reuse a single Toast for all messages
        if (str != null && str.length() > 0) {
            // One Toast is reused, so a new message replaces the shown text instead of queueing
            // another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }
    
//=============================================================================
// formatNowPlaying()
//=============================================================================
    private String formatNowPlaying(AudioItem audioItem) {
        // Builds share text: the title plus a bracket of whatever of artist, album and year exist,
        // then the URI for remote items; for example title "Song", artist "A", year "1999" gives
        // "Song (A, 1999)".
        String title = "";
        if (audioItem != null) {
            String extra = "";
            String title0 = audioItem.title;
            if (title0 != null && title0.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    extra += " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += (", " + album);
                        }
                        if (hasYear) {
                            extra += (", " + year);
                        }
                    }
                    else {
                        if (hasAlbum) {
                            extra += album;
                            if (hasYear) {
                                extra += (", " + year);
                            }
                        }
                        else {
                            if (hasYear) {
                                extra += year;
                            }
                        }
                    }
                    extra += ")";
                }
                title = title0 + extra;
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

//=============================================================================
// playTrack()
//=============================================================================
    private void playTrack(int position) {
        // The list's current index is set before the service is told, so the adapter and the
        // service's list agree on the track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter so a position outside the bound rows plays nothing;
        // without a service nothing is sent either.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is dropped so the next title update looks it up again; if the
                // service is not bound yet, binding with the same intent brings it up.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

//=============================================================================
// updatePlayPauseButtons()
//=============================================================================
    private void updatePlayPauseButtons(boolean forcePause) {
        // The pause button shows only when playback is flagged and the service holds this list;
        // otherwise the play button shows.
        boolean pause = forcePause && isCurrentPlaylistPlaying();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

//=============================================================================
// showTrackInfo()
//=============================================================================
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {

        // Called when a fetch finishes; the task and pending item are cleared at once, and the
        // dialog work is posted to the UI thread.
        metadataTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog opens, so a later
                    // fetch builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String value = "";
                    // TrackInfo2.empty() is compared by identity and means no server data; then
                    // only the item title and description are shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String delim = System.getProperty("line.separator");
                        int len = trackInfo.getSongTitle().length();
                        // A non-empty song title from the server is added under the item title
                        // after a blank line.
                        String title = (len > 0) ? audioItem.title + delim + delim + trackInfo.getSongTitle() : audioItem.title;
                        trackInfoTitle = title;
                        // Server status, listener counts, peak, maximum and bitrate go into the
                        // shoutcast row, one per line.
                        value = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = value;
                    // Artist, album and year are cleared and scroll reset, so values from an
                    // earlier track do not show in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

//=============================================================================
// isDifferentFromLastHtml()
//=============================================================================
    private boolean isDifferentFromLastHtml(String url) {
        // A null URL always returns false. A non-null URL returns true when lastBadUrl is null.
        boolean retValue = false;
        if (url != null) {
            retValue = !url.equals(lastBadUrl);
        }
        return retValue;
    }

//=============================================================================
// showConfirmDialog()
//=============================================================================
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yes,
                                   DialogInterface.OnCancelListener cancel) {

        // The yes listener gets both buttons and branches on which one; back-cancelling goes to
        // the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yes)
                .setNegativeButton(android.R.string.no, yes)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }
    
//=============================================================================
// setSoundWithPermission()
//=============================================================================
    private void setSoundWithPermission(final int type, int index) {
    
        // The request is stored first so the dialog callbacks and onRequestPermissionsResult can
        // pick it up.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        // The sound type is the permission request code, so onRequestPermissionsResult maps it
        // straight back to a RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // Positive asks for the permission using the stored type as request code; any
                // other button drops the pending request.
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio620138.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, yesListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // With storage access already held the sound is set at once and the pending request
            // cleared.
            switch (type) {
                case 1:
                    setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
//=============================================================================
// requestWriteSettingsAction()
//=============================================================================
    private void requestWriteSettingsAction(final int type, int index) {
    
        // Stores the request, then asks the user whether to open the write-settings screen for
        // this package; the answer returns through onActivityResult with
        // WRITE_SYSTEM_SETTINGS_REQUEST.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.EvleVex"));
                        startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_REQUEST);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, yesListener, cancelListener);
    }
    
//=============================================================================
// setSoundFromTrack()
//=============================================================================
    private void setSoundFromTrack(int index, int type) {
    
        // Checks run in order, each ending with a toast: storage mounted, a playlist, a valid
        // index, not a live stream, and telephony for ringtones; only then does SetRingtoneService
        // start with the item, folder and type.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
//=============================================================================
// progressRunnable updates the seek bar every second while playing
//=============================================================================
    private Runnable progressRunnable = new Runnable()
    {
        // Updates the seek bar and time text, then reposts itself after 1000 ms only while the
        // service is playing, so the loop ends on pause or stop.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

//=============================================================================
// blinkHelper toggles the visibility of the current time
//=============================================================================
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        // Each tick applies blinkVisible to the time view and then flips it, so the view
        // alternates between visible and invisible.
        public void run() {
            if (currentTimeView != null) {
                int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

//=============================================================================
// getSoundTypeName()
//=============================================================================
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    
//=============================================================================
// getPrefs() returns shared preferences
//=============================================================================
    private SharedPreferences getPrefs() {
        // A named file shared by every activity that opens it under this name, unlike
        // getPreferences, which is per activity.
        return getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
    }
    
//=============================================================================
// getShuffleMode()
//=============================================================================
    private Playlist.ShuffleMode getShuffleMode() {

        // loadSavedShuffleMode falls back to SEQUENTIAL when nothing is saved, so the playlist and
        // service fallbacks here apply only when the preferences are null.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
    
//=============================================================================
// loadSavedShuffleMode() from shared preferences
//=============================================================================
    private Playlist.ShuffleMode loadSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", 
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return shuffleMode;
    }
    
//=============================================================================
// getRepeatMode()
//=============================================================================
    private Playlist.RepeatMode getRepeatMode() {

        // Same fallback order as getShuffleMode, with OFF as the stored default.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
    
//=============================================================================
// loadSavedRepeatMode() from shared preferences
//=============================================================================
    private Playlist.RepeatMode loadSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE", 
                Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored name that matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

//=============================================================================
// updatePlaybackUi()
//=============================================================================
    private void updatePlaybackUi() {

        // Looks the seek bar up again on each call, since onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service holds this list; otherwise everything is
            // reset to the idle state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it is
                    // the no-track placeholder, so a title set by broadcasts or errors stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows as 0:00; the max was already set to it above.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only on this list; set by code moves
                        // are ignored.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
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
                stopBlinkingText();
                // The list is redrawn so rows drop any playing highlight.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

//=============================================================================
// syncServicePlaylist() hands a newly loaded playlist to the AudioService
//=============================================================================
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded list to the service while keeping its current track.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list does not match the old activity list, the new list is
                // adopted only if it is the same as the service's; otherwise the service keeps its
                // own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only when its item is the one
                    // playing; otherwise the playing item is found in the new list, first by item
                    // and then by URI.
                    int audioIndex = servicePlaylist.getCurrentIndex();
                    if (audioIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            audioIndex = newPlaylist.indexOf(currentItem);
                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            audioIndex = -1;
                        }
                    }
                    // For example, a playing URI at index 3 in the old list and index 5 in the new
                    // one sets the new current index to 5; -1 leaves it unchanged.
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                // The service's playback state is copied to the new list before the service
                // switches to it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

//=============================================================================
// onItemClick() plays the clicked track
//=============================================================================
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

//=============================================================================
// onCreateItemContextMenu() adds the track actions
//=============================================================================
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        
            // Every menu item uses the action code as group id and the row position as item id;
            // onContextItemSelected reads both back.
            int index = position;
            if (playlist != null && playlist.isValidIndex(index)) {
                AudioItem audioItem = (playlist != null) ? playlist.getItem(index) : null;
                
                if (audioItem != null) {
                    // Info is offered only when the row has an item; the ringtone action needs
                    // telephony, and the others only their switch.
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareTrackEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
    }

//=============================================================================
// getParentClassNamesArray()
//=============================================================================
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }
    
//=============================================================================
// isParentReachable()
//=============================================================================
    protected boolean isParentReachable() {
        // The string "material" is passed to the checker as it stands.
        if (!parentChecker.isReachable(this, "material")) {
            return false;
        }
        
        return true;
    }

//=============================================================================
// isDetailActivity()
//=============================================================================
    protected boolean isDetailActivity() {
        return false;
    }
    
//=============================================================================
// isToolbarEnabled()
//=============================================================================
    protected boolean isToolbarEnabled() {
        return true;
    }

//=============================================================================
// getActivityTypeForAnalytics()
//=============================================================================
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

//=============================================================================
// getActivityTitleForAnalytics()
//=============================================================================
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio620138_activity_title);
    }

//=============================================================================
// buildEventName()
//=============================================================================
    private static String buildEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

//=============================================================================
// setContentView()
//=============================================================================
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
        
    }  

//=============================================================================
// onClick()
//=============================================================================
    public void onClick(View view)
    {
        // Dispatches the control bar clicks by view id.
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts its current index, or 0 when
                    // there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int selIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX", selIndex);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this list; otherwise they only
                // move the list's own cursor and redraw, or show an error toast when there is no
                // list.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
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
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

//=============================================================================
// CacheSyncTask brings the cache item states in line with the playlist
//=============================================================================
    final class CacheSyncTask extends AsyncTask {
    
        /**
         * Must be set before execute; doInBackground reads the owner's playlist and services off
         * the UI thread.
         */
        Audio620138 owner;

        // This method is called in a non-UI thread
        protected Object doInBackground(Object[] params) {

            // Reconciles each row's cache entry with the disk and the player. A downloaded flag is
            // cleared when isCacheEnabled is false or the file is gone; a DOWNLOADED state without
            // the flag either gets the flag back or drops to NONE.
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {

                boolean autoDelete = CachePrefs.isCacheEnabled();
                boolean prefetchEnabled = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = owner.audioService;
                if (audioService != null) {

                    // When this list is the service's, its current item is compared against each
                    // row; otherwise every row is compared with AudioItem.empty().
                    boolean isPlaylistActive = owner.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = (isPlaylistActive)
                        ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    String url;
                    AudioItem audioItem;
                    boolean isCurrent;

                    // The loop checks isCancelled on each step, so onStop's cancel stops it
                    // between items.
                    for (int i=0; i<n && !isCancelled(); i++) {
                        audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            isCurrent = AudioItem.areSame(audioItem, currentItem);
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(autoDelete && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoDelete && owner.cachedFileExists(cacheItem.fileName)) {
                                            owner.cacheService.setItemDownloaded(url, true);
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are downloaded when auto-download is on; PLAYING
                                // or STREAMING entries that are not the current track are set to
                                // STOPPED.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistActive || !isCurrent)) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets the player's state: STREAMING or PLAYING while
                            // playing, PAUSED when paused; a stopped player leaves it unchanged.
                            if (isPlaylistActive && isCurrent) {
                                CacheItem.CacheState playerState;
                                if (audioService.isPlaying()) {
                                    playerState = (audioService.isStreaming())
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(url, playerState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the download flags are reconciled.
                    int n = owner.playlist.size();
                    String url;
                    AudioItem audioItem;

                    for (int i=0; i<n && !isCancelled(); i++) {
                        audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(autoDelete && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoDelete && owner.cachedFileExists(cacheItem.fileName)) {
                                            owner.cacheService.setItemDownloaded(url, true);
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The changed flag tells onPostExecute whether a redraw is needed.
            return Boolean.valueOf(changed);
        }

        // onCancelled() is called in the UI thread
        // It runs instead of onPostExecute if doInBackground is cancelled
        protected void onCancelled() {
        }

        // onPostExecute is called in the UI thread
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a task that changed something and was not cancelled.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

//=============================================================================
// Connection to the AudioCacheService
//=============================================================================
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        // called when connection with service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service object, which is taken directly.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file and merges this activity's own cache file into it,
            // then syncs the rows against the result.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio620138_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio620138.this;
            cacheTask.execute();
        }

        // called when connection with service is lost
        public void onServiceDisconnected(ComponentName arg0) {

            // Clears the bound flag when the connection is lost.
            cacheBound = false;
            // A lost cache connection also drops cacheSession.
            cacheSession = null;
        }
    };
    
//=============================================================================
// Connection to the AudioService
//=============================================================================
    private ServiceConnection audioConnection = new ServiceConnection() {

        // called when connection with service is established        
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service is stored and marked bound before updatePlaybackUi, which needs it.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            
            // A paused player makes the time text blink.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this list; a service already on the same list makes the
                // activity take the service's object, so both share one instance and its current
                // index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track asked for through the launch intent is tried once both the list and the
                // service exist. Whichever of refreshTrackList and this callback sees both first
                // consumes it, and resets it to -1 so it never plays twice.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                }
                else if (pendingPlayFirst) {
                    if (canStart) {
                        playTrack(0);
                    }
                    pendingPlayFirst = false;
                }
            }
            // Icons are set after the service exists, as the mode lookups may fall back to it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // called when connection with service is lost
        public void onServiceDisconnected(ComponentName arg0) {

            serviceBound = false;
        }
    };

//=============================================================================
// AudioServiceReceiver handles broadcasts from the AudioService
//=============================================================================
    public class AudioServiceReceiver extends BroadcastReceiver { 
        
        public void onReceive(Context context, Intent intent) {
        
            // Broadcasts for a list other than this one are ignored.
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;     // if not the current playlist
            }
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // The state string must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title and the pause button and resets progress.
                    case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                        updatePlayPauseButtons(true);
                        stopBlinkingText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Playing runs a full update, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingText();
                        break;
                    // Stopped resets progress and buttons, and blanks a real title while leaving
                    // the no-track placeholder in place.
                    case Stopped:
                        // Leave the title showing, but reset the progress bar
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingText();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing highlight follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text directly.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder; while stopped, a real title is blanked
                // instead of replaced.
                String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

//=============================================================================
// Inner classes
//=============================================================================
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
//=============================================================================
// PlaylistManagerReceiver handles broadcasts from the PlaylistManager
//=============================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver { 
        
        public void onReceive(Context context, Intent intent) {

            // Takes in the outcomes of the manager's load, expand, save and error broadcasts.
            String action = intent.getAction();
            if ("com.EvleVex.Audio620138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should get the new list is decided against the old list,
                // before playlist is replaced below.
                boolean isMediaPlayerSet = false;
                boolean isAudioServiceActive = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                if (isAudioServiceActive) {
                    isMediaPlayerSet = true;
                }
                // Saved modes are read first and put on the loaded list, so the file's own modes
                // do not override the user's choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio620138_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back right away through the manager.
                    savePlaylistFile();

                    if (isMediaPlayerSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.EvleVex.Audio620138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file falls back to a full expansion.
                expandPlaylist();
            }
            else if ("com.EvleVex.Audio620138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isMediaPlayerSet = false;
                boolean isAudioServiceActive = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                if (isAudioServiceActive) {
                    isMediaPlayerSet = true;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // Same adoption as for a loaded list, without saving, since the expansion intent
                // already asked the manager to save afterward.
                Playlist expandedPlaylist = Audio620138_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isMediaPlayerSet) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();

            }
            else if ("com.EvleVex.Audio620138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.EvleVex.Audio620138.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses are left alone.
                    PlaylistStatus errStatus = PlaylistStatus.valueOf(status);
                    switch (errStatus) {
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

//=============================================================================
// AudioCacheServiceReceiver handles broadcasts from the AudioCacheService
//=============================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

        }
    }
}
