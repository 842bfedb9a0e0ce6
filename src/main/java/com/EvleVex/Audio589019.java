/*
 * Presents an audio playlist in a RecyclerView above a bar of music controls, and drives playback
 * through a bound AudioService and cached-download state through a bound AudioCacheService. The
 * playlist either comes straight from resource arrays or, when it needs expanding, is loaded,
 * expanded and saved by Audio589019_PlaylistManager, whose results arrive as local broadcasts
 * handled by PlaylistManagerReceiver. Once the player holds the playlist, the activity and the
 * player share one Playlist object, so index and mode changes on either side are seen by both.
 * Player state reaches the UI through AudioServiceReceiver broadcasts plus a one-second polling
 * Runnable, while CacheSyncTask reconciles cache records in the background. Context-menu actions
 * pass through write-settings and storage-permission steps before setting system sounds, and track
 * details appear through a progress dialog that is swapped for an info dialog once a lookup task
 * reports back.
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so taps on rows and on buttons all land in methods of this class.
 * Lifecycle order matters: onCreate builds or requests the playlist, onStart binds both services
 * and registers the receivers, and onStop reverses all of that.
 */
public class Audio589019 extends AndromoActivity implements
  View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener {

  /**
   * Managed-dialog id for the finished track-information dialog; onPrepareDialog fills it from the
   * trackInfo fields every time it is shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;

  /**
   * Managed-dialog id for the indeterminate progress dialog; showing it is what starts a lookup,
   * because onPrepareDialog launches a task for pendingItem.
   */
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * Request codes 1 to 3 serve twice: as the runtime-permission request code and as the value kept
   * in pendingRequestCode, which handleStoragePermission later maps to a RingtoneManager sound
   * type.
   */
  private static final int
    PERMISSION_REQUEST_WRITE_FOR_RINGTONE = 1;
  private static final int
    PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION = 2;
  private static final int
    PERMISSION_REQUEST_WRITE_FOR_ALARM = 3;
  /**
   * Request code for the system write-settings screen opened with startActivityForResult;
   * onActivityResult matches on it and resumes the pending ringtone, notification or alarm action.
   */
  private static final int
    PERMISSION_REQUEST_WRITE_SETTINGS = 50;

  /** Context menu item group ids. */
  private static class GroupId {

    /**
     * Group ids tag context-menu entries while each entry's item id carries the track position, so
     * onContextItemSelected recovers both the action and the track. onCreateItemContextMenu in
     * this class adds only the track-info, ringtone, notification, alarm and share groups; the
     * others are still dispatched when a menu item carries them.
     */
    static final int RINGTONE = 1;

    static final int NOTIFICATION_SOUND = 2;

    static final int ALARM_SOUND = 3;

    static final int SHARE = 4;

    static final int TRACK_INFO = 6;

    static final int DOWNLOAD_AND_PLAY = 11;

    static final int DOWNLOAD = 12;

    static final int CANCEL_DOWNLOAD = 13;

    static final int PLAY_STREAM = 14;

    static final int PLAY_LOCAL = 15;

    static final int PAUSE = 16;

    static final int STOP = 17;

    static final int RESET_POSITION = 18;

    static final int DELETE_CACHED_FILE = 19;

  }

  private static boolean firstLaunch = true;

  /*
  Static instance of ParentChecker so
  the parent activity can be determined.
  */
  private static AndromoActivity.ParentChecker parentResolver =
    new AndromoActivity.ParentChecker();

  /**
   * Background color for the music controls, taken from the toolbar swatch in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;

  /** Used to save the last selected track status text. */
  private String statusText;

  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; it stays set after
   * onServiceDisconnected, so callers test it for null themselves or go through
   * isCurrentPlaylistPlaying.
   */
  private AudioService playerService;

  /**
   * Non-null exactly while registered: onStart creates and registers it when it is null, and
   * onStop unregisters it and sets it back to null. ringtoneReceiver and playlistReceiver follow
   * the same rule.
   */
  private AudioServiceReceiver serviceReceiver;

  /** Used for service connection. */
  private boolean cacheBound;

  /** Reference to the service object (and used for menu action). */
  private AudioCacheService cacheService;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  // Broadcast manager:
  private LocalBroadcastManager broadcastManager;

  /**
   * Latest cache-sync task, started when the cache service connects or when the adapter is
   * refreshed with the service bound; onStop cancels it so its loop stops between items.
   */
  private CacheSyncTask cacheTask;

  // UI elements for track info dialog:
  private View trackInfoView;

  /** Track info dialog fields. */
  int trackInfoScrollY;
  /**
   * Text for the track-info dialog. fillTrackInfo and the file-tag callback write these fields,
   * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across recreation,
   * so a dialog that was showing can be refilled without another lookup.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /** Item whose track info is being retrieved. */
  AudioItem pendingItem;

  /** Task retrieving the track info. */
  TrackInfoTask infoTask;

  /** Stores the last failed stream address. */
  volatile String lastBadUrl;

  /**
   * True when the resource track types and files call for the playlist manager; it decides between
   * loading and building from resources in onCreate, and whether onStop saves and onRestart
   * reloads or re-expands.
   */
  private boolean playlistExpandable;

  // Force current track to auto-play (do NOT set unless you want to force current track to restart!).
  private boolean autoPlayPending;

  /** Set while the configuration is retained. */
  private boolean retainingConfig;

  /** The main list view. */
  protected RecyclerView recyclerView;

  /**
   * Gives saveListPosition the first fully visible row and lets restoreListPosition scroll back to
   * it.
   */
  protected LinearLayoutManager layoutManager;

  // The menu item that shows the refresh progress:
  private MenuItem refreshItem;

  // Start refresh progress once the refresh action is available:
  private boolean progressRunning;

  /**
   * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes the item
   * and forgets refreshItem.
   */
  private boolean needRefresh;

  /** Used to prevent repeating track info lookup once task finished. */
  boolean showingTrackInfo;

  // Main data:
  private Playlist playlist;

  private CacheSession cacheSession;

  // UI elements:
  private SeekBar seekBar;
  /**
   * Views are looked up lazily on first use; onStop clears titleView and seekBar so the next use
   * finds them again.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet resolved; onCreate fills it from AppConfig, and both share actions pass it to
   * AppConfig.getAppName for the fallback text.
   */
  int appNameId = -1;

  /**
   * Holds the chosen action while a rationale dialog, a permission request or the write-settings
   * screen is outstanding; -1 means nothing is pending, and every outcome path resets it.
   */
  private int pendingRequestCode = -1;

  /**
   * Track index paired with pendingRequestCode; onRequestPermissionsResult and onActivityResult
   * read it after the user answers.
   */
  private int pendingTrackIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One reused Toast, so quick mode changes replace the message on screen instead of queueing
   * several toasts.
   */
  private Toast toast = null;

  /**
   * Starting colors only; applyControlColors, which runs at the end of onCreate and again in
   * onToolbarSwatchReady, replaces accentColor and derives tintColor from it.
   */
  private int accentColor = 0xDFFFFFFF;

  private int tintColor = 0xDFFFFFFF;

  /**
   * serviceBound is set only by onServiceConnected; bindRequested stops a second bindService call
   * while a connection is still on its way. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;

  private boolean bindRequested = false;

  // Config (preferences) settings:
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  private boolean titleVisible = false;

  /**
   * Created during construction on the main thread, so runnables posted from lookup callbacks run
   * on the UI thread, where dialogs can be shown.
   */
  private final Handler handler = new Handler();

  // Cached display rotation:
  private int displayRotation = -1;

  // Force a specific track to auto-play when returning to activity (when playlist loads):
  private int autoPlayTrack = -1;

  /** Binds to the player service. */
  private ServiceConnection serviceConnection =
    new ServiceConnection() {

    // Runs when the player binds. It adopts the player's copy of an equal playlist so both sides
    // share one object, or gives a player with no playlist this one, then performs any pending
    // auto-play. The playlist step comes first because canStart compares the playlist with the
    // player's.
    @Override
    public void onServiceConnected(final ComponentName cn,
        final IBinder binder) {
      // Get reference to the service object.
      playerService =
        (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      isUiDebugEnabled();
      // A paused player on this playlist makes the current-time label blink at once, the same way
      // a Paused broadcast would.
      if (playerService != null &&
          isCurrentPlaylistPlaying() &&
          playerService.getState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }
      if (playlist != null && playerService != null) {
        Playlist serviceList = playerService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          // Equal but separate objects: switching to the player's instance keeps its current index
          // and state, and the adapter is pointed at it too, so the rows reflect playback.
          if (playlist.isSameAs(serviceList)) {
            // Use the player's copy of this playlist.
            playlist = serviceList;
            playerService.startPosition = 0;
            // isCacheDebugEnabled returns false here, so the player is told not to auto-play
            // merely because it was bound.
            playerService.setAutoPlay(isCacheDebugEnabled());
            isCacheDebugEnabled();
            PlaylistAdapter adapter =
              (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          // Share this playlist with the player.
          playerService.setPlaylist(playlist);
          // A player without a playlist receives this one, with its start position reset to 0.
          playerService.startPosition = 0;
          playerService.setAutoPlay(isCacheDebugEnabled());
        }
        isCacheDebugEnabled();
        // Starting is allowed only when the player is stopped, or paused on another playlist, so
        // binding never interrupts a track of this list. Example: paused on this playlist gives
        // false, paused on another gives true, and playing anything gives false.
        final boolean canStart = playerService.isStopped() ||
            (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist()));
        // An explicit AutoPlayTrack index from the launching intent wins over autoPlayPending;
        // both are cleared whether or not playback started, so the request is honoured at most
        // once.
        if (autoPlayTrack >= 0) {
          if (canStart) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canStart) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
      // Indicators are refreshed last, once the playlist field holds its final object, because the
      // mode getters fall back to it.
      updateModeIndicators();
    }

    // Only the flag is reset; playerService keeps its last reference until onDestroy.
    @Override
    public void onServiceDisconnected(final ComponentName cn) {
      serviceBound = false;
    }

  };

  /** Service connection and binder. */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Runs when the cache service binds: selectFile and mergeAndDelete are called with the two
    // cache file names before the sync starts, so the sync reads whatever state those calls leave.
    @Override
    public void onServiceConnected(final ComponentName name,
        final IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio589019_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio589019.this;
      cacheTask.execute();
      isCacheDebugEnabled();
    }

    // Clearing cacheBound lets the next onStart bind again.
    @Override
    public void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      cacheSession = null;
      isCacheDebugEnabled();
    }

  };

  /** Blinks the current time while playback is paused. */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    // Each tick applies titleVisible and then flips it, so successive ticks alternate between
    // visible and invisible. The view that blinks is the current-time label, not the title.
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleVisible = !titleVisible;
      }
    }
  });

  /** Updates the seek bar and the current time while playing. */
  private Runnable progressRunnable = new Runnable() {
    // Polls the player once a second; a position of -1 shows 0:00. It reposts itself only while
    // the player reports playing, so the loop ends by itself after a pause or stop, and
    // updatePlaybackUi starts it again. A null seekBar, as after onStop, also ends it.
    @Override
    public void run() {
      if (playerService != null) {
        if (seekBar != null) {
          int position = playerService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (playerService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
          return;
        }
        isUiDebugEnabled();
      }
    }
  };

  // Debug switches left in the program:
  private static boolean isUiDebugEnabled() {
    return false;
  }

  /**
   * Its false result is the value onServiceConnected passes to setAutoPlay.
   */
  private static boolean isCacheDebugEnabled() {
    return false;
  }

  private static boolean isPlaybackDebugEnabled() {
    return true;
  }

  private static boolean isNowPlayingDebugEnabled() {
    return true;
  }

  /** Returns the translated title string of the current activity. */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio589019_activity_title);
  }

  /** Returns the classic name of the current activity. */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /** Returns true if the activity can determine
  and retrieve the parent activity classes. */
  @Override
  protected boolean isParentReachable() {
    // The shared ParentChecker decides reachability from this activity and the "material" key.
    return parentResolver.isReachable(this, "material");
  }

  private static String getEventAction() {
    // Lowercases the base name, giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /** Returns the list of parent classes. */
  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from the activity_000_classes string array.
    return getResources().getStringArray(
      R.array.activity_000_classes);
  }

  /** Returns the Toolbar UI element visibility setting. */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /** Returns whether custom window color is handled. */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /** Returns whether the activity has a detail activity. */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /** Click callback. */
  @Override
  public void onClick(final View v) {
    if (v != null) {
      final int id = v.getId();

      if (id == R.id.play) {
        if (playerService != null) {
          // Play always hands this playlist to the player first, then starts the service with the
          // play action, the current index (0 without a playlist) and player type 0.
          playerService.setPlaylist(playlist);
          playerService.startPosition = 0;
          Intent i = new Intent(playerService.getPlayAction(),
            null, this, playerService.getClass());
          i.putExtra("com.EvleVex.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          i.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
          startService(i);
          getEventAction();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (playerService != null) {
          Intent i = new Intent(
            playerService.getPauseAction(), null, this, playerService.getClass());
          startService(i);
        }
      }
      else if (id == R.id.stop) {
        if (playerService != null) {
          Intent i = new Intent(
            playerService.getStopAction(), null, this, playerService.getClass());
          startService(i);
        }
      }
      else if (id == R.id.prev) {
        // While the player holds this list, the service is asked to move; otherwise only the
        // playlist's own cursor moves and the rows are redrawn, so nothing starts playing.
        if (isCurrentPlaylistPlaying()) {
          Intent i = new Intent(
            playerService.getPrevAction(), null, this, playerService.getClass());
          startService(i);
        } else {
          if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent i = new Intent(
            playerService.getNextAction(), null, this, playerService.getClass());
          startService(i);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes; each call also saves the mode and shows a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
        final Playlist.RepeatMode mode = getRepeatMode();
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

  /** Synchronizes the cache state of the playlist items. */
  final class CacheSyncTask extends AsyncTask {

    /** Reference to the activity. */
    Audio589019 activity;

    /** Returns true if the cache state of any item has been changed. */
    @Override
    protected final Object doInBackground(final Object[] params) {
      // Runs off the UI thread and reads the activity's fields directly. It returns a Boolean
      // through autoboxing that is true when any item's cache record changed. Without both a
      // playlist and a bound cache service nothing is done and false is returned.
      Playlist list = activity.playlist;
      boolean changed = false;
      if (list != null && activity.cacheService != null) {
        final boolean cacheEnabled = CachePrefs.isCacheEnabled();
        final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        final AudioService playerService = activity.playerService;
        if (playerService != null) {
          // Items count as playing only when the player holds this playlist; otherwise the empty
          // item makes every areSame check fail.
          final boolean isPlaylist =
            activity.playlist.isSameAs(playerService.getPlaylist());
          AudioItem playingItem =
            isPlaylist ? playerService.getCurrentItem() :
            AudioItem.empty();
          final int count = activity.playlist.size();
          changed = false;
          // The isCancelled check lets the cancel from onStop end a long loop between items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String path = item.uri;
              final boolean isItemPlaying = AudioItem.areSame(item, playingItem);
              if (activity.cacheService.containsItem(path)) {
                final CacheItem cached = activity.cacheService.getCacheItem(path);
                // A record marked downloaded keeps the mark only while caching is on and the file
                // still exists; otherwise the mark is cleared.
                if (cached.downloaded) {
                  // Check if downloaded file still exists.
                  if (!(cacheEnabled && activity.fileExists(cached.fileName))) {
                    activity.cacheService.setItemDownloaded(path, false);
                    changed = true;
                  }
                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.fileExists(cached.fileName)) {
                    activity.cacheService.setItemDownloaded(path, true);
                  } else {
                    activity.cacheService.setItemStatus(path,
                      CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                final CacheItem.CacheState state = cached.state;
                // With auto-download on, queued items start downloading, except items that are not
                // cacheable and live streams.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) &&
                    (!isPlaylist || !isItemPlaying)) {
                  activity.cacheService.setItemStatus(path,
                    CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The player's current item takes STREAMING, PLAYING or PAUSED from the player; a
              // player that is neither playing nor paused leaves it unchanged. Example: paused on
              // item 3 sets item 3 to PAUSED and reports a change.
              if (isPlaylist && isItemPlaying) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (playerService.isPlaying()) {
                  if (playerService.isStreaming()) {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!playerService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(path, newState);
                changed = true;
              }
            }
          }
        } else {
          // Player service not available
          final int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String path = item.uri;
              if (activity.cacheService.containsItem(path)) {
                final CacheItem cached = activity.cacheService.getCacheItem(path);
                if (cached.downloaded) {
                  if (cacheEnabled && activity.fileExists(cached.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemDownloaded(path, false);
                } else {
                  if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.fileExists(cached.fileName)) {
                    activity.cacheService.setItemDownloaded(path, true);
                  } else {
                    activity.cacheService.setItemStatus(path,
                      CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        final AudioCacheService service =
          activity.cacheService;
      }
      return changed;
    }

    /** Empty handler. */
    @Override
    protected final void onCancelled() {
    }

    /** Refreshes the list view
    if the cache state has been changed. */
    @Override
    protected final void onPostExecute(final Object obj) {
      // The list is redrawn only for a run that was not cancelled, changed something, and finds
      // the RecyclerView still present.
      final Boolean changedFlag = (Boolean) obj;
      if (!isCancelled() && changedFlag && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /** Returns if current playlist is playing. */
  private boolean isCurrentPlaylistPlaying() {
    // True whenever the player holds this playlist, also when it is paused or stopped; it does not
    // test whether audio is actually playing.
    return playerService != null &&
      playlist != null &&
      playlist.isSameAs(playerService.getPlaylist());
  }

  /** Returns if the app can write settings. */
  private boolean canWriteSettings() {
    // Below Android 6.0 there is no runtime check for writing settings, so true is returned.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /** Returns false if the device has no telephony. */
  private boolean isNotWifiOnly() {
    final TelephonyManager tm =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a device
    // without a phone radio.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
  Requests permission to write to external storage,
  or sets the system sound when it is already granted.
  @param requestCode The permission request code.
  @param trackIndex The index of the selected track.
  */
  private void handleStoragePermission(final int requestCode,
      final int trackIndex) {
    // The pending fields are stored first because the dialog buttons, the permission result and
    // onActivityResult read them later.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
      // When the system advises a rationale, the confirm dialog is shown and only Yes actually
      // requests the permission; No or cancelling clears the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                final int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(
                    Audio589019.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  return;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
        return;
      }
      // A request without rationale: the answer comes back to onRequestPermissionsResult under the
      // same request code.
      ActivityCompat.requestPermissions(
        this,
        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
        requestCode);
      return;
    }
    // Permission already held: the request code maps straight to a RingtoneManager type. Example:
    // code 2 sets the track as the notification sound.
    switch (requestCode) {
      case PERMISSION_REQUEST_WRITE_FOR_RINGTONE:
        setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION:
        setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSION_REQUEST_WRITE_FOR_ALARM:
        setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Cleared on this direct path too, so a later result cannot reuse this action.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /** Asks the user to allow writing system settings. */
  private void requestWriteSettingsPermission(final int requestCode,
      final int trackIndex) {
    // Shows a confirm dialog; Yes opens the system write-settings screen, whose return lands in
    // onActivityResult with PERMISSION_REQUEST_WRITE_SETTINGS.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog,
            final int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              // The package URI names the app whose write-settings switch the screen shows.
              intent.setData(Uri.parse("package:com.EvleVex"));
              startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /** Displays a confirm / cancel dialog. */
  private void showConfirmDialog(final String message,
      final DialogInterface.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument; dismissing
    // with Back or outside the dialog goes to the cancel listener instead.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.yes, clickListener)
      .setNegativeButton(android.R.string.no, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
  Called when the user taps an item in the list.
  */
  @Override
  public final void onItemClick(final int position) {
    // Negative positions are ignored; any other position is handed to playTrack.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventAction();
    getActivityTitleForAnalytics();
  }

  /** Populates the context menu. */
  @Override
  public final void onCreateItemContextMenu(
    final ContextMenu menu, final int position) {
    // Each entry stores the row position as its item id; an invalid position gets no entries at
    // all.
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem object = playlist.getItem(position);
      // Without an item the header falls back to a generic title and no track-info entry is
      // offered.
      if (object != null) {
        menu.setHeaderTitle(object.title);
        menu.add(GroupId.TRACK_INFO, position, 0,
          R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs the setting enabled and a device with telephony.
      if (ringtoneEnabled &&
          isNotWifiOnly()) {
        menu.add(GroupId.RINGTONE, position, 0,
          R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(GroupId.NOTIFICATION_SOUND, position, 0,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(GroupId.ALARM_SOUND, position, 0,
          R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(GroupId.SHARE, position, 0,
          R.string.audio_context_menu_share);
      }
    }
  }

  /** Dispatches the action selected from the context menu. */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id carries the track position; -1 names no track and goes to the superclass.
    final int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        // pendingItem is stored before showDialog because preparing the progress dialog starts the
        // lookup for exactly this item.
        case GroupId.TRACK_INFO:
          if (playlist != null) {
            AudioItem object = playlist.getItem(index);
            if (object != null) {
              pendingItem = object;
              showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
          break;
        // Ringtone, notification and alarm share one chain: write-settings access first, then
        // storage permission, then setSystemSound. Example on Android 6.0 or later without access:
        // requestWriteSettingsPermission(1, index) opens the settings screen, onActivityResult
        // then calls handleStoragePermission(1, index), which calls setSystemSound(index,
        // TYPE_RINGTONE) once storage access is held.
        case GroupId.RINGTONE:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(
                PERMISSION_REQUEST_WRITE_FOR_RINGTONE, index);
            } else {
              requestWriteSettingsPermission(
                PERMISSION_REQUEST_WRITE_FOR_RINGTONE, index);
            }
          }
          break;
        case GroupId.NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(
                PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION, index);
            } else {
              requestWriteSettingsPermission(
                PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION, index);
            }
          }
          break;
        case GroupId.ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(
                PERMISSION_REQUEST_WRITE_FOR_ALARM, index);
            } else {
              requestWriteSettingsPermission(
                PERMISSION_REQUEST_WRITE_FOR_ALARM, index);
            }
          }
          break;
        case GroupId.SHARE:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              final AudioItem object = playlist.getItem(index);
              if (object != null) {
                // The share text is built like the now-playing line, with the app-name message
                // used when the built text is empty.
                String message = buildNowPlayingText(object);
                String text = message.length() == 0
                  ? getString(R.string.listening_to,
                    AppConfig.getAppName(this, appNameId))
                  : message;
                shareIntent =
                  new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                  text);
              } else {
                Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        // Queues a download whose completion fires a PendingIntent that plays this index in
        // AudioService. The play intent carries the playlist id, the manager's action prefix, the
        // title, and a second PendingIntent that loads the playlist file for a player that no
        // longer holds the list.
        case GroupId.DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            final AudioItem object = playlist.getItem(index);
            if (object != null && object.isCacheable() &&
                !object.source.isLiveStream()) {
              // Distinct request codes from IdGenerator keep the two PendingIntents apart, since
              // intents that differ only in extras would otherwise match an existing
              // PendingIntent.
              int requestCode = IdGenerator.next();
              final Playlist list = playlist;
              final String title = object.title;
              Intent autoPlayIntent = new Intent(
                "com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
              autoPlayIntent.putExtra(
                "com.EvleVex.extra.TRACK_INDEX", index);
              autoPlayIntent.putExtra(
                "com.EvleVex.extra.PLAYER_TYPE", 0);
              if (list != null) {
                autoPlayIntent.putExtra(
                  "com.EvleVex.extra.PLAYLIST_ID", list.id);
              }
              autoPlayIntent.putExtra(
                "com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                Audio589019_PlaylistManager.getActionPrefix());
              if (title != null &&
                  !title.isEmpty()) {
                autoPlayIntent.putExtra(
                  "com.EvleVex.extra.TITLE", title);
              }
              // Add an Intent below, too, to load the playlist if needed.
              Intent loadIntent =
                Audio589019_PlaylistManager.createLoadIntent(
                  this, "Audio589019_playlist.json");
              autoPlayIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this,
                IdGenerator.next(),
                loadIntent, PendingIntent.FLAG_IMMUTABLE));
              PendingIntent autoPlayPendingIntent =
                PendingIntent.getService(
                this,
                requestCode,
                autoPlayIntent,
                PendingIntent.FLAG_IMMUTABLE);
              if (autoPlayPendingIntent != null) {
                // A bound cache service takes the request directly; otherwise the same data
                // travels in a DOWNLOAD intent that starts the service.
                if (cacheService != null) {
                  cacheService.enqueueDownload(
                    object.uri, false, true,
                    autoPlayPendingIntent);
                } else {
                  Intent service = new Intent(
                    "com.EvleVex.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                  service.putExtra(
                    "com.EvleVex.extra.FROM_URI", object.uri);
                  service.putExtra(
                    "com.EvleVex.extra.AUTOPLAY", true);
                  service.putExtra(
                    "com.EvleVex.extra.AUTOPLAY_INTENT",
                    autoPlayPendingIntent);
                  startService(service);
                }
                getEventAction();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Plain download: only cacheable items that are not live streams, with AUTOPLAY false when
        // sent through a start intent.
        case GroupId.DOWNLOAD:
          if (playlist != null) {
            final AudioItem object = playlist.getItem(index);
            if (object != null && object.isCacheable() &&
                !object.source.isLiveStream()) {
              if (cacheService == null) {
                Intent i = new Intent(
                  "com.EvleVex.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
                i.putExtra(
                  "com.EvleVex.extra.FROM_URI", object.uri);
                i.putExtra(
                  "com.EvleVex.extra.AUTOPLAY", false);
                startService(i);
              } else {
                cacheService.download(object.uri);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case GroupId.CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            final AudioItem object = playlist.getItem(index);
            if (object != null) {
              cacheService.cancelDownload(object.uri);
            }
          }
          break;
        case GroupId.PLAY_STREAM:
        case GroupId.PLAY_LOCAL:
          playTrack(index);
          getEventAction();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop apply only to the player's current track of this playlist; start position
        // and auto-play are reset before the intent is sent.
        case GroupId.PAUSE:
          if (playerService != null &&
              playlist != null &&
              playlist.isSameAs(playerService.getPlaylist()) &&
              playlist.isCurrentIndex(index)) {
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            Intent i = new Intent(
              playerService.getPauseAction(), null, this, playerService.getClass());
            startService(i);
          }
          break;
        case GroupId.STOP:
          if (playerService != null &&
              playlist != null &&
              playlist.isSameAs(playerService.getPlaylist()) &&
              playlist.isCurrentIndex(index)) {
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            Intent i = new Intent(
              playerService.getStopAction(), null, this, playerService.getClass());
            startService(i);
          }
          break;
        // On the player's current track both the player and the stored progress go back to 0; for
        // any other track only the stored progress is reset, which needs the cache service. The
        // rows are redrawn only when one of these ran.
        case GroupId.RESET_POSITION:
          if (playerService != null &&
              playlist != null) {
            boolean dispatched = false;
            if (playlist.isSameAs(playerService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
              playerService.startPosition = 0;
              playerService.setAutoPlay(false);
              playerService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(index), 0);
              }
              dispatched = true;
            } else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(index), 0);
              dispatched = true;
            }
            if (dispatched) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // A bound cache service deletes the cached file directly; otherwise a DELETE intent with
        // the item's uri starts the service.
        case GroupId.DELETE_CACHED_FILE:
          if (playlist != null) {
            final AudioItem object = playlist.getItem(index);
            if (object != null) {
              if (cacheService == null) {
                Intent i = new Intent(
                  "com.EvleVex.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
                i.putExtra(
                  "com.EvleVex.extra.FROM_URI", object.uri);
                startService(i);
              } else {
                cacheService.deleteCached(object.uri);
              }
            }
          }
          break;
        // Unknown groups go to the superclass; every handled group reports the selection as
        // consumed.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /** Creates a ProgressDialog or track info dialog. */
  @Override
  protected Dialog onCreateDialog(final int id) {
    // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
    // them each time showDialog runs.
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(
          R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                  final int which) {
              // Closing clears showingTrackInfo, so recreation does not bring the dialog back and
              // onPrepareDialog stops refilling it.
              showingTrackInfo = false;
            }})
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              showingTrackInfo = false;
            }})
          .create();
        break;
      case DIALOG_TRACK_INFO_PROGRESS:
        final ProgressDialog progress =
          new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(
          getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            // Cancelling stops the running lookup and removes the dialog, so the next request
            // creates a fresh one; with no task running the cancel does nothing more.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
  Reads the pendingItem as appropriate
  and fills out the track information dialog.
  */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    // For the info dialog this fills every field from the trackInfo strings; for the progress
    // dialog it starts the lookup that later shows the info dialog.
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Refilling happens only while showingTrackInfo is set and the view has been inflated.
      if (showingTrackInfo && trackInfoView != null) {
        final View dialogView = trackInfoView;
        TextView v = (TextView) dialogView.findViewById(
          R.id.title_text);
        if (v != null) {
          // An empty or missing title shows the track_has_no_title string.
          v.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Artist, album, year, stream status and description each have a heading, a divider line
        // and a text view; all three are shown for a non-empty value and set to GONE otherwise.
        View vHeading = dialogView.findViewById(R.id.artist_heading);
        View vLine = dialogView.findViewById(R.id.artist_line);
        v = (TextView) dialogView.findViewById(
          R.id.artist_text);
        if (trackInfoArtist != null &&
            trackInfoArtist.length() > 0) {
          if (vHeading != null) { vHeading.setVisibility(View.VISIBLE); }
          if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
          if (v != null) { v.setText(trackInfoArtist); v.setVisibility(View.VISIBLE); }
        } else {
          if (vHeading != null) { vHeading.setVisibility(View.GONE); }
          if (vLine != null) { vLine.setVisibility(View.GONE); }
          if (v != null) { v.setVisibility(View.GONE); }
        }
        vHeading = dialogView.findViewById(R.id.album_heading);
        vLine = dialogView.findViewById(R.id.album_line);
        v = (TextView) dialogView.findViewById(
          R.id.album_text);
        if (trackInfoAlbum != null &&
            trackInfoAlbum.length() > 0) {
          if (vHeading != null) { vHeading.setVisibility(View.VISIBLE); }
          if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
          if (v != null) { v.setText(trackInfoAlbum); v.setVisibility(View.VISIBLE); }
        } else {
          if (vHeading != null) { vHeading.setVisibility(View.GONE); }
          if (vLine != null) { vLine.setVisibility(View.GONE); }
          if (v != null) { v.setVisibility(View.GONE); }
        }
        vHeading = dialogView.findViewById(R.id.year_heading);
        vLine = dialogView.findViewById(R.id.year_line);
        v = (TextView) dialogView.findViewById(
          R.id.year_text);
        if (trackInfoYear != null &&
            trackInfoYear.length() > 0) {
          if (vHeading != null) { vHeading.setVisibility(View.VISIBLE); }
          if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
          if (v != null) { v.setText(trackInfoYear); v.setVisibility(View.VISIBLE); }
        } else {
          if (vHeading != null) { vHeading.setVisibility(View.GONE); }
          if (vLine != null) { vLine.setVisibility(View.GONE); }
          if (v != null) { v.setVisibility(View.GONE); }
        }
        vHeading = dialogView.findViewById(R.id.shoutcast_heading);
        vLine = dialogView.findViewById(R.id.shoutcast_line);
        v = (TextView) dialogView.findViewById(
          R.id.shoutcast_text);
        if (trackInfoShoutcast != null &&
            trackInfoShoutcast.length() > 0) {
          if (vHeading != null) { vHeading.setVisibility(View.VISIBLE); }
          if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
          if (v != null) { v.setText(trackInfoShoutcast); v.setVisibility(View.VISIBLE); }
        } else {
          if (vHeading != null) { vHeading.setVisibility(View.GONE); }
          if (vLine != null) { vLine.setVisibility(View.GONE); }
          if (v != null) { v.setVisibility(View.GONE); }
        }
        vHeading = dialogView.findViewById(R.id.description_heading);
        vLine = dialogView.findViewById(R.id.description_line);
        v = (TextView) dialogView.findViewById(
          R.id.description_text);
        if (trackInfoDescription != null &&
            trackInfoDescription.length() > 0) {
          if (vHeading != null) { vHeading.setVisibility(View.VISIBLE); }
          if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
          if (v != null) {
            v.setText(trackInfoDescription);
            v.setVisibility(View.VISIBLE);
            // Restore scrollview:
            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(
              R.id.scrollview);
            if (scrollview != null) {
              // The scroll is restored in a posted Runnable so it runs after layout of the new
              // text; trackInfoScrollY is 0 for a fresh lookup and the saved offset after
              // recreation.
              scrollview.post(new Runnable() {
                @Override
                public void run() {
                  scrollview.scrollTo(0, trackInfoScrollY);
                }});
            }
            // The early return skips nothing, since the description is the last section.
            return;
          }
        } else {
          if (vHeading != null) { vHeading.setVisibility(View.GONE); }
          if (vLine != null) { vLine.setVisibility(View.GONE); }
          if (v != null) { v.setVisibility(View.GONE); }
        }
      }
    } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      // The lookup depends on the kind of item: live streams query the stream's status, assets
      // read tags from the packaged file, and other items read tags from their uri.
      final AudioItem object = pendingItem;
      if (object != null) {
        if (object.source.isLiveStream()) {
          // A stream whose uri failed earlier with -3 or -1 is not queried again; generic info
          // from the stored item is shown instead.
          if (isDifferentFromLastBad(object.uri)) {
            this.pendingItem = object;
            final RemoteInfoTask.ResultListener action =
              new RemoteInfoTask.ResultListener() {
                @Override
                public void onResult(final TrackInfo2 info) {
                  showTrackInfo(object, info);
                }

                @Override
                public void onError(final String url, final int errorCode) {
                  // Only error codes -3 and -1 mark the uri as bad; any other error leaves it
                  // eligible for another query.
                  if (errorCode == -3 || errorCode == -1) {
                    lastBadUrl = url;
                  }
                }
              };
            RemoteInfoTask remoteTask =
              new RemoteInfoTask(action);
            infoTask = remoteTask;
            remoteTask.execute(object.uri);
            return;
          }
          // Display generic track information from stored item.
          showTrackInfo(object, TrackInfo2.empty());
          return;
        }
        // File and asset lookups report through TrackInfoListener, whose callback finishes the
        // flow itself instead of calling showTrackInfo.
        this.pendingItem = object;
        final TrackInfoListener action =
          new TrackInfoListener() {
            @Override
            public void onTrackInfo(final TrackInfo info) {
              infoTask = null;
              pendingItem = null;
              // The file's tags fill artist, album and year, which a stream's stats lack.
              if (handler != null) {
                // The callback posts its UI work through the handler; fillTrackInfo runs first
                // because it blanks artist, album and year, and the tag values are written after
                // it.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(object, TrackInfo2.empty());
                    // A null info leaves these three empty, so their sections are hidden.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };
        // Assets sit under the playlist folder when one is set. Example: folder "music" and uri
        // "a.mp3" open "music/a.mp3"; no folder opens "a.mp3".
        if (object.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(action);
          infoTask = assetTask;
          try {
            String uri = object.uri;
            String folder = playlist != null ? playlist.folder : null;
            String asset = folder != null && !"".equals(folder)
              ? folder + "/" + uri : uri;
            assetTask.execute(
              getAssets().openFd(asset));
            return;
          }
          catch (IOException exc) {
            // An asset that cannot be opened falls back to the stored item's generic info.
            exc.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(object, TrackInfo2.empty());
                }});
            }
            return;
          }
        }
        // All remaining items read their tags from the uri.
        StreamInfoTask streamTask =
          new StreamInfoTask(action);
        infoTask = streamTask;
        streamTask.execute(object.uri);
        return;
      }
      // With no pending item, as after recreation with nothing chosen, TrackInfoErrorRunnable is
      // posted instead.
      if (handler != null) {
        handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }

  /** Returns true if html is different from the last failed attempt. */
  private boolean isDifferentFromLastBad(final String html) {
    // A null uri returns false, which sends a live stream to the generic info path.
    return html != null && !html.equals(lastBadUrl);
  }

  /** Returns true if the cached file exists. */
  private boolean fileExists(final String fileName) {
    // File names resolve through the cache service's path, so without a bound service, or with a
    // null or empty name, nothing counts as existing.
    return cacheService != null && fileName != null && fileName.length() > 0 &&
      new File(cacheService.getFilePath(fileName)).exists();
  }

  /** Fills the track info dialog fields from the item and the stream info. */
  private void fillTrackInfo(final AudioItem item,
      final TrackInfo2 info) {
    // Only a real result, not the shared TrackInfo2.empty() instance compared by identity, adds
    // the song title and the status block.
    String status;
    if (info != null &&
        info != TrackInfo2.empty()) {
      String newline =
        System.getProperty("line.separator");
      // Example: item title "Radio X" with song title "Live Set" gives "Radio X", two line breaks,
      // then "Live Set"; an empty song title leaves "Radio X".
      trackInfoTitle =
        (info.getSongTitle().length() > 0 ?
        item.title + newline + newline + info.getSongTitle() :
        item.title);
      // Status lines in order: online or offline (from a non-zero status), current and unique
      // listeners, peak, maximum and bitrate, joined by the system line separator.
      status =
        getString(info.status != 0 ? R.string.metadata_status_online :
        R.string.metadata_status_offline) + newline +
        getString(R.string.metadata_current_listeners,
        info.currentListeners, info.uniqueListeners) +
        newline + getString(R.string.metadata_peak_listeners,
        info.peakListeners) +
        newline + getString(R.string.metadata_max_listeners,
        info.maxListeners) + newline +
        getString(R.string.metadata_bitrate,
        info.bitrate);
    } else {
      trackInfoTitle = item.title;
      status = "";
    }
    trackInfoShoutcast = status;
    // A stream's stats have no artist, album or year; a file's tags set them after this fill.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description always comes from the playlist item, whatever the lookup found.
    trackInfoDescription = item.description;
  }

  /**
  Shows the track info dialog using the specified info data.
  @param item The track.
  @param info The track info (if known).
  */
  private void showTrackInfo(final AudioItem item,
      final TrackInfo2 info) {
    // The pending state is cleared at once, while the dialog swap is posted so it runs on the
    // handler's thread whichever thread calls this.
    infoTask = null;
    this.pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog is shown, so the two never stack
          // and a later request builds a fresh progress dialog.
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for the error toasts.
   */
  private String getSoundTypeName(final int soundType) {
    int stringId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        // Any other type throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(stringId);
  }

  /** Sets the system ringtone, notification or alarm sound. */
  private void setSystemSound(final int trackIndex, final int soundType) {
    // Checks run in this order: mounted external storage, a playlist, a valid index, not a live
    // stream, and for ringtones a device with telephony; each failure shows its own toast.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          } else if (!isNotWifiOnly() &&
              soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          } else {
            // The work happens in SetRingtoneService, which receives the item, the playlist folder
            // and the sound type.
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            i.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(i);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /** Returns true if external storage is mounted. */
  private static boolean isExternalStorageMounted() {
    // True only for the fully mounted state; a read-only mount is a different state and gives
    // false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Callback for handling storage permission grant result. */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // The answer arrives with the request code given to requestPermissions, and the track index
    // saved earlier picks the track. Empty results, as from an interrupted request, and denials do
    // nothing.
    switch (requestCode) {
      case PERMISSION_REQUEST_WRITE_FOR_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_WRITE_FOR_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared for every code, including those passed to the superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
  Shows the play or the pause button according to current state.
  @param isPlaying True if the service is playing.
  */
  private void updatePlayPauseButtons(
    final boolean isPlaying) {
    // Exactly one of play and pause is visible: pause only while the player plays this playlist,
    // play otherwise.
    final boolean isOurPlaylistPlaying = isPlaying &&
      isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton =
        (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isOurPlaylistPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton =
        (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isOurPlaylistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /** Sets the shuffle mode and displays an optional message. */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
      final String message) {
    // The local list is reshuffled whenever shuffle is chosen; the player's list is reshuffled
    // only when its order differs from ours, so a shared instance is not shuffled twice.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist playingList =
      (playerService != null) ? playerService.getPlaylist() : null;
    if (playingList != null) {
      playingList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !playingList.hasSameOrder(playlist) : true)) {
        playingList.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // The mode is stored under PLAYLIST_MODE in the shared app preferences with commit, a
    // synchronous write, and getSavedShuffleMode reads it back.
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /** Sets the repeat mode and displays an optional message. */
  private void setRepeatMode(Playlist.RepeatMode repeatMode,
      final String message) {
    // The player gets the mode through its setter, the local list through its field; REPEAT_MODE
    // persists it.
    if (playerService != null) {
      playerService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /** Shows a toast notification. */
  private void showToast(final String message) {
    if (message != null &&
        message.length() > 0) {
      // Created once with empty text and reused, so a new message replaces the one on screen.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /** Updates the repeat mode indicator. */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    // ONE_TRACK uses the repeat-one icon and the others the plain icon; OFF is tinted with
    // tintColor, while ONE_TRACK and ALL_TRACKS end up in accentColor.
    final ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          v.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          v.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          v.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(ThemeUtils.resolveColor(this,
            R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          v.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /** Updates the shuffle mode indicator. */
  private void updateShuffleIndicator(
      final Playlist.ShuffleMode shuffleMode) {
    final ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (v != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          v.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        // Shuffle keeps whatever icon is set and only switches the tint to accentColor.
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          v.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /** Updates both mode indicators. */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /** Applies the control colors to the music controls. */
  private void applyControlColors(int color) {
    // -1 means no explicit color: the primary color of the toolbar theme is used when that
    // attribute resolves, otherwise accentColor keeps its previous value. tintColor is then
    // derived from accentColor through the theme's secondary color. Example: onCreate passes -1,
    // while onToolbarSwatchReady passes the swatch's text color.
    if (color == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    tintColor = accentColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
    }
    // Play, pause, previous, next, title and both times take accentColor; the shuffle and repeat
    // indicators take tintColor.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(accentColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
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
      shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(accentColor);
    }
  }

  /** Stops blinking and shows the current time. */
  private void stopTitleBlink() {
    // Leaves the label visible, so a blink stopped mid-cycle never leaves the time hidden.
    if (titleBlinker != null &&
      currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(
        View.VISIBLE);
    }
  }

  /** Starts blinking the current time. */
  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /** Resets the seek bar and the current time. */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /** Returns the repeat mode to use. */
  private Playlist.RepeatMode getRepeatMode() {
    // A saved value wins; since getSavedRepeatMode defaults to OFF when nothing is stored, the
    // playlist and player fallbacks apply only when no preferences object is returned.
    Playlist.RepeatMode repeatMode =
      getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (playerService != null) {
        repeatMode = playerService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /** Returns the shuffle mode to use. */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode =
      getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (playerService != null) {
        shuffleMode = playerService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /** Gets the saved repeat mode. */
  private Playlist.RepeatMode getSavedRepeatMode() {
    // Enum.valueOf throws IllegalArgumentException if the stored string names no RepeatMode
    // constant.
    final SharedPreferences prefs = getAppPreferences();
    return prefs != null
      ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
      : null;
  }

  /** Gets the saved shuffle mode. */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    final SharedPreferences prefs =
      getAppPreferences();
    return prefs != null
      ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
      : null;
  }

  /** Sets or updates the list adapter and handles a pending auto-play. */
  private void refreshAdapter() {
    // Creates the adapter on first use, with this activity as all three listeners, and later only
    // swaps the playlist in. It then restores the scroll and handles pending auto-play the same
    // way onServiceConnected does, so whichever of playlist arrival and player connection comes
    // second starts playback.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
        this, this, this, playlist, R.layout.audio_list_row_audio589019));
    }
    else {
      PlaylistAdapter playlistAdapter =
        (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // The list came after the cache service connected: sync it with the cache now.
    if (cacheService != null) {
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
    // Auto-play needs both the playlist and the player; with no player yet, autoPlayTrack and
    // autoPlayPending stay set for onServiceConnected.
    if (playlist != null && playerService != null) {
      if (autoPlayTrack >= 0) {
        final boolean same =
          playlist.isSameAs(playerService.getPlaylist());
        // Same rule as canStart: start only on a stopped player, or on one paused on another
        // playlist.
        if (playerService.isStopped() ||
            (playerService.isPaused() && !same)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) {
          return;
        }
        final boolean same =
          playlist.isSameAs(playerService.getPlaylist());
        if (playerService.isStopped() ||
            (playerService.isPaused() && !same)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /** Plays the selected track. */
  private void playTrack(final int trackIndex) {
    // The index is set on the playlist even without a player, so the list shows the selection;
    // playback needs an adapter item at that index and a bound player.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(trackIndex) : null) != null &&
        playerService != null) {
      playerService.setPlaylist(playlist);
      playerService.startPosition = 0;
      playerService.setAutoPlay(false);
      final Intent i = new Intent(playerService.getPlayAction(),
        null, this, playerService.getClass());
      i.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
      startService(i);
      // Dropping titleView makes updatePlaybackUi treat the title as stale and take the player's
      // now-playing text.
      titleView = null;
      // Unbound player: bind with the same intent and return; the UI refresh then happens in
      // onServiceConnected.
      if (!serviceBound) {
        bindRequested = true;
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /** Updates the seek bar, times, title and buttons from the player state. */
  private void updatePlaybackUi() {
    // The seek bar is looked up again on each call, since onStop clears it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Controls are live only while the player holds this playlist; otherwise everything resets
      // and the title shows no_track.
      if (playerService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (playerService.hasTrack()) {
          seekBar.setMax(playerService.getDuration());
          // The title is taken from the player only when it looks stale: no view yet, no text, or
          // the no_track placeholder, so a message already shown is kept.
          if (titleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(playerService.getNowPlayingText());
          }
          // -1 means no position yet and shows 0:00; a duration of -1 likewise shows 0:00.
          int position = playerService.getCurrentPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormat.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTimeText(time);
          int duration = playerService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
          // Starts the one-second poll; progressRunnable keeps it going while playing.
          if (playerService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only on this playlist; setProgress calls from the poll report
        // fromUser as false, so they never feed back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && playerService != null) {
              if (isCurrentPlaylistPlaying()) {
                playerService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(playerService.isPlaying());
        return;
      }
      // Not our playlist: the bar is disabled and cleared, blinking stops and the rows are
      // redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /** Resumes the audio service and broadcast receivers. */
  @Override
  public void onStart() {
    // Binding with the START action creates the player if needed; bindRequested stops a second
    // bind while the first is pending.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound &&
        !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent(
        "com.EvleVex.audio.action.START", null,
        this, AudioService.class);
      startIntent.putExtra(
          "com.EvleVex.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection,
        Context.BIND_AUTO_CREATE);
    }
    // The download, cancel and delete items work through the bound cache service.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection,
        Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered through LocalBroadcastManager only when it is not already,
    // matching the unregistering in onStop.
    if (serviceReceiver == null) {
      IntentFilter i = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
      i.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
      i.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
      i.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
      i.addAction("com.EvleVex.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        broadcastManager.registerReceiver(serviceReceiver, i);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter i = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
      i.addAction("com.EvleVex.SetRingtoneService.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, i);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter i = new IntentFilter("com.EvleVex.Audio589019.PlaylistManager.broadcast.PLAYLIST_LOADED");
      i.addAction("com.EvleVex.Audio589019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      i.addAction("com.EvleVex.Audio589019.PlaylistManager.broadcast.PLAYLIST_SAVED");
      i.addAction("com.EvleVex.Audio589019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      i.addAction("com.EvleVex.Audio589019.PlaylistManager.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, i);
      }
    }
    // The UI is refreshed at once from whatever player is already bound.
    updatePlaybackUi();
  }

  /** Saves the playlist, un-binds the service and unregisters the receivers. */
  @Override
  public void onStop() {
    // Reverses onStart. An expandable playlist is saved first unless the manager is busy saving or
    // expanding.
    super.onStop();
    if (playlistExpandable &&
        !Audio589019_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The sync task is cancelled so its loop stops between items; unbinding follows.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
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
    if (serviceReceiver != null) {
      broadcastManager.unregisterReceiver(
        serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(
        ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(
        playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start finds them again, and the refresh progress is
    // collapsed.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /** Creates the options menu. */
  @Override
  public boolean onCreateOptionsMenu(
      final Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);
    // When visible, share is forced into the action bar with its icon; otherwise it is removed.
    if (shareMenuVisible) {
      MenuItem shareItem =
        menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(
          MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is captured so showRefreshAction can expand it later, and a progress request
    // made before the menu existed is applied now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(
      mi, menu, false);
  }

  /** Checks the current shuffle and repeat modes in the menu. */
  @Override
  public boolean
    onPrepareOptionsMenu(final Menu menu) {
    // Checks the radio item matching the current shuffle and repeat modes each time the menu is
    // prepared.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        MenuItem checked = submenu.findItem(
          getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int index = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            index = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            index = R.id.repeat_mode_all;
            break;
          default:
            // Keep default value.
            break;
        }
        MenuItem checked = submenu.findItem(index);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /** Handles the options menu actions. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items handled here return true, except the shuffle items, which return false so the
    // superclass also sees them; unknown items go to the superclass.
    boolean result;
    switch (item.getItemId()) {
      // Only shows a toast; the list is not scrolled.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
        result = true;
        break;
      // The scroll is saved before asking for a fresh expansion, because the expanded list goes
      // through refreshAdapter, whose restoreListPosition reads the saved index.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getEventAction();
        getActivityTitleForAnalytics();
        result = true;
        break;
      // Repeat items need a playlist; without one the superclass gets the item.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
          break;
        }
        result = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
          break;
        }
        result = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
          break;
        }
        result = false;
        break;
      case R.id.share:
        String msgText = "";
        // Text comes from the player's now-playing text plus the uri of a remote current item, or
        // else from the playlist's current item. Example: now-playing "Song" with remote uri U
        // gives the listening_to message for "Song", a space, then U.
        if (playerService != null && playerService.hasTrack()) {
          String nowPlaying = playerService.getNowPlayingText();
          if (nowPlaying != null &&
              nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            msgText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = playerService.getCurrentItem();
          if (current != null &&
              current.isRemote()) {
            if (msgText.length() > 0) {
              msgText += " ";
            }
            msgText += current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          msgText = buildNowPlayingText(playlist.getCurrentItem());
        }
        // With nothing usable, the listening_to message with the app name is shared.
        String text = msgText.length() == 0
          ? getString(R.string.listening_to,
            AppConfig.getAppName(this, appNameId))
          : msgText;
        Intent shareIntent =
          new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
          text);
        startActivity(shareIntent);
        result = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.stop:
        if (playerService != null) {
          Intent i = new Intent(
            playerService.getStopAction(), null, this, playerService.getClass());
          startService(i);
        }
        result = true;
        break;
      default:
        result = false;
        break;
    }
    // Unhandled or false results let the superclass act too.
    return result || super.onOptionsItemSelected(item);
  }

  /** Saves the list position. */
  @Override
  public void onPause() {
    // The scroll position is saved on every pause so restoreListPosition can return to it.
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /** Restores the list position. */
  private void restoreListPosition() {
    // Reads the activity-private preferences from getPreferences; 0 is used when nothing was
    // saved.
    final SharedPreferences prefs =
      getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /** Saves the list position and selected track. */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index =
        layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible and is stored as 0.
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs =
        getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", index);
          if (playlist != null) {
            // The playlist's player state and current index are saved alongside the scroll.
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /** Asks the playlist manager to expand the playlist. */
  private void expandPlaylist() {
    // Asks the manager service to expand the resource playlist. An empty expander with id, modes
    // and owner is published as the manager's current playlist before the service starts, and the
    // four resource arrays, the file name and the save-after flag travel as extras. The result
    // comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
    final Intent i = new Intent(
      "com.EvleVex.Audio589019.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio589019_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio589019/playlist_15";
    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName =
      getClass().getName();
    Audio589019_PlaylistManager.setCurrentPlaylist(builder.build());
    i.putExtra(
      "com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio589019_track_files);
    i.putExtra(
      "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio589019_track_titles);
    i.putExtra(
      "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio589019_track_descriptions);
    i.putExtra(
      "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio589019_track_types);
    i.putExtra(
      "com.EvleVex.PlaylistManager.extra.FILENAME",
      "Audio589019_playlist.json");
    i.putExtra(
      "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    // The progress stays up until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
    // hides it.
    showRefreshAction();
  }

  /** Shows the refresh progress, or remembers to show it once the action exists. */
  private void showRefreshAction() {
    // progressRunning really means "still to be shown": false once the action view is expanded,
    // true when no menu item exists yet, so onCreateOptionsMenu applies it later.
    boolean pending;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    } else {
      pending = true;
    }
    progressRunning = pending;
  }

  /**
   * Collapses the action view when one exists and clears the flag, so a later menu rebuild does
   * not show progress again.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressRunning = false;
  }

  /**
   * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds; the
   * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    final Intent i = new Intent(
      "com.EvleVex.Audio589019.PlaylistManager.action.LOAD", null, this,
      Audio589019_PlaylistManager.class);
    i.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio589019_playlist.json");
    i.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(i);
  }

  /**
   * The current playlist is published to the manager before the SAVE request, since the intent
   * carries only the file name.
   */
  private void savePlaylist() {
    final Intent i = new Intent(
      "com.EvleVex.Audio589019.PlaylistManager.action.SAVE", null, this,
      Audio589019_PlaylistManager.class);
    i.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio589019_playlist.json");
    Audio589019_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  /** Receive intents from the audio service (broadcast). */
  public class AudioServiceReceiver
    extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context,
        final Intent intent) {
      // Every broadcast is ignored unless the player holds this playlist, so playback of another
      // list cannot change these controls.
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.EvleVex.extra.STATE");
        intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
        // The state extra is parsed with valueOf, so it must be an exact PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing already shows pause and clears the time, before audio starts.
          case Preparing:
            if (playerService != null) {
              setTrackTitle(playerService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped clears a shown title but keeps the no_track placeholder.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing does a full refresh, which also restarts the one-second poll.
          case Playing:
            isPlaybackDebugEnabled();
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          // Paused shows play and starts blinking the time.
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }
        // Any state change redraws the rows, which show each track's state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Position updates move the bar and time directly; with no seek bar they are dropped.
      if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int seekPosition =
            intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
          return;
        }
        isUiDebugEnabled();
        return;
      }
      // Empty text shows no_track. Non-empty text is blanked while the player is stopped and a
      // title is shown, so a late update does not bring back a stopped track's title.
      if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingDebugEnabled();
        String nowPlayingText =
          intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText != null &&
            nowPlayingText.length() != 0) {
          if (playerService != null &&
              playerService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      // Only ERROR is acted on: its message replaces the title. TRACK_CHANGED does nothing here.
      if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action) &&
          "com.EvleVex.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra(
          "com.EvleVex.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context,
      final Intent intent) {
      isCacheDebugEnabled();
    }

  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.EvleVex.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the manager's results. A loaded or expanded list replaces the playlist, keeps the
      // saved shuffle and repeat modes, is merged into the player and shown; a failed load leads
      // to an expansion, and an expansion error hides the progress.
      String action = intent.getAction();
      boolean loaded =
        "com.EvleVex.Audio589019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updatePlayer = true;
      if (loaded) {
        // The player is updated only when it exists and holds no playlist or an equal one; &&
        // binds tighter than ||, so a player with a null playlist keeps updatePlayer true.
        if (playerService == null ||
            playerService.getPlaylist() != null &&
            !playerService.getPlaylist().isSameAs(playlist)) {
          updatePlayer = false;
        }
        // Modes are read before the playlist is replaced, so the new list takes the saved modes
        // instead of whatever it carried.
        final Playlist.RepeatMode repeat = getRepeatMode();
        final Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist list = Audio589019_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          mergeWithPlayer(playlist);
          refreshAdapter();
          updateModeIndicators();
          savePlaylist();
          if (updatePlayer) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }
          isPlaybackDebugEnabled();
          updatePlaybackUi();
          isUiDebugEnabled();
          if (playerService != null &&
              isCurrentPlaylistPlaying() &&
              playerService.getState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
          isCacheDebugEnabled();
        }
        return;
      }
      // A load that produced no list leads straight to a fresh expansion.
      if ("com.EvleVex.Audio589019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Expansion results follow the load path but skip the save, since expandPlaylist asked the
      // manager to save after expanding, and the refresh progress is hidden.
      if ("com.EvleVex.Audio589019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (playerService == null ||
            playerService.getPlaylist() != null &&
            !playerService.getPlaylist().isSameAs(playlist)) {
          updatePlayer = false;
        }
        final Playlist.RepeatMode repeat = getRepeatMode();
        final Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist list = Audio589019_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          mergeWithPlayer(playlist);
          refreshAdapter();
          updateModeIndicators();
          if (updatePlayer) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }
          isCacheDebugEnabled();
        }
        hideRefreshAction();
        return;
      }
      // Only ERROR with status ERROR_EXPANDING needs action here: the refresh progress is hidden.
      // PLAYLIST_SAVED needs none.
      if (!"com.EvleVex.Audio589019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
          "com.EvleVex.Audio589019.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra(
          "com.EvleVex.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus stat = PlaylistStatus.valueOf(
            status);
          switch (stat) {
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

  /** Initializes the activity. */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The broadcast manager is fetched first because onStart registers every receiver through it.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio589019_activity_title);
    // The controls bar is inflated from a ViewStub; NO_ID keeps the inflated layout's own id, and
    // a failed inflate hides the stub.
    final ViewStub stub =
      (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton =
        (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton =
        (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prev =
      (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    final ImageButton next =
      (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    final ImageButton shuffle =
      (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    final ImageButton repeat =
      (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    recyclerView =
      (RecyclerView) findViewById(R.id.recycler);
    // The recycler lookup has no null check, so the layout must contain R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = AppConfig.getAppNameId(this);
    }
    boolean gettingTrackInfo;
    // Restores the track-info and refresh state; a restored pendingItem marks a lookup as in
    // progress even when no dialog was flagged.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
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
      statusText = savedInstanceState.getString("StatusText");
      // A saved status text is put back on the title at once.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    // AutoPlayTrack names a track to start once both the playlist and the player are ready; -1
    // means none.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is already loading or expanding, its broadcast will deliver the list;
    // otherwise the list is requested now or built here.
    if (!Audio589019_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio589019_track_types,
        R.array.Audio589019_track_files);
      // An expandable list is loaded from the manager's saved file, normally accepting files up to
      // 86400000 ms (24 hours) old; 0 is passed while track info is shown or being fetched.
      if (playlistExpandable) {
        needRefresh = true;
        // Load the saved playlist, accepting any age while track info is shown.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        // A list that needs no expanding is built synchronously from the four resource arrays and
        // shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio589019/playlist_15";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
          R.array.Audio589019_track_files,
          R.array.Audio589019_track_titles,
          R.array.Audio589019_track_descriptions,
          R.array.Audio589019_track_types);
        resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    } else {
      // On a fresh start the flags are computed here; after recreation the restored values are
      // kept.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio589019_track_types,
          R.array.Audio589019_track_files);
      }
      if (Audio589019_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display =
      ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyControlColors(-1);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: with access granted the pending action moves on to the
    // storage-permission step; without it the pending action is dropped.
    if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          handleStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Any running lookup is cancelled and the references to the item and the player are dropped.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    playerService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    // On returning to a stopped activity, an expandable list follows the manager's status:
    // EXPANDED re-expands, SAVED reloads files up to 24 hours old.
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio589019_PlaylistManager.getStatus(this);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The keys must match those read in onCreate, including "LastBad7Html" for the failed stream
    // uri.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch color of -1 leaves the controls' background untouched; control colors are reapplied
    // either way with the text color, where -1 takes the theme path of applyControlColors.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyControlColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private String buildNowPlayingText(AudioItem item) {
    // Builds "title (album, year, artist)" from whichever of the three are non-empty. Example: all
    // three give "Song (Best, 1999, Band)", only artist gives "Song (Band)", none gives "Song".
    // Remote items get a space and their uri appended; with no title the uri alone is used. The
    // result always goes through the listening_to string.
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String year = item.year;
        String artist = item.artist;
        boolean alb = album != null && album.length() > 0;
        boolean yr = year != null && year.length() > 0;
        boolean art = artist != null && artist.length() > 0;
        if (alb || yr || art) {
          String text = title + " (";
          if (alb) {
            text += album;
            if (yr) {
              text += ", " + year;
            }
            if (art) {
              text += ", " + artist;
            }
          } else if (yr) {
            text += year;
            if (art) {
              text += ", " + artist;
            }
          } else if (art) {
            text += artist;
          }
          title = text + ")";
        }
        nowPlayingText = item.isRemote()
          ? (title.length() > 0 ? title + " " : title) + item.uri
          : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
  Hands the new playlist to the player, keeping the player's current track selected.
  */
  private void mergeWithPlayer(Playlist newPlaylist) {
    // Hands newPlaylist to the player while keeping the player on the same track. Both callers
    // have already assigned newPlaylist to the playlist field, so the matches check compares the
    // player's list with the new one.
    if (playerService != null && newPlaylist != null) {
      Playlist playing = playerService.getPlaylist();
      if (playing != null) {
        Playlist.checkState();
        // A player list that neither matches nor is the same as the new list belongs to another
        // playlist and is left untouched.
        if (!playing.matches(playlist)) {
          if (!playing.isSameAs(newPlaylist)) {
            return;
          }
          // The player's own index is reused while it still names the playing item; otherwise the
          // item is looked up in the new list, first as an item, then by uri. Example: with the
          // player's index at -1 and its current track at position 2 of the new list, indexOf
          // gives 2.
          int index = playing.getCurrentIndex();
          if (index == -1 ||
              !AudioItem.areSame(playing.getItem(index), playerService.getCurrentItem())) {
            AudioItem current = playerService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the player's playback state.
        newPlaylist.playerState = playerService.getState();
      }
      playerService.setPlaylist(newPlaylist);
      playerService.startPosition = 0;
    }
  }

  /**
  Returns the shared preferences to use.
  @return Returns the shared preferences.
  */
  private SharedPreferences getAppPreferences() {
    // One preferences file shared by name, holding the saved shuffle and repeat modes; the list
    // position uses the activity-private file from getPreferences instead.
    return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
  }

  /** Displays current running time.
      @param time The time to show, in appropriate format.
  */
  private void setCurrentTimeText(final String time) {
    // Looked up on first use and cached; a missing view makes this a no-op.
    if (currentTimeView == null) {
      currentTimeView =
        (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /** Displays current total running time.
      @param time The time to show.
  */
  private void setTotalTimeText(final String time) {
    if (totalTimeView == null) {
      totalTimeView =
        (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Sets the label/title text
   * @param label The text to use as the TextView label.
   */
  private void setTrackTitle(final String label) {
    // statusText is stored even when the view is missing, so the saved state and the no_track
    // comparisons see the latest text.
    statusText = label;
    if (titleView == null) {
      titleView =
        (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(label);
    }
  }

}
