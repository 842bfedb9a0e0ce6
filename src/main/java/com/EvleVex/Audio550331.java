/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService for playback and a bound AudioCacheService for
 * downloads. Loading, expanding and saving the playlist run in Audio550331_PlaylistManager, which
 * is started with intents. Its local broadcasts reach PlaylistManagerReceiver, which sets the
 * playlist field and pushes it to the service and the adapter. onStart binds both services and
 * registers three local receivers; onStop saves, unbinds and unregisters them. Playback state
 * reaches the controls through AudioServiceReceiver and a once-per-second progress poll.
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
 * Implements the adapter's click and context-menu callbacks itself, so list rows call straight
 * back into playTrack and the context-menu handlers below.
 */
public class Audio550331 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * True when the track arrays need the playlist manager to expand them. It decides between
   * manager-driven loading and building the list straight from resources, and whether onStop saves
   * the list.
   */
  private boolean playlistExpandable;
  private boolean retainingConfig;
  private static boolean firstLaunch = true;
  /**
   * Static, so one checker serves every instance of this screen.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh animation was requested before the menu item existed;
   * onCreateOptionsMenu starts it once refreshMenuItem is set. It is saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Controls whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
   * instance state.
   */
  private boolean needsRefresh;
  /**
   * Set while the track info dialog is up and cleared by its OK and cancel handlers. It is saved
   * so that onPrepareDialog refills the dialog after recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioService audioService;
  /**
   * Checked by onServiceConnected and refreshAdapter, whichever first finds both playlist and
   * service present, to start track 0.
   */
  private boolean pendingAutoPlay;
  private CacheSession cacheSession;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * Track whose info dialog is being prepared. While it is non-null, onCreate asks the manager for
   * the playlist with max age 0.
   */
  AudioItem pendingInfoItem;
  TrackInfoTask infoLoadTask;
  /**
   * Live-stream uri for which isNewStream returns false, so its info lookup is skipped and empty
   * info is shown. It is saved under the LastBad7Html key.
   */
  volatile String lastBadUrl;
  /**
   * -1 until onCreate resolves it through AppConfig; used for the app-name share text.
   */
  int appNameId = -1;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * -1 means nothing is pending. Otherwise it holds 1, 2 or 3 (ringtone, notification, alarm),
   * which also serves as the permission request code, and pendingTrackIndex holds the playlist
   * position to use once access is granted.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used up by whichever
   * of onServiceConnected and refreshAdapter first has both a playlist and a service.
   */
  private int pendingAutoPlayTrack = -1;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private Audio550331.CacheUpdateTask cacheUpdateTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  @Override
  public void onItemClick(int position)
  {
    // RecyclerView reports -1 (NO_POSITION) for rows without a position; any negative value is
    // dropped before it can reach setCurrentIndex.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  private static String getEventName()
  {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
  {
    if ((playlist == null) || (!playlist.isValidIndex(itemPosition)))
      return;
    AudioItem item = playlist.getItem(itemPosition);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      // Info is offered only when the item exists; otherwise the generic header is used and only
      // the sound and share entries follow.
      menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry needs telephony; hasTelephony also passes when no TelephonyManager is
    // found.
    if ((ringtoneEnabled) && (hasTelephony()))
      menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
    if (notificationEnabled)
      menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
    if (alarmEnabled)
      menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
    if (shareEnabled)
      menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio550331_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int toolbarTextColor) {

    // -1 means no swatch colour. The toolbar colour and the controls background then stay as they
    // were, but the icons are still recoloured with toolbarTextColor.
    if(statusBarColor != -1) {
      toolbarColor = statusBarColor;

      LinearLayout myLayout =findViewById(R.id.music_controls);
      if (myLayout != null) {
        myLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(toolbarTextColor);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Local broadcasts connect this screen with AudioService, SetRingtoneService and the playlist
    // manager; the receivers themselves are registered in onStart.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio550331_activity_title);
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because updatePlayPauseVisibility toggles them on every
    // state change; the other buttons only need the click listener.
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
    ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffIcon = findViewById(R.id.indicator_shuffle);
    if (shuffIcon != null) {
      shuffIcon.setOnClickListener(this);
    }
    ImageButton repIcon = findViewById(R.id.indicator_repeat);
    if (repIcon != null) {
      repIcon.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved only once per instance.
    if (appNameId == -1)
      appNameId = AppConfig.getAppNameId(this);

    // Restores the dialog and status state written by onSaveInstanceState; the keys must stay
    // identical to those used there, including LastBad7Html.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Putting the saved status back into the title view shows it before any service broadcast
      // arrives.
      if (statusText != null)
        setTrackTitle(statusText);
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack selects a track to start once playback can begin; it is -1 when absent.
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;
    // When the manager is idle, the playlist is either requested from it or built here. When the
    // manager is busy, a later manager broadcast supplies the playlist through
    // PlaylistManagerReceiver.
    if (!Audio550331_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio550331_track_types, R.array.Audio550331_track_files);
      if (playlistExpandable) {
        needsRefresh = true;
        // While track info is shown or pending, the load asks for max age 0. Otherwise it asks for
        // 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day.
        boolean doNotCheckForUpdates = (showingTrackInfo) || (pendingInfoItem != null);
        loadPlaylist(doNotCheckForUpdates ? 0L : 86400000L);
      } else {
        // Non-expandable lists are built directly from the four resource arrays. They use the id
        // Audio550331/playlist_29, the same id that expandPlaylist gives its lists.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio550331/playlist_29";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio550331_track_files, R.array.Audio550331_track_titles, R.array.Audio550331_track_descriptions, R.array.Audio550331_track_types);

        resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        // Shuffle and repeat come from the saved preferences first; see getShuffleMode and
        // getRepeatMode.
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshAdapter();
      }
    } else {
      // On recreation playlistExpandable and needsRefresh were restored from the bundle, so they
      // are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio550331_track_types, R.array.Audio550331_track_files);

        needsRefresh = playlistExpandable;
      }
      // If the manager is still expanding, the refresh spinner resumes; PLAYLIST_EXPANDED or an
      // ERROR_EXPANDING status stops it.
      if (Audio550331_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
    // screen.
    setVolumeControlStream(3);

    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // lastRotation is only recorded here.
    if (display != null)
      lastRotation = display.getRotation();
    // -1 tells applyThemeColors to take the primary colour from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // playbackMode is read on every start; the bind intent below still passes player type 0.
    playbackMode = PodcastPreferences.getPlayerType(this);

    // bindRequested blocks a second bind between bindService and onServiceConnected.
    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;

      // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent i = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);

      i.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
      bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The download, cancel and delete items work through the bound cache service.
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver field is null again after onStop, so every receiver is registered once per
    // start/stop cycle and never twice.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");

      filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
      filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
      filter.addAction("com.EvleVex.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Playlist manager results arrive here; PLAYLIST_SAVED is registered but leads to no UI
    // change.
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.EvleVex.Audio550331.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.EvleVex.Audio550331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.EvleVex.Audio550331.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.EvleVex.Audio550331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.EvleVex.Audio550331.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Shows the idle controls until onServiceConnected refreshes them again with the bound
    // service.
    refreshPlaybackUi();
  }

  /**
   * Recolours the transport controls. Play, pause, prev, next, the title and both times use
   * primaryColor; the shuffle and repeat indicators use secondaryColor, derived from the toolbar
   * theme and primaryColor. themeColor -1 asks for the theme's primary colour, and if the theme
   * attribute is missing primaryColor keeps its previous value. updateShuffleIcon and
   * updateRepeatIcon use both fields later.
   */
  private void applyThemeColors(int themeColor)
  {
    if (themeColor == -1)
    {
      int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (attrId != 0)
      {
        Context themeRes = ThemeUtils.getThemedContext(this, attrId);
        primaryColor = ThemeUtils.getPrimaryColor(themeRes);
      }
    }
    else
    {
      primaryColor = themeColor;
    }
    secondaryColor = primaryColor;
    int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (attrId != 0)
    {
      Context themeRes = ThemeUtils.getThemedContext(this, attrId);
      secondaryColor = ThemeUtils.getSecondaryColor(themeRes, primaryColor);
    }
    ImageView icon = findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    icon = findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView labelText = findViewById(R.id.track_title);
    if (labelText != null) {
      labelText.setTextColor(primaryColor);
    }
    TextView timeText = findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(primaryColor);
    }
    icon = findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    icon = findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    icon = findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    icon = findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    timeText = findViewById(R.id.time_total);
    if (timeText != null)
      timeText.setTextColor(primaryColor);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    // Saving the scroll position on every pause lets refreshAdapter put the list back where the
    // user left it.
    super.onPause();
    saveScrollPosition();
    retainingConfig = false;
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is written back through the manager unless the manager reports it is
    // already saving or expanding.
    if ((playlistExpandable) && (!Audio550331_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    // The cache sync task holds this activity, so it is cancelled before the services are unbound;
    // doInBackground checks isCancelled between items.
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    // Clearing bindRequested lets the next onStart bind again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The view references are dropped so that setTrackTitle and refreshPlaybackUi look them up
    // again after a restart.
    trackTitleView = null;
    seekBar = null;

    // Collapsing the refresh spinner also clears refreshAnimating.
    stopRefreshAnimation();
  }

  @Override
  public void onDestroy()
  {
    // A running info task would otherwise deliver its result to a destroyed activity.
    if (infoLoadTask != null) {
      infoLoadTask.cancel(true);
      infoLoadTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    // Play hands this screen's playlist to the service and sends PLAY with the playlist's current
    // index, or 0 without a playlist; startPosition is reset to 0 first.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // Prev and next go through the service when it plays this playlist. Otherwise they only move
      // the local selection and redraw the list, without starting playback.
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
      // on.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step is persisted and announced
      // with a toast.
      switch (getRepeatMode())
      {
        case OFF:
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing on, the share item is pinned to the action bar with its icon; otherwise it is
    // removed from the menu.
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only when needsRefresh is set. Keeping it in refreshMenuItem lets a
    // refresh that was requested earlier start animating now.
    if (needsRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the current modes each time the menu opens, so changes
    // made with the indicator buttons show up there too.
    MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleSubmenuItem != null)
    {
      SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
      if (shuffleSubmenu != null)
      {
        int selectedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem selectedItem = shuffleSubmenu.findItem(selectedItemId);
        if (selectedItem != null)
          selectedItem.setChecked(true);
      }
    }
    MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatSubmenuItem != null)
    {
      SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
      if (repeatSubmenu != null) {
        int selectedItemId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            selectedItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem selectedItem = repeatSubmenu.findItem(selectedItemId);
        if (selectedItem != null)
          selectedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Key names pair with those read in onCreate. The track info scroll offset is taken from the
   * live scroll view only while the dialog is showing; otherwise no offset is saved and onCreate
   * falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedState)
  {
    super.onSaveInstanceState(savedState);
    if (pendingInfoItem != null)
      savedState.putParcelable("GettingTrackInfo", pendingInfoItem);
    savedState.putString("LastBad7Html", lastBadUrl);
    savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedState.putString("TrackInfoTitle", trackInfoTitle);
    savedState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedState.putString("TrackInfoArtist", trackInfoArtist);
    savedState.putString("TrackInfoYear", trackInfoYear);
    savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedState.putString("TrackInfoDescription", trackInfoDescription);
    savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedState.putBoolean("NeedRefreshAction", needsRefresh);
    savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // retainingConfig stays true until the next onPause.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Refresh saves the scroll position before asking the manager to expand the playlist again.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(stopIntent);
        }
        handled = true;
        break;
      // The share text prefers the service's now-playing text, plus the stream uri for a remote
      // item. Without a service track it describes the playlist's current item, and as a last
      // resort it names the app. Example: now-playing "Song" on a remote item with uri u gives the
      // listening_to text for Song followed by " u".
      case R.id.share:
      {
        String nowPlayingText = "";
        if ((audioService != null) && (audioService.hasTrack()))
        {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
          {
            nowPlayingText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isRemote()))
          {
            if (nowPlayingText.length() > 0) {
              nowPlayingText = nowPlayingText + " ";
            }
            nowPlayingText = nowPlayingText + currentItem.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameId));
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      // Always answers with the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The shuffle choices leave handled false, so the item also goes on to the superclass.
      case R.id.shuffle_mode_on:
        applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // The repeat choices count as handled only when a playlist exists.
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      default:
        break;
    }
    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:

        // The inflated view is kept in trackInfoView so that onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialogInt, int which)
                  {
                    // Both closing paths clear showingTrackInfo, so a later recreation does not
                    // reopen the dialog.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialogInt)
                  {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;

      case 3:

        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels a running info task and removes the dialog, so
        // the next showDialog(3) builds and prepares it afresh.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialogInt)
          {
            if (infoLoadTask != null)
            {
              infoLoadTask.cancel(true);
              infoLoadTask = null;
              pendingInfoItem = null;
              removeDialog(3);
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

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 shows only the sections that have text. Each of artist, album, year, shoutcast and
    // description hides its heading, line and text when the value is null or empty. fillTrackInfo
    // sets artist, album and year to empty, so after it those three sections are hidden.
    if (id == 2)
    {
      // Nothing is filled unless the dialog is meant to be showing and its view exists.
      if ((!showingTrackInfo) || (trackInfoView == null))
        return;
      TextView titleView = trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        String titleText = trackInfoTitle;
        if ((titleText != null) && (titleText.length() > 0))
          titleView.setText(titleText);
        else
          titleView.setText(R.string.track_has_no_title);
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
      String artistText = trackInfoArtist;
      if ((artistText != null) && (artistText.length() > 0))
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistSeparator != null)
          artistSeparator.setVisibility(View.VISIBLE);
        if (artistTextView != null)
        {
          artistTextView.setText(artistText);
          artistTextView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistSeparator != null)
          artistSeparator.setVisibility(View.GONE);
        if (artistTextView != null) {
          artistTextView.setVisibility(View.GONE);
        }
      }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumSeparator = trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
      String albumText = trackInfoAlbum;
      if ((albumText != null) && (albumText.length() > 0))
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumSeparator != null)
          albumSeparator.setVisibility(View.VISIBLE);
        if (albumTextView != null)
        {
          albumTextView.setText(albumText);
          albumTextView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumSeparator != null)
          albumSeparator.setVisibility(View.GONE);
        if (albumTextView != null) {
          albumTextView.setVisibility(View.GONE);
        }
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearSeparator = trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
      String yearText = trackInfoYear;
      if ((yearText != null) && (yearText.length() > 0))
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearSeparator != null)
          yearSeparator.setVisibility(View.VISIBLE);
        if (yearTextView != null)
        {
          yearTextView.setText(yearText);
          yearTextView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearSeparator != null)
          yearSeparator.setVisibility(View.GONE);
        if (yearTextView != null) {
          yearTextView.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
      String shoutcastInfo = trackInfoShoutcast;
      if ((shoutcastInfo != null) && (shoutcastInfo.length() > 0))
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastSeparator != null)
          shoutcastSeparator.setVisibility(View.VISIBLE);
        if (shoutcastTextView != null)
        {
          shoutcastTextView.setText(shoutcastInfo);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastSeparator != null)
          shoutcastSeparator.setVisibility(View.GONE);
        if (shoutcastTextView != null) {
          shoutcastTextView.setVisibility(View.GONE);
        }
      }
      View descHeading = trackInfoView.findViewById(R.id.description_heading);
      View descSeparator = trackInfoView.findViewById(R.id.description_line);
      TextView descTextView = trackInfoView.findViewById(R.id.description_text);
      String descText = trackInfoDescription;
      if ((descText != null) && (descText.length() > 0))
      {
        if (descHeading != null)
          descHeading.setVisibility(View.VISIBLE);
        if (descSeparator != null)
          descSeparator.setVisibility(View.VISIBLE);
        if (descTextView != null)
        {
          descTextView.setText(descText);
          descTextView.setVisibility(View.VISIBLE);
          final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null)
          {
            // Posting the scroll lets the view finish layout first, so scrollTo can reach
            // trackInfoScrollY, which onSaveInstanceState saved or showTrackInfo reset to 0.
            scroll.post(new Runnable()
            {
              public void run()
              {
                scroll.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (descHeading != null)
          descHeading.setVisibility(View.GONE);
        if (descSeparator != null)
          descSeparator.setVisibility(View.GONE);
        if (descTextView != null) {
          descTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the info load for pendingInfoItem. A live stream goes to RemoteInfoTask,
      // an asset to AssetInfoTask with an opened file descriptor, and any other item to
      // StreamInfoTask. The task is kept in infoLoadTask so that cancelling the dialog can stop
      // it.
      final AudioItem item = pendingInfoItem;
      if (item == null)
      {
        if (handler != null)
          handler.post(new Audio550331$19(this));
        return;
      }
      if (item.source.isLiveStream())
      {
        // Live stream info is fetched only for a uri other than lastBadUrl; otherwise empty info
        // is shown at once.
        if (isNewStream(item.uri))
        {
          pendingInfoItem = item;
          RemoteInfoTask.ResultListener listener = new Audio550331$16(this, item);
          RemoteInfoTask task = new RemoteInfoTask(listener);
          infoLoadTask = task;
          task.execute(new String[] { item.uri });
        }
        else
        {
          // With no fetch, the info dialog opens at once with empty info.
          showTrackInfo(item, TrackInfo2.empty());
        }
      }
      else
      {
        pendingInfoItem = item;
        TrackInfoListener listener = new Audio550331$17(this, item);
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(listener);
          infoLoadTask = task;
          try
          {
            // Asset paths are relative to the playlist folder when one is set: folder "music" and
            // uri "a.mp3" give "music/a.mp3".
            String assetPath = item.uri;
            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
              assetPath = playlist.folder + "/" + assetPath;
            }
            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            task.execute(new AssetFileDescriptor[] { afd });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            infoLoadTask = null;
            pendingInfoItem = null;
            if (handler != null)
              handler.post(new Audio550331$18(this, item));
          }
        }
        else
        {
          StreamInfoTask task = new StreamInfoTask(listener);
          infoLoadTask = task;
          task.execute(new String[] { item.uri });
        }
      }
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Reloads the content ad into the same layout that onCreate used.
    super.onDelayedAdLoad();

    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 are the sound types that requestStoragePermission passed. On a
    // grant, the saved pendingTrackIndex is set as ringtone, notification or alarm sound. In every
    // case the pending request is cleared afterwards, so a denial simply drops it.
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the playlist position and the group id is the action. For groups 1 to 3 the
    // write-settings permission is checked first, then storage. Each step either proceeds or
    // stores the type and position in the pending fields and waits for the user.
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings())
          {
            requestStoragePermission(1, id);
          }
          else
          {
            requestWriteSettingsPermission(1, id);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings())
          {
            requestStoragePermission(2, id);
          }
          else
          {
            requestWriteSettingsPermission(2, id);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings())
          {
            requestStoragePermission(3, id);
          }
          else
          {
            requestWriteSettingsPermission(3, id);
          }
        }
        break;
      // Storing the item before showDialog(3) gives onPrepareDialog the item whose info it loads.
      case 6:
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(id);
          if (item2 != null)
          {
            pendingInfoItem = item2;
            showDialog(3);
          }
        }
        break;
      case 4:
        if (shareEnabled)
        {
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(id);
            if (item2 != null) {
              String nowPlayingText = buildNowPlayingText(item2);
              if (nowPlayingText.length() == 0)
              {
                nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      case 18:
        // Resets saved progress. For the track the service is currently playing from this list, it
        // also seeks to 0 and turns autoplay off. For any other row, only the cache record's
        // progress is zeroed, and only if the cache service is bound.
        if ((audioService != null) && (playlist != null))
        {
          boolean progressReset = false;
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setItemProgress(playlist.getUri(id), 0);
            progressReset = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemProgress(playlist.getUri(id), 0);
            progressReset = true;
          }
          if (progressReset)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Stop and pause here act only on the current track of the playlist the service is playing;
      // for any other row nothing happens.
      case 17:
        if ((audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent2);
        }
        break;
      case 16:
        if ((audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(intent2);
        }
        break;
      // Both groups play the chosen row.
      case 14:
      case 15:
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Cancelling a download needs the bound cache service; without it the choice is ignored.
      case 13:
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem item2 = playlist.getItem(id);
          if (item2 != null) {
            cacheService.cancelDownload(item2.uri);
          }
        }
        break;
      case 12:
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(id);
          // Only cacheable, non-live items are downloaded. The download goes through the bound
          // cache service if present, otherwise through a DOWNLOAD intent with autoplay off.
          if ((item2 != null) && (item2.isCacheable()) && (!item2.source.isLiveStream()))
            if (cacheService != null) {
             cacheService.download(item2.uri);
            }
            else
            {
              Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item2.uri);

              downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);

              startService(downloadIntent);
            }
        }
        break;
      // Download-then-play. A PLAY intent for this position, playlist id and manager prefix
      // carries a nested load PendingIntent for the saved playlist file. The PLAY intent is itself
      // wrapped as an immutable PendingIntent and passed with the download request, or in a
      // DOWNLOAD intent with autoplay on when the cache service is not bound.
      case 11:
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(id);
          if ((item2 != null) && (item2.isCacheable()) && (!item2.source.isLiveStream()))
          {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String audioTitle = item2.title;

            Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", id);
            playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio550331_PlaylistManager.getPrefix());
            if ((audioTitle != null) && (!audioTitle.isEmpty()))
            {
              playIntent.putExtra("com.EvleVex.extra.TITLE", audioTitle);
            }

            // The load intent is wrapped as its own PendingIntent and travels inside the play
            // intent.
            Intent loadIntent = Audio550331_PlaylistManager.createLoadIntent(this, "Audio550331_playlist.json");

            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);

            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

            // FLAG_IMMUTABLE alone leaves an existing matching PendingIntent as it is. The distinct request code
            // is what keeps each one separate.
            PendingIntent playAfterDownload = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

            if (playAfterDownload != null)
            {
              if (cacheService != null)
              {
               cacheService.enqueueDownload(item2.uri, false, true, playAfterDownload);
              }
              else
              {
                Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item2.uri);

                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);

                downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", playAfterDownload);

                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Deletes the cached file through the bound service if present, otherwise with a DELETE
      // intent.
      case 19:
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(id);
          if (item2 != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCached(item2.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.EvleVex.extra.FROM_URI", item2.uri);

              startService(deleteIntent);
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
  protected void onRestart()
  {
    // After a restart, an expandable playlist follows the manager's recorded status: EXPANDED
    // triggers a fresh expand, and SAVED a reload with a one-day max age; other statuses do
    // nothing.
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio550331_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  private SharedPreferences getAppPreferences() {
    // Shuffle and repeat preferences live in this named file; the scroll position uses
    // getPreferences instead.
    return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when opening the write-settings screen. If access is now
    // granted, the chain goes on to the storage permission with the pending type and position;
    // otherwise both are cleared.
    if (requestCode == 50)
    {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
          requestStoragePermission(pendingPermissionType, pendingTrackIndex);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The saved preference wins. Because the stored value defaults to OFF, the playlist and service
   * modes are consulted only when the preferences object is null. An unknown stored name makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = readSavedRepeatMode();
    if (mode == null)
    {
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
   * Same order as getRepeatMode: the preference, whose default is SEQUENTIAL, then the playlist,
   * the service, and finally SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = readSavedShuffleMode();
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private Playlist.RepeatMode readSavedRepeatMode() {
    SharedPreferences prefs = getAppPreferences();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode readSavedShuffleMode()
  {
    SharedPreferences prefs = getAppPreferences();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Sets the mode on both the local playlist and the service's playlist, shuffling each when
   * shuffle is turned on. The service list is shuffled only when hasSameOrder says it differs from
   * the local one. The mode is stored under PLAYLIST_MODE with commit, which writes synchronously.
   * A toast appears only for a non-empty message, and the menu handlers pass none.
   */
  private void applyPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor pe = prefs.edit();
      if (pe != null)
      {
        pe.putString("PLAYLIST_MODE", mode.name());
        pe.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Pushes the mode to the service and the local playlist, updates the indicator and persists
   * REPEAT_MODE. A null message, as from the menu, shows no toast.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor pe = prefs.edit();
      if (pe != null)
      {
        pe.putString("REPEAT_MODE", mode.name());
        pe.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
   * playlist's player state and current index. restoreScrollPosition reads back only listIndex.
   */
  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1)
        pos = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor e = prefs.edit();
        if (e != null)
        {
          e.putInt("listIndex", pos);
          if (playlist != null)
          {
            e.putString("playerState", playlist.playerState.name());
            e.putInt("currentTrack", playlist.getCurrentIndex());
          }
          e.commit();
        }
      }
    }
  }

  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int pos = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(pos);
    }
  }

  /**
   * Yes and No share one listener, which tells them apart by its which argument; the cancel
   * listener covers dismissal with back or by touching outside.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Reuses one Toast, so rapid mode changes replace the text instead of queueing several toasts.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static boolean isStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(state);
  }

  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager counts as
   * telephony present.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

    return (tm == null) || (tm.getPhoneType() != 0);
  }

  /**
   * Records the request first, so that the rationale dialog and onRequestPermissionsResult know
   * which sound and track to set. With access already granted, it sets the sound immediately and
   * clears the pending state. Otherwise it asks, after a rationale dialog when the platform says
   * one should be shown.
   */
  private void requestStoragePermission(int type, int itemId) {
    pendingPermissionType = type;
    pendingTrackIndex = itemId;
    // This branch runs when storage access is still missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              // Any other button, or a cancel, drops the pending request.
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The pending type is reused as the request code, so onRequestPermissionsResult
                // switches on 1, 2 or 3.
                ActivityCompat.requestPermissions(Audio550331.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);

                break;
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; other types set
      // nothing.
      switch (type) {
        case 1:
          setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists only from API 23 (M); on older versions this method reports
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Asks through a confirm dialog before opening the system write-settings screen for this
   * package. The result comes back to onActivityResult with request code 50, which continues with
   * the storage step. No or cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int itemId)
  {
    pendingPermissionType = type;
    pendingTrackIndex = itemId;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.EvleVex"));
            startActivityForResult(intent, 50);

            break;
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Hands the track to SetRingtoneService with the playlist folder and sound type. It first checks
   * storage, playlist and item, and that the item is not a live stream. A ringtone on a device
   * without telephony is refused with a toast, while notification and alarm sounds are still
   * allowed.
   */
  private void setRingtoneFromItem(int itemIndex, int type)
  {
    if (isStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex))
          item = playlist.getItem(itemIndex);
        if (item != null)
        {
          if (item.source.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneLabel(type) }), Toast.LENGTH_LONG).show();

          }
          else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE))
          {
            Intent msgIntent = new Intent(this, SetRingtoneService.class);

            msgIntent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);

            msgIntent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

            msgIntent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);

            startService(msgIntent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneLabel(type) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Gives the label used in the storage and live-stream error messages.
   */
  private String getRingtoneLabel(int type)
  {
    int labelId;

    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      default:
        // Only these three types are valid; any other type throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(labelId);
  }

  // Hands the newly loaded playlist to the audio service, keeping the service's current track when it plays the same list.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        // When the service's list differs from the current one but is the same playlist as
        // newPlaylist, the service's position carries over. That is its current index if the item
        // there is still its current item; otherwise it is the current item's index in
        // newPlaylist, looked up by item, then by uri. Example: service at index 4, but its
        // current item sits at index 2 of newPlaylist, gives setCurrentIndex(2).
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int servicePos = servicePlaylist.getCurrentIndex();
          if ((servicePos == -1) || (!AudioItem.areSame(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              servicePos = newPlaylist.indexOf(item);
              if (servicePos == -1)
                servicePos = newPlaylist.indexOfUri(item.uri);
            }
            else
            {
              servicePos = -1;
            }
          }
          if (newPlaylist.isValidIndex(servicePos))
            newPlaylist.setCurrentIndex(servicePos);
        }
        // The player state is copied whenever the service has a playlist, even when no index
        // matching ran.
        newPlaylist.playerState = audioService.getState();
      }
      // Whichever branch ran, the service then receives newPlaylist with startPosition 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Handles the manager's broadcasts. A loaded or expanded playlist replaces the field, gets the
   * saved modes, is synced to the service and shown. A not-loaded result falls back to expanding,
   * and an ERROR carrying ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.EvleVex.Audio550331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, so it compares the service with the
        // previous list; a service holding no playlist also counts.
        boolean isServicePlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist builtInPlaylist = Audio550331_PlaylistManager.getCurrentPlaylist();
        if (builtInPlaylist != null)
        {
          playlist = builtInPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A freshly loaded list is written back through the manager at once.
          savePlaylist();
          if (isServicePlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          // A paused service playing this list makes the current time blink, as in
          // onServiceConnected.
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            startBlinking();
          }
        }
      }
      else if ("com.EvleVex.Audio550331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no saved list, the playlist is rebuilt by expanding it.
        expandPlaylist();
      }
      else if ("com.EvleVex.Audio550331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean isServicePlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist builtInPlaylist = Audio550331_PlaylistManager.getCurrentPlaylist();
        if (builtInPlaylist != null)
        {
          playlist = builtInPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isServicePlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops whether or not the manager supplied a playlist.
        stopRefreshAnimation();
      }
      else if (!"com.EvleVex.Audio550331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.EvleVex.Audio550331.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");

          if (statusName != null)
          {
            // valueOf throws IllegalArgumentException for a status name that PlaylistStatus does
            // not declare.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status)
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
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action));
      else if (!"com.EvleVex.SetRingtoneService.ERROR".equals(action));
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors service broadcasts into the controls, but only while the service plays this screen's
   * playlist; broadcasts about any other list are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist())
        return;
      if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action))
      {
        String stateStr = intent.getStringExtra("com.EvleVex.extra.STATE");

        intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

        // The STATE extra must name an AudioService.PlaybackState constant; a null or unknown name
        // makes valueOf throw.
        AudioService.PlaybackState obj = AudioService.PlaybackState.valueOf(stateStr);
        switch (obj) {
          // Preparing resets the seek bar and time to 0 and shows the pause button for the new
          // track.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseVisibility(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // Paused shows the play button and makes the current time blink.
          case Paused:
            updatePlayPauseVisibility(false);
            startBlinking();
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseVisibility(true);
            stopBlinking();

            break;
          // seekBar may be null after onStop cleared it, so it is looked up again before the
          // reset.
          case Stopped:
            if (seekBar == null)
              seekBar = findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseVisibility(false);
            stopBlinking();
            // Only a real track title is blanked; the no_track text stays.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates are dropped until refreshPlaybackUi or the Stopped case has looked up
        // the seek bar.
        if (seekBar != null)
        {
          int pos = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormat.format(pos));
        }
      }
      else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. A new text that arrives while the service is stopped and
        // a real title is shown becomes blank instead.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action));
      else if ("com.EvleVex.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");

        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder)
    {
      // The binder exposes the service through serviceRef.
      audioService = (AudioService)((ServiceBinder)localBinder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        startBlinking();
      }

      // An empty service gets this playlist without autoplay. If the service already holds the
      // same playlist, its instance replaces the local one and goes into the adapter, so that both
      // sides share one object.
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(servicePlaylist))
        {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
        // An explicit track from the launch intent wins over the generic autoplay flag. Either
        // request is used up once it is tried. Both wait while playlist is still null;
        // refreshAdapter checks them again later.
        boolean canStart = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));
        if (pendingAutoPlayTrack >= 0)
        {
          if (canStart)
            playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
          if (canStart)
            playTrack(0);

          pendingAutoPlay = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the bound flag is cleared; audioService stays set until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * On connect, selects audio_cache.dat, passes Audio550331_cache.dat to mergeAndDelete, then
   * starts a sync of the cache records against the current playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder localBinder) {
      cacheService = (AudioCacheService)((ServiceBinder)localBinder).serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio550331_cache.dat");
      cacheUpdateTask = new CacheUpdateTask();
      cacheUpdateTask.activity = Audio550331.this;
      cacheUpdateTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      cacheSession = null;
    }
  };
  /**
   * Each tick flips the current-time view between visible and invisible; stopBlinking makes it
   * visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run() {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

        blinkVisible = (!blinkVisible);
      }
    }
  });

  /**
   * Reconciles each playlist item's cache record with the files on disk and with what the service
   * is playing, off the UI thread. doInBackground returns true when any record changed, and
   * onPostExecute then redraws the list. With a service it also sets PLAYING, STREAMING, PAUSED or
   * STOPPED states and resumes QUEUED downloads; without one it only checks files.
   */
  final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio550331 activity;

    CacheUpdateTask()
    {
    }

    @Override
    protected Boolean doInBackground(Void[] args)
    {
      boolean result = false;

      if ((activity.playlist == null) || (activity.cacheService == null))
      {
        if (activity.playlist != null)
        {
          AudioCacheService cacheService = activity.cacheService;
        }
      }
      else
      {
        // fileExists below needs isCacheEnabled to be true. With that setting off, every
        // downloaded record is marked not downloaded and each DOWNLOADED state falls back to NONE.
        boolean autoDelete = CachePrefs.isCacheEnabled();

        boolean autoResume = CachePrefs.isAutoDownloadEnabled();

        final AudioService audioService = activity.audioService;
        if (audioService != null)
        {
          boolean isServicePlayingPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, the comparison item is AudioItem.empty(), so no
          // row counts as the one playing.
          AudioItem audioServiceCurrentItem = isServicePlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = activity.playlist.size();
          for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String key = item.uri;
              boolean audioServiceItemIsSameAsCacheItem = AudioItem.areSame(item, audioServiceCurrentItem);

              if (activity.cacheService.containsItem(key))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                // A record marked downloaded whose file is gone is reset. A DOWNLOADED state with
                // the file present gets its downloaded flag set, and without the file the state
                // drops to NONE.
                if (cacheItem.downloaded)
                {
                  boolean fileExists = (autoDelete) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                  if (!fileExists)
                  {
                    activity.cacheService.setItemDownloaded(key, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean fileExists = (autoDelete) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                  if (fileExists)
                  {
                    activity.cacheService.setItemDownloaded(key, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }

                  result = true;
                }

                CacheItem.CacheState curState = cacheItem.state;
                // QUEUED items resume downloading when auto download is on. A PLAYING or STREAMING
                // record that is not the service's current item becomes STOPPED.
                if ((autoResume) && (curState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.source.isLiveStream()))
                    activity.cacheService.download(item.uri);
                }
                else if (((curState == CacheItem.CacheState.PLAYING) || (curState == CacheItem.CacheState.STREAMING)) && ((!isServicePlayingPlaylist) || (!audioServiceItemIsSameAsCacheItem)))
                {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);

                  result = true;
                }
              }
              // The playing row's record follows the service: STREAMING or PLAYING while it plays,
              // PAUSED while paused, each counting as a change.
              if ((isServicePlayingPlaylist) && (audioServiceItemIsSameAsCacheItem))
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                  result = true;
                }
                else if (audioService.isPaused())
                {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);

                  result = true;
                }
              }
            }
          }
        }
        else
        {
          int playlistSize = activity.playlist.size();
          for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String key = item.uri;
              if (activity.cacheService.containsItem(key))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                if (cacheItem.downloaded)
                {
                  boolean fileExists = (autoDelete) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                  if (!fileExists)
                  {
                    activity.cacheService.setItemDownloaded(key, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean fileExists = (autoDelete) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                  if (fileExists)
                  {
                    activity.cacheService.setItemDownloaded(key, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }

                  result = true;
                }
              }
            }
          }
        }
      }
      return Boolean.valueOf(result);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      // Redraws only when something changed and the task was not cancelled.
      if ((!isCancelled()) && (result.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }

  private boolean bindRequested;
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarColor;
  private boolean serviceBound;
  /**
   * Switches for the sound, share and share-menu entries; all start true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text that dialog 2 shows; they survive recreation through
   * onSaveInstanceState.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Last text given to setTrackTitle; it is compared against no_track to tell a real title from
   * the idle text.
   */
  private String statusText;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so its posts run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Polls the service position once per second while the service is playing. It stops rescheduling
   * itself once isPlaying turns false, and refreshPlaybackUi starts it again. A position of -1
   * goes onto the seek bar as it is, with the time shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if ((audioService == null) || (seekBar == null))
        return;
      int pos = audioService.getCurrentPosition();
      if (pos != -1)
      {
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormat.format(pos));
      }
      else
      {
        seekBar.setProgress(pos);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000L);
    }
  };

  private int lastRotation = -1;

  /**
   * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for remote
   * items, and uses the bare uri when there is no title. Example: title Intro, artist Band, album
   * Live and no year give "Intro (Band, Live)"; with only a year Y it gives "Intro (Y)". The
   * result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlayingText = "";
    if (item != null)
    {
      if ((item.title != null) && (item.title.length() > 0))
      {
        String title = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        if ((haveArtist) || (haveAlbum) || (haveYear))
        {
          nowPlayingText = title + " (";
          if (haveArtist)
          {
            nowPlayingText = nowPlayingText + artist;
            if (haveAlbum)
              nowPlayingText = nowPlayingText + ", " + album;
            if (haveYear)
              nowPlayingText = nowPlayingText + ", " + year;
          }
          else if (haveAlbum)
          {
            nowPlayingText = nowPlayingText + album;
            if (haveYear)
              nowPlayingText = nowPlayingText + ", " + year;
          }
          else if (haveYear)
          {
            nowPlayingText = nowPlayingText + year;
          }
          nowPlayingText = nowPlayingText + ")";
        }
        else {
          nowPlayingText = title;
        }
        if (item.isRemote())
        {
          if (nowPlayingText.length() > 0)
            nowPlayingText = nowPlayingText + " ";
          nowPlayingText = nowPlayingText + item.uri;
        }
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
      {
        nowPlayingText = item.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { nowPlayingText });
  }

  /**
   * With real stream metadata, the title gains the stream's song title after a blank line, and the
   * shoutcast section lists status, listeners, peak, maximum and bitrate, one per line.
   * TrackInfo2.empty() is compared by identity. Artist, album and year are always cleared, and the
   * description comes from the item.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info)
  {
    String shoutcastText;
    if ((info != null) && (info != TrackInfo2.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
              ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // A status of 0 reads as offline; any other value reads as online.
      shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + lineSeparator
              + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
              + lineSeparator
              + getString(R.string.metadata_peak_listeners, info.peakListeners)
              + lineSeparator
              + getString(R.string.metadata_max_listeners, info.maxListeners)
              + lineSeparator
              + getString(R.string.metadata_bitrate, info.bitrate);
    }
    else
    {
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
   * Called by the info listeners. It clears the task state at once and posts the dialog swap to
   * the UI thread: the progress dialog goes away, the fields are filled, the scroll resets to 0
   * and dialog 2 opens.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    infoLoadTask = null;
    pendingInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStream(item.uri);
        }
      });
    }
  }

  private boolean isNewStream(String uri)
  {
    // A null uri never counts as new. Live stream info is fetched only for a uri other than
    // lastBadUrl.
    return (uri != null) && (!uri.equals(lastBadUrl));
  }

  /**
   * With the refresh item present, it expands the item's action view; without it, the request is
   * remembered in refreshAnimating for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    }
    else
    {
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshAnimating = false;
  }

  /**
   * Rebuilds the controls from the service. When the service plays this playlist, the seek bar is
   * enabled, sized to the duration, positioned and given a seek listener, and the progress poll
   * starts if playing. Otherwise the seek bar is disabled, both times read 0:00 and the title
   * reads no_track.
   */
  private void refreshPlaybackUi()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The service's title is applied when no title view is cached, there is no status text,
          // or the status is no_track; otherwise the current text stays.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormat.format(pos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

          // Starts the once-per-second progress poll.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while this playlist is playing; the code's own
            // setProgress calls arrive with fromUser false.
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updatePlayPauseVisibility(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseVisibility(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is shown when both exist; pause appears only while playing and
   * while the service holds this playlist.
   */
  private void updatePlayPauseVisibility(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so later comparisons use the
   * intended text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * SHUFFLE keeps the current drawable and tints it primaryColor; any other mode sets the shuffle
   * drawable in secondaryColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageView icon = findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      switch (mode) {
        case SHUFFLE:
          icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

          break;
        case SEQUENTIAL:
        default:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

          break;
      }
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat drawable;
   * the active modes are tinted primaryColor and OFF secondaryColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView icon = findViewById(R.id.indicator_repeat);
    if (icon != null) {
      switch (mode) {
        case ONE_TRACK:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The next setColorFilter replaces this filter, so primaryColor is what shows.
          icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

          break;
      }
    }
  }

  /**
   * Asks the manager to load Audio550331_playlist.json, passing maxAge as MAX_AGE_MILLISECS;
   * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent loadIntent = new Intent("com.EvleVex.Audio550331.PlaylistManager.action.LOAD", null, this, Audio550331_PlaylistManager.class);
    loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550331_playlist.json");

    loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(loadIntent);
  }

  /**
   * Seeds the manager's current playlist with a list built without resources, carrying the shared
   * id and the current modes. It then sends the four resource array ids and asks for a save after
   * expanding. The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
   */
  private void expandPlaylist()
  {
    Intent loadIntent = new Intent("com.EvleVex.Audio550331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550331_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio550331/playlist_29";
    expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio550331_PlaylistManager.setCurrentPlaylist(expander.build());
    loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550331_track_files);

    loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550331_track_titles);

    loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550331_track_descriptions);

    loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550331_track_types);

    loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550331_playlist.json");

    loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(loadIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist. It then restores the scroll
   * position, syncs the cache if the cache service is already bound, and serves any pending
   * autoplay if the audio service is bound.
   */
  private void refreshAdapter() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550331));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    // The list came after the cache service connected: sync it with the cache now.
    if (cacheService != null) {
      cacheUpdateTask = new CacheUpdateTask();
      cacheUpdateTask.activity = this;
      cacheUpdateTask.execute();
    }
    if ((playlist != null) && (audioService != null)) {
      // Same rule as in onServiceConnected: start only when the service is stopped, or when it is
      // paused on a different playlist.
      if (pendingAutoPlayTrack >= 0)
      {
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))
          playTrack(pendingAutoPlayTrack);
        pendingAutoPlayTrack = -1;
      }
      else
      {
        if (!pendingAutoPlay) {
          return;
        }
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))
          playTrack(0);
      }
      pendingAutoPlay = false;
    }
  }

  private void startBlinking()
  {
    if (blinker != null)
      blinker.start();
  }

  /**
   * Needs currentTimeView, because it also makes that view visible again after the blinker stops.
   */
  private void stopBlinking() { if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Places the playlist in the manager's shared slot, which getCurrentPlaylist also reads, before
   * sending SAVE for Audio550331_playlist.json.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.EvleVex.Audio550331.PlaylistManager.action.SAVE", null, this, Audio550331_PlaylistManager.class);
    saveIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550331_playlist.json");
    Audio550331_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * True only when the service's playlist isSameAs this screen's playlist; the transport buttons,
   * the seek bar and every service broadcast depend on it.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Selects the position, then starts it through the service with a PLAY intent, provided the
   * adapter has an item there and the service is bound. Without a bound connection it binds with
   * the same intent; otherwise it refreshes the controls at once.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
    if ((audioItem != null) &&
            (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropped so that the next setTrackTitle looks the title view up again.
      trackTitleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }
}
