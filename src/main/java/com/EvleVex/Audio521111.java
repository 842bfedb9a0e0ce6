/*
 * Shows an audio playlist in a RecyclerView, with play, pause, stop, previous and next controls, a
 * seek bar, shuffle and repeat indicators, and a per-track context menu. onStart binds
 * AudioService for playback and AudioCacheService for downloads, and registers three local
 * broadcast receivers; onStop unbinds the services and removes the receivers. An expandable
 * playlist is loaded, expanded and saved by Audio521111_PlaylistManager, which reports back by
 * broadcast, and PlaylistManagerReceiver then adopts the new list, aligns the service with it and
 * refreshes the rows. A non-expandable playlist is built directly from resource arrays in
 * onCreate. Shuffle and repeat modes persist in SharedPreferences. Context menu actions lead to
 * ringtone setting through a two-step permission flow, to share intents, to track info dialogs
 * filled by background tasks, and to cache downloads.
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
import android.support.v4.view.MenuItemCompat;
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
 * Audio playlist screen with player controls
 */
public class Audio521111 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request codes for the storage permission request. onRequestPermissionsResult maps each code
	 * back to a RingtoneManager type, and requestRingtonePermission uses the same mapping when the
	 * permission is already held.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult checks for it and
	 * resumes the pending ringtone request if writing settings is now allowed.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog: the finished track info
	 * dialog, and the progress dialog shown while that info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the "material"
	 * key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Stays -1 until onCreate resolves it through AppConfig. Share actions use it to name the app
	 * when no track text is available.
	 */
	int appNameId = -1;

	/**
	 * Set from the muted swatch colour in onToolbarSwatchReady and applied to the player controls
	 * frame.
	 */
	private int toolbarColor;

	/**
	 * The ringtone request carried across permission dialogs: a REQUEST_CODE_SET_* value and the
	 * track position, both -1 when no request is pending. The request methods set them. They are
	 * read after the settings screen or the permission prompt returns, and reset when the user
	 * declines or cancels or the request completes.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackPosition = -1;

	// The application's main button color
	private int activeColor = 0xDFFFFFFF;
	// The color of the shuffle and repeat indicators
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * True when refresh progress was requested before the refresh menu item existed.
	 * onCreateOptionsMenu then shows the progress as soon as the item is found. Kept across
	 * recreation in instance state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps its refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track type and file arrays make the playlist expandable. It chooses loading
	 * through the playlist manager over building from resources, and it also drives saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy. Many handlers
	 * test it for null before sending intents to the service.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued, so onStart does not bind a second time while the first connection
	 * is still pending. onStop resets it after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * Views looked up lazily by their setters. onStop clears trackTitleView and seekBar so that
	 * the next start looks them up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The list this screen displays. When the service already holds the same list,
	 * onServiceConnected replaces this with the service's instance, so the activity and the
	 * service then share current index and state.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu contains the refresh item. showRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each flag decides whether onCreateItemContextMenu adds the matching item and whether
	 * onContextItemSelected acts on it. All four start true.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	/**
	 * One Toast reused by showToast, so rapid mode changes replace the text instead of queueing
	 * separate toasts.
	 */
	private Toast toast = null;
	/**
	 * Display rotation recorded in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * True only on a fresh launch that did not come from the notification. The first time both the
	 * playlist and the service are available, track 0 plays if the service can start, and the flag
	 * is then cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It takes precedence over
	 * autoPlayPending and is cleared after a single attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The last text given to setTrackTitle. It is saved and restored with instance state and
	 * compared against the no-track string to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Track info dialog state. It is written to the Bundle in onSaveInstanceState and read back in
	 * onCreate, so the dialog's text and scroll position survive recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Compared by isNewBadHtml: a live stream whose URL equals this value gets empty info instead
	 * of a remote fetch. Declared volatile so that writes are visible across threads.
	 */
	volatile String lastBadUrl;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO),
	 * read in onPrepareDialog, and cleared when info arrives, on cancel, or in onDestroy. It is
	 * parcelled into saved state, so a pending fetch survives recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private CacheSession cacheSession;
	private CacheSyncTask cacheSyncTask;
	/**
	 * When true, the share menu item is always shown as an action with its share icon; otherwise
	 * it is removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Local broadcast manager. The three receivers are registered on it in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity. Task callbacks
	 * use it to move dialog changes onto that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Connection for AudioService. On connect it takes the service from the binder's serviceRef,
	 * refreshes the player UI, reconciles the two playlists and runs any pending auto-play.
	 * Binding happens in onStart and in playTrack; unbinding happens in onStop.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder tempBinder = (ServiceBinder) binder;
			audioService = (AudioService) tempBinder.serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled, so controls show the
			// service's state even when neither list is adopted.
			updatePlayerUi();
			// On reconnect to a paused session of this list, the time blinks again to show
			// that playback is paused.
			if (audioService != null
					&& isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			// Reconciliation: a service with no list, or an empty one, takes this activity's
			// playlist. A service already holding the same list keeps its own instance, which the
			// activity and adapter then adopt so both sides share one index. A different non-empty
			// service list is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter
						= (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Auto-play starts only when the service is stopped, or when it is paused on a
				// different list; it never interrupts this list's own session. Example: the
				// service is paused on list B while the activity shows list A, so canStart is
				// true.
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused()
						&& !playlist.isSameAs(audioService.getPlaylist()));
				// The explicit launch track wins over the generic auto-play. Both flags are
				// cleared whether or not playback started, so each launch tries auto-play once.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn only now because the mode lookups can fall back on the
			// service, which was not available before this point.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag drops; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it selects the shared cache file, passes the
	 * activity-specific file name to mergeAndDelete, and starts a CacheSyncTask that aligns the
	 * cache records with the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder tempBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) tempBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio521111_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and the services through owner, so owner must be set
			// before execute.
			cacheSyncTask.owner = Audio521111.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheService keeps its last reference; cacheSession is cleared.
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Blinks the current time while playback is paused or stopped
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick applies blinkVisible to the current-time view and then flips it, so
				// successive ticks alternate between shown and hidden.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		// Back from the write-settings screen. If writing is now allowed and a request is pending,
		// the flow continues with the storage permission step; otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1
						&& pendingTrackPosition != -1)
					requestRingtonePermission(pendingPermissionCode, pendingTrackPosition);
			}
			else {
				pendingPermissionCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Player control clicks. Play, pause and stop become start-service intents using the action
	 * names the service reports. Previous and next go to the service only when it holds this list;
	 * otherwise they just move the local selection.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Play first hands this playlist to the service, so the track index in the intent
				// refers to it. The index is the playlist's current one, or 0 when there is no
				// playlist.
				case com.EvleVex.R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
						int trackIndex = (playlist != null)
							? playlist.getCurrentIndex()
							: 0;
						playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX",
							trackIndex);
						playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE",
							0);
						startService(playIntent);
						String eventName = getEventName();
						String eventParams = getActivityTitleForAnalytics();
					}
					break;
				case com.EvleVex.R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case com.EvleVex.R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case com.EvleVex.R.id.prev:
					// When the service holds another list or is missing, previous only moves this
					// list's current index and redraws the rows; nothing starts playing.
					if (isCurrentPlaylistPlaying()) {
						Intent prevIntent = new Intent(
							audioService.getPrevAction(),
							null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this,
							com.EvleVex.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				case com.EvleVex.R.id.next:
					if (isCurrentPlaylistPlaying()) {
						Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this,
							com.EvleVex.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				// The shuffle button toggles SEQUENTIAL to SHUFFLE; every other mode becomes
				// SEQUENTIAL. The toast text names the new state.
				case com.EvleVex.R.id.indicator_shuffle:
					Playlist.ShuffleMode mode = getShuffleMode();
					String toastText;
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						mode = Playlist.ShuffleMode.SHUFFLE;
						toastText = getString(
							com.EvleVex.R.string.audio_shuffle_is_on);
					}
					else {
						mode = Playlist.ShuffleMode.SEQUENTIAL;
						toastText = getString(
							com.EvleVex.R.string.audio_shuffle_is_off);
					}
					setShuffleMode(mode, toastText);
					break;
				case com.EvleVex.R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
					// toasting each new mode.
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(com.EvleVex.R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(com.EvleVex.R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(com.EvleVex.R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Gates the ringtone flow. Without this access, onContextItemSelected sends the user to the
	 * system settings screen first and resumes from onActivityResult.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			// Granted at install time before Marshmallow
			canWrite = true;
		return canWrite;
	}

	/**
	 * Used to hide the ringtone context item and to refuse the ringtone type in setAsRingtone on
	 * devices without a phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager
			= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True unless the device reports that it has no phone radio
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * setAsRingtone refuses every ringtone type when this returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
	}

	/**
	 * Context menu items carry the track position as their item id and the action as their group
	 * id. An id of -1, or any group not matched below, goes to the superclass, whose result is
	 * returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean result = true;
		if (position == -1) {
			result = super.onContextItemSelected(item);
		}
		else {
			switch (item.getGroupId()) {
				// The ringtone, notification and alarm groups share one flow. With write-settings
				// access they go straight to the storage permission step; without it they first
				// open the system settings screen and resume from onActivityResult.
				case 1: {
					// Set as ringtone
					if (contextRingtoneEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(
								REQUEST_CODE_SET_RINGTONE, position);
						else
							requestWriteSettingsPermission(
								REQUEST_CODE_SET_RINGTONE, position);
					}
					break;
				}
				case 2: {
					// Set as notification sound
					if (contextNotificationEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(
								REQUEST_CODE_SET_NOTIFICATION, position);
						else
							requestWriteSettingsPermission(
								REQUEST_CODE_SET_NOTIFICATION, position);
					}
					break;
				}
				case 3: {
					// Set as alarm sound
					if (contextAlarmEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(
								REQUEST_CODE_SET_ALARM, position);
						else
							requestWriteSettingsPermission(
								REQUEST_CODE_SET_ALARM, position);
					}
					break;
				}
				// Share sends the chosen item's now-playing text as plain text. If that text comes
				// back empty, a message naming the app is used instead.
				case 4: {
					// Share
					if (contextShareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(com.EvleVex.R.string.listening_to,
										AppConfig.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
									nowPlayingText);
							}
							else {
								Toast.makeText(this,
									com.EvleVex.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,
								com.EvleVex.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				}
				// Track info stores the item and opens the progress dialog; onPrepareDialog then
				// starts the fetch for pendingTrackItem.
				case 6: {
					// Show track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(
							position);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				}
				// Download-then-play, only for cacheable items that are not live streams. A play
				// PendingIntent, carrying the track, playlist id, manager prefix, title and a
				// second PendingIntent that loads the saved playlist JSON, goes to the cache
				// service with the download request. When the cache service is unbound, it goes in
				// a DOWNLOAD intent with autoplay set.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null
								&& audioItem.isCacheable()
								&& !audioItem.source.isLiveStream()) {
							// Request code for the play intent
							int postfix = IdGenerator.next();
							Playlist plist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent(
								"com.EvleVex.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX",
								position);
							playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE",
								0);
							if (plist != null) {
								playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID",
									plist.id);
							}
							playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
								Audio521111_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.EvleVex.extra.TITLE",
									title);
							// Use another intent for loading the list
							Intent loadIntent = Audio521111_PlaylistManager.createLoadIntent(this, "Audio521111_playlist.json");
							// Add it to the intent extras as a pending intent
							playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							// Make it a pending intent
							PendingIntent playPendingIntent
								= PendingIntent.getService(this, postfix, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (playPendingIntent != null) {
								// When the cache service is bound, the download is queued
								// directly; otherwise a DOWNLOAD intent carrying the same URI and
								// play intent starts the service.
								if (cacheService != null)
									cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
								else {
									Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}

								String eventName = getEventName();
								String eventParams = getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
									com.EvleVex.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download only: the same eligibility checks as above, but with autoplay false and
				// no play intent.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null
								&& audioItem.isCacheable()
								&& !audioItem.source.isLiveStream()) {
							if (cacheService != null)
								cacheService.download(audioItem.uri);
							else {
								Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it this action does nothing.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrack(position);

					String eventName = getEventName();
					String eventParams = getActivityTitleForAnalytics();

					break;
				}
				// Pause acts only when the service holds this list and the chosen row is its
				// current track. startPosition and auto-play are reset before the pause intent is
				// sent.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean pause = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						if (pause) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				// Stop follows the same rule as pause: only for the current track of this list on
				// the service.
				case 17: {
					if (audioService != null && playlist != null) {
						boolean stop = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						if (stop) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				// Restart from the beginning. For the service's current track, playback seeks to 0
				// and the cached progress is zeroed when the cache service is bound. For any other
				// track, only the cached progress is zeroed, which requires the cache service.
				// Rows redraw only when something was reset.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrent = playlistIsSame && playlist.isCurrentIndex(position);
						boolean reset = false;
						if (isCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String url = playlist.getUri(position);
								cacheService.setItemProgress(url, 0);
							}
							reset = true;
						}
						else if (cacheService != null) {
							String url = playlist.getUri(position);
							cacheService.setItemProgress(url, 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the cached copy, through the bound service if available, otherwise with
				// a DELETE intent.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null)
								cacheService.deleteCached(audioItem.uri);
							else {
								Intent deleteIntent = new Intent("com.EvleVex.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.EvleVex.R.string.Audio521111_activity_title);

		// The controls layout is inflated into the stub. With NO_ID, the inflated root keeps
		// whatever id its own layout gives it instead of taking one from the stub.
		ViewStub viewStub
			= (ViewStub) findViewById(com.EvleVex.R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(com.EvleVex.R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The buttons may already be cached from an earlier lookup. Every control routes its
		// clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.EvleVex.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.EvleVex.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(com.EvleVex.R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(com.EvleVex.R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(com.EvleVex.R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(com.EvleVex.R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.EvleVex.R.id.recycler);
		// The list's size does not depend on its contents
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1)
			appNameId = AppConfig.getAppNameId(this);
		boolean pendingTrackInfo = false;
		// Restores the dialog, status and refresh state. A saved pendingTrackItem means a fetch
		// was in progress; it also forces the playlist load below to use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent launchIntent = getIntent();
		boolean fromNotification = false;
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only on a fresh start that did not come from the notification; recreation
		// never replays.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// When the manager is not already loading or expanding: an expandable list is requested
		// from the manager, and the result arrives as a broadcast. Any other list is built right
		// here from the resource arrays and shown at once.
		if (!Audio521111_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				com.EvleVex.R.array.Audio521111_track_types,
				com.EvleVex.R.array.Audio521111_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The saved list is accepted when younger than 24*60*60*1000 = 86,400,000 ms, or
				// with a maximum age of 0 while track info is showing or pending.
				long maxAgeMilliseconds;
				if (showingTrackInfo || pendingTrackInfo)
					maxAgeMilliseconds = 0;
				else
					maxAgeMilliseconds = 24 * (60 * (60 * 1000));
				loadPlaylist(maxAgeMilliseconds);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same fixed id is used by expandPlaylist, so lists built either way carry one
				// id.
				builder.id = "Audio521111/playlist_26";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
					com.EvleVex.R.array.Audio521111_track_files,
					com.EvleVex.R.array.Audio521111_track_titles,
					com.EvleVex.R.array.Audio521111_track_descriptions,
					com.EvleVex.R.array.Audio521111_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// Only a fresh start recomputes expandability; after recreation the saved flags stand.
			// A running expansion shows progress now, or defers it until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					com.EvleVex.R.array.Audio521111_track_types,
					com.EvleVex.R.array.Audio521111_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio521111_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		// Set volume control to the one used for music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.EvleVex.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colours are applied until onToolbarSwatchReady supplies swatch colours.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// The info view is inflated once and kept in trackInfoView for onPrepareDialog to
			// fill. OK or cancel clears showingTrackInfo, so the dialog is not reopened after
			// recreation.
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.EvleVex.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(com.EvleVex.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) (dialogInterface, which) -> {
						showingTrackInfo = false;
					})
					.setOnCancelListener((DialogInterface.OnCancelListener) dialogInterface -> {
						showingTrackInfo = false;
					})
					.create();
				break;
			}
			// Indeterminate progress while info loads. Cancelling stops a running task, forgets
			// the item, and removes the dialog so the next showDialog builds it afresh.
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.EvleVex.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(dialogInterface -> {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.EvleVex.R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is always shown as an action with the share
		// icon; otherwise it is removed.
		if (showShareAction) {
			MenuItem share = menu.findItem(com.EvleVex.R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(com.EvleVex.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.EvleVex.R.id.share);
		}

		// The refresh item exists only when a refresh is needed. A progress request that came
		// before the menu existed is replayed now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(com.EvleVex.R.id.refresh);
			if (progressPending) {
				// Start progress immediately
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(com.EvleVex.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.EvleVex.R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancel remote tasks
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch(itemId) {
			// Refresh saves the scroll position, then has the manager expand the list again.
			// Progress stays visible until an expanded or expanding-error broadcast arrives.
			case com.EvleVex.R.id.refresh: {
				saveListPosition();

				expandPlaylist();

				String eventName = getEventName();
				String eventParams = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case com.EvleVex.R.id.goto_current_track: {
				Toast.makeText(this,
					com.EvleVex.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Shuffle submenu choices change the mode silently and leave handled false, so the
			// superclass also receives the item.
			case com.EvleVex.R.id.shuffle_mode_off: {
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case com.EvleVex.R.id.shuffle_mode_on: {
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Repeat choices count as handled only when a playlist exists to apply them to.
			case com.EvleVex.R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case com.EvleVex.R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case com.EvleVex.R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case com.EvleVex.R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// Share text comes from the first source available: the service's now-playing text
			// (unless it is the no-track string) followed by the URL of a remote current item;
			// otherwise the playlist's current item; otherwise a message naming the app.
			case com.EvleVex.R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					// Prioritise track title above URL
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(com.EvleVex.R.string.no_track))) {
						nowPlayingText = getString(com.EvleVex.R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
							&& currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.EvleVex.R.string.listening_to,
						AppConfig.getAppName(this, appNameId));
				}
				// Share song playing
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
					nowPlayingText);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		String eventName = getEventName();
		String eventParams = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Item ids carry the position and group ids the action, matching the switch in
		// onContextItemSelected. The ringtone item also requires a phone radio.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, com.EvleVex.R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(com.EvleVex.R.string.audio_context_menu_title);
		}
		if (contextRingtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, com.EvleVex.R.string.audio_context_menu_ringtone);
		}
		if (contextNotificationEnabled) {
			menu.add(2, position, 0, com.EvleVex.R.string.audio_context_menu_notification_sound);
		}
		if (contextAlarmEnabled) {
			menu.add(3, position, 0, com.EvleVex.R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled) {
			menu.add(4, position, 0, com.EvleVex.R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.EvleVex.R.string.Audio521111_activity_title);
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
		return getResources().getStringArray(com.EvleVex.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Answered by the shared parentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is stored on every pause, so restoreListPosition can return to it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_GET_TRACK_INFO: {
				// Live sources fetch remote info only when the URL differs from lastBadUrl;
				// otherwise empty info is shown at once. Other sources read tags from the asset or
				// the stream.
				final AudioItem currentItem = pendingTrackItem;
				if (currentItem != null) {
					if (currentItem.source.isLiveStream()) {
						// Shoutcast remote info
						String htmlUrl = currentItem.uri;
						// A live stream is fetched only when its URL differs from lastBadUrl; a
						// matching URL gets empty info at once.
						if (isNewBadHtml(htmlUrl)) {
							pendingTrackItem = currentItem;
							// The listener Audio521111$16 is built with this activity and the
							// item. The task is stored so the cancel listener and onDestroy can
							// stop it.
							RemoteInfoTask.ResultListener listener = new Audio521111$16(this, currentItem);
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(htmlUrl);
						}
						else {
							showTrackInfo(currentItem, TrackInfo2.empty());
						}
					}
					else {
						pendingTrackItem = currentItem;
						TrackInfoListener listener = new Audio521111$17(this, currentItem);
						// An asset path is relative to the playlist folder when there is one.
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
						if (currentItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String fromFile = currentItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									fromFile = folder + "/" + fromFile;
								AssetFileDescriptor assetFd
									= getAssets().openFd(fromFile);
								assetTask.execute(assetFd);
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio521111$18(this, currentItem));
								}
							}
						}
						else {
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(currentItem.uri);
						}
					}
				}
				else if (handler != null) {
					handler.post(new Audio521111$19(this));
				}
				break;
			}
			// Fills the info view from the trackInfo fields. The title falls back to a no-title
			// string. Artist, album, year, stream stats and description each show their heading,
			// divider line and text only when non-empty; otherwise all three are GONE.
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleTextView
						= (TextView) trackInfoView.findViewById(
							com.EvleVex.R.id.title_text);
					if (titleTextView != null) {
						String message = (trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(com.EvleVex.R.string.track_has_no_title);
						titleTextView.setText(message);
					}
					View artistHeadingView = trackInfoView.findViewById(
							com.EvleVex.R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(
							com.EvleVex.R.id.artist_line);
					final TextView artistTextView
						= (TextView) trackInfoView.findViewById(
							com.EvleVex.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					View albumHeadingView = trackInfoView.findViewById(
							com.EvleVex.R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(
							com.EvleVex.R.id.album_line);
					final TextView albumTextView
						= (TextView) trackInfoView.findViewById(
							com.EvleVex.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					View yearHeadingView = trackInfoView.findViewById(
							com.EvleVex.R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(
							com.EvleVex.R.id.year_line);
					final TextView yearTextView
						= (TextView) trackInfoView.findViewById(
							com.EvleVex.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeadingView = trackInfoView.findViewById(
							com.EvleVex.R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(
							com.EvleVex.R.id.shoutcast_line);
					final TextView shoutcastTextView
						= (TextView) trackInfoView.findViewById(
							com.EvleVex.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeadingView = trackInfoView.findViewById(
							com.EvleVex.R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(
							com.EvleVex.R.id.description_line);
					final TextView descriptionTextView
						= (TextView) trackInfoView.findViewById(
							com.EvleVex.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView
								= (ScrollView) trackInfoView.findViewById(
									com.EvleVex.R.id.scrollview);
							if (scrollView != null) {
								// Posting defers the scroll to a later pass on the UI thread,
								// after the new text has been laid out, so trackInfoScrollY lands
								// where it was saved.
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
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(com.EvleVex.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu items that match the current modes; a repeat mode other than
				// ONE_TRACK or ALL_TRACKS checks the off item.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? com.EvleVex.R.id.shuffle_mode_off
					: com.EvleVex.R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.EvleVex.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = com.EvleVex.R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = com.EvleVex.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = com.EvleVex.R.id.repeat_mode_all;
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

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				// On a grant, the pending track is set as the type that matches the request code.
				// The pending request is cleared afterwards in every case, including denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackPosition,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackPosition,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackPosition,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionCode = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Expandable lists only. An EXPANDED status starts a fresh expansion; a SAVED status
		// reloads the saved list, accepting one up to 24 hours old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio521111_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Load saved playlist
				loadPlaylist(24 * (60 * (60 * 1000)));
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live only while the dialog is showing; otherwise the key is
		// left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(
				com.EvleVex.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady",
			progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set the player type
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to Service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered at most once per start and unregistered in onStop, so
		// broadcasts reach this activity only between onStart and onStop.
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
			IntentFilter filter = new IntentFilter("com.EvleVex.Audio521111.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EvleVex.Audio521111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EvleVex.Audio521111.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EvleVex.Audio521111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EvleVex.Audio521111.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Draws the UI from whatever is known now; onServiceConnected redraws it once the service
		// is available.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio521111_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling the sync makes its loop stop at the next item and skips onPostExecute's
		// redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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
		// Cleared so the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;
		// Stop "in progress" indicator
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
		// A muted colour of -1 means there is no swatch, and the frame keeps its colour. A vibrant
		// colour of -1 makes applyThemeColors use the theme's primary colour.
		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			// Set player controls frame background color
			LinearLayout playerControlsFrame
				= (LinearLayout) findViewById(com.EvleVex.R.id.music_controls);
			if (playerControlsFrame != null) {
				playerControlsFrame.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With -1, the active colour is the toolbar theme's primary colour; otherwise it is the
	 * vibrant colour. The inactive colour is derived from the active one through getSecondaryColor
	 * when a toolbar theme resolves, and equals it otherwise. Playback buttons, title and times
	 * take the active colour; the indicators take the inactive colour until their update methods
	 * retint them.
	 */
	private void applyThemeColors(int vibrantColor) {
		if (vibrantColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(
				this,
				com.EvleVex.R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this,
					themeResId);
				activeColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else {
			activeColor = vibrantColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(
			this,
			com.EvleVex.R.attr.toolbar_theme);
		if (themeResId != 0) {
			// inactiveColor should be based on the toolbar
			Context themedContext = ThemeUtils.getThemedContext(this,
				themeResId);
			inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
		}
		ImageView playButton = (ImageView) findViewById(
			com.EvleVex.R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(
			com.EvleVex.R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(
			com.EvleVex.R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentPositionView = (TextView) findViewById(
			com.EvleVex.R.id.time_current);
		if (currentPositionView != null) {
			currentPositionView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(
			com.EvleVex.R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(
			com.EvleVex.R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicatorView = (ImageView) findViewById(
			com.EvleVex.R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(inactiveColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicatorView = (ImageView) findViewById(
			com.EvleVex.R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(inactiveColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalPositionView = (TextView) findViewById(
			com.EvleVex.R.id.time_total);
		if (totalPositionView != null) {
			totalPositionView.setTextColor(activeColor);
		}
	}

	/**
	 * Both modes use the same shuffle icon, so only the tint shows the mode: active for SHUFFLE,
	 * inactive otherwise.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(
			com.EvleVex.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
						.getDrawable(com.EvleVex.R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
						.getDrawable(com.EvleVex.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK has its own repeat-one icon. OFF and ALL_TRACKS share the plain icon and are told
	 * apart by tint, inactive versus active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(
			com.EvleVex.R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources()
						.getDrawable(com.EvleVex.R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources()
						.getDrawable(com.EvleVex.R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources()
						.getDrawable(com.EvleVex.R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this,
						com.EvleVex.R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatView.setImageDrawable(getResources()
						.getDrawable(com.EvleVex.R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stops the blinking and leaves the time visible, as it may stop during a hidden phase.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Modes live in this named preferences file; the list position uses getPreferences, which is
	 * private to this activity.
	 */
	private SharedPreferences getSettingsPreferences() {
		return getSharedPreferences("com.EvleVex.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Preferences are read first. The playlist and service fallbacks apply only when no
	 * preferences object is returned; with preferences, a missing key yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode; a missing key yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSettingsPreferences();
		if (settings != null) {
			String repeatModeName = settings.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSettingsPreferences();
		if (settings != null) {
			String shuffleModeName = settings.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, persists it with a
	 * synchronous commit, and shows a toast only for non-empty text. The menu passes null to
	 * change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSettingsPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastText) {
		// Choosing SHUFFLE reshuffles this list.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist =
				(audioService != null) ? audioService.getPlaylist() : null;
		// The service's list is shuffled separately only when there is no local list or
		// hasSameOrder reports a different order from it.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null
						|| !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getSettingsPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Refuses the request without mounted external storage, for a live stream, or for the ringtone
	 * type on a device without telephony. Otherwise it passes the item, the playlist folder and
	 * the type to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		String ringtoneTypeName;
		boolean result = isExternalStorageMounted();
		if (result) {
			Playlist plist = playlist;
			if (plist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						// Live stream
						ringtoneTypeName = getRingtoneTypeLabel(type);
						Toast.makeText(Audio521111.this,
							getString(com.EvleVex.R.string.unable_to_set_live_stream,
								ringtoneTypeName),
							Toast.LENGTH_LONG).show();
					}
					else {
						result = hasTelephony();
						if (result || type != RingtoneManager.TYPE_RINGTONE) {
							// Start service to set the ringtone
							Intent serviceIntent = new Intent(
								this, SetRingtoneService.class);
							serviceIntent.putExtra(
								"com.EvleVex.SetRingtoneService.AUDIO_ITEM",
								audioItem);
							serviceIntent.putExtra(
								"com.EvleVex.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							serviceIntent.putExtra(
								"com.EvleVex.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(serviceIntent);
						}
						else {
							// Ringtones cannot be set on a device without phone
							Toast.makeText(this,
								com.EvleVex.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this,
						com.EvleVex.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
					com.EvleVex.R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			ringtoneTypeName = getRingtoneTypeLabel(type);
			Toast.makeText(Audio521111.this,
				getString(com.EvleVex.R.string.unable_to_set_no_external_storage,
					ringtoneTypeName),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = com.EvleVex.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = com.EvleVex.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = com.EvleVex.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(type));
		}
		return getString(labelId);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Yes and no share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, clickListener)
			.setNegativeButton(android.R.string.no, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void requestWriteSettingsPermission(int permissionCode,
			int position) {
		// Records the request and asks for confirmation. Yes opens the system write-settings
		// screen for this package, returning to onActivityResult with REQUEST_WRITE_SETTINGS; no
		// or cancel clears the request.
		pendingPermissionCode = permissionCode;
		pendingTrackPosition  = position;
		String confirmationMessage = getString(com.EvleVex.R.string.write_settings_permission_request);
		// Ask user at runtime for permission.
		showConfirmDialog(confirmationMessage,
			(dialog, which) -> {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent
							= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
							"package:com.EvleVex"));
						startActivityForResult(intent,
							REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingTrackPosition  = -1;
						break;
				}
			},
			dialog -> {
				pendingPermissionCode = -1;
				pendingTrackPosition  = -1;
			}
		);
	}

	private void requestRingtonePermission(int permissionCode,
			int position) {
		// Three paths. If the permission is already granted, the action runs now and the request
		// is cleared. If a rationale is needed, a confirmation comes before the request. Otherwise
		// the request is made directly. The request code equals the permission code, so
		// onRequestPermissionsResult maps it back to a type.
		pendingPermissionCode = permissionCode;
		pendingTrackPosition  = position;
		// Check file permission
		if (ContextCompat.checkSelfPermission(
				Audio521111.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Audio521111.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String confirmationMessage = getString(com.EvleVex.R.string.file_save_permission_request);
				// Ask user at runtime for permission.
				showConfirmDialog(confirmationMessage,
					(dialog, which) -> {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio521111.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackPosition  = -1;
								break;
						}
					},
					dialog -> {
						pendingPermissionCode = -1;
						pendingTrackPosition  = -1;
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(Audio521111.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionCode);
			}
		}
		else {
			// Permission already granted...
			switch (permissionCode) {
				case REQUEST_CODE_SET_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackPosition  = -1;
		}
	}

	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// With no stored position, the list scrolls to the top.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing with the service holding this list, and play shows
		// otherwise; exactly one of the two is visible.
		boolean isPlaying = playing && this.isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.EvleVex.R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.EvleVex.R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL is never new. Any other URL is new when it differs from lastBadUrl, including
	 * when lastBadUrl is null.
	 */
	private boolean isNewBadHtml(String badHtml) {
		boolean isNew = false;
		if (badHtml != null && !badHtml.equals(lastBadUrl)) {
			isNew = true;
		}
		return isNew;
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored with instance state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(
				com.EvleVex.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(
				com.EvleVex.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(
				com.EvleVex.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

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

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// Stores the first fully visible row, or 0 when there is none (NO_POSITION), plus the
		// playlist's player state name and current index. commit writes synchronously.
		int listIndex =
			layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// Set the adapter for the list view
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The first call creates the adapter, with this activity as context and both listeners;
		// later calls hand the new playlist to the existing adapter.
		if (adapter == null) {
			adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				com.EvleVex.R.layout.audio_list_row_audio521111);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter playlistAdapter
				= (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// The list came after the cache service connected: sync it with the cache now.
		if (cacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}

		if (playlist == null || audioService == null) {
			return;
		}

		// Same one-time auto-play rule as in onServiceConnected: play only when stopped, or when
		// paused on another list.
		if (autoPlayTrack >= 0) {
			// The launching intent asked us to play a track
			boolean isSamePlaylist = playlist.isSameAs(
				audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused()
					&& !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused()
					&& !isSamePlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Sets the current index, then plays only when the adapter has an item at that index and the
	 * service exists. The service gets this list first, so the index in the play intent refers to
	 * it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// Set current track
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter
			= (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null)
			? adapter.getItem(index)
			: null;
		// Play
		if (audioItem != null && audioService != null) {
			// Make sure playlist is set in service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
				audioService.getPlayAction(),
				null, this, audioService.getClass());
			playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Cleared so the next title update looks the view up again.
			this.trackTitleView = null;
			// If the service is not bound yet, the play intent also binds it, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent,
					serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
			"com.EvleVex.Audio521111.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio521111_PlaylistManager.class);
		// Places a playlist carrying only the shared id, load mode, modes and owner class in the
		// manager. The manager is then asked to expand it from the resource arrays and save the
		// result to the JSON file; the outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio521111/playlist_26";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio521111_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra(
			"com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
			com.EvleVex.R.array.Audio521111_track_files);
		serviceIntent.putExtra(
			"com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
			com.EvleVex.R.array.Audio521111_track_titles);
		serviceIntent.putExtra(
			"com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.EvleVex.R.array.Audio521111_track_descriptions);
		serviceIntent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.EvleVex.R.array.Audio521111_track_types);
		serviceIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521111_playlist.json");
		serviceIntent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Start "in progress" indicator
		showRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent serviceIntent = new Intent(
			"com.EvleVex.Audio521111.PlaylistManager.action.LOAD", null,
			this, Audio521111_PlaylistManager.class);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
		// handles the second case by starting an expansion.
		serviceIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
			"Audio521111_playlist.json");
		serviceIntent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent(
			"com.EvleVex.Audio521111.PlaylistManager.action.SAVE", null,
			this, Audio521111_PlaylistManager.class);
		serviceIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
			"Audio521111_playlist.json");
		// The manager reads the list from setCurrentPlaylist, so it must be set before the service
		// starts.
		Audio521111_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void showRefreshProgress() {
		// Without the menu item, progress is only marked pending, and onCreateOptionsMenu shows it
		// once the item exists.
		boolean pending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		progressPending = pending;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false; // Cancel pending progress
	}

	// Points the service at the newly loaded playlist, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's list no longer matches the displayed one but is the same list
				// as the new one, the current index carries over. It is the service list's index
				// if that still points at the playing item; otherwise the playing item is found in
				// the new list by identity, then by URI. For a different list, the service is left
				// untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Get the index of the service playlist element that is playing now
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
						|| !AudioItem.areSame(
							servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(
									audioItem.uri);
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's own current index
					// as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state before the service switches to
				// it.
				newPlaylist.playerState
					= audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Not playing this list: the seek bar is disabled, times read 0:00, the title shows the
	 * no-track text and the time shows steadily. Otherwise the seek bar spans the track duration and is
	 * polled once a second while playing.
	 */
	private void updatePlayerUi() {
		// Set up seek bar
		seekBar = (SeekBar) findViewById(com.EvleVex.R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				setTrackTitle(getString(com.EvleVex.R.string.no_track));
				startBlink();
				RecyclerView.Adapter adapter
					= recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status exists,
					// or the no-track text is showing, so text already set by a broadcast stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.EvleVex.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position;
					String labelText;
					int durationMilliseconds;
					// A position of -1 shows 0:00 at the start of the bar.
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						labelText = TimeFormat.format(position);
					}
					else {
						// Position failed to respond in time
						seekBar.setProgress(0);
						labelText = "0:00";
					}
					setCurrentTimeText(labelText);
					durationMilliseconds = audioService.getDuration();
					if (durationMilliseconds != -1) {
						labelText = TimeFormat.format(durationMilliseconds);
					}
					else {
						// Duration not loaded or failed to respond
						labelText = "0:00";
					}
					setTotalTimeText(labelText);
					// Polling starts only while playing; progressRunnable then reposts itself
					// every second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Set up seek bar listener to seek when user changes position
				SeekBar.OnSeekBarChangeListener seekBarChangeListener
					= new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								// Seek if playing the current playlist
								audioService.seekTo(progress);
							}
							setCurrentTimeText(
								TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				};
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing, and stops once playback stops or
	 * onStop clears seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(
							TimeFormat.format(position));
					}
					else {
						// Position failed to respond in time
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the title followed by the album, artist and year that are present, comma-separated
	 * inside parentheses, and appends the URL for remote items. Without a title, the URI alone is
	 * used. Example: title "Song", album "Best", artist "Band" gives "Song (Best, Band)". The
	 * result is formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", ";
							nowPlayingText += artist;
						}
						if (hasYear) {
							nowPlayingText += ", ";
							nowPlayingText += year;
						}
					}
					else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", ";
							nowPlayingText += year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				else {
					nowPlayingText = title;
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					nowPlayingText += item.uri;
				}
			}
		}
		return getString(
			com.EvleVex.R.string.listening_to, nowPlayingText);
	}

	/**
	 * True whenever the service holds this list, whatever the playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// Check that the current playlist in the activity is the
		// media player's playlist
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for
	 * the info dialog. Title, artist, album and year come from info unless it is the empty
	 * instance; an empty title falls back to the item's title. The description always comes from
	 * the item, and the stream stats are cleared.
	 */
	private void showTrackInfo(
			final AudioItem audioItem, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					trackInfoShoutcast = "";
					// TrackInfo.empty() is compared by identity, so only that exact instance counts
					// as no info.
					if (info != null && info != TrackInfo.empty()) {
						trackInfoTitle = info.title;
						trackInfoArtist = info.artist;
						trackInfoAlbum = info.album;
						trackInfoYear = info.year;
						trackInfoDescription = audioItem.description;
					}
					else {
						trackInfoTitle = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
					}
					if (trackInfoTitle == null
							|| trackInfoTitle.length() == 0) {
						// Use the title in the audio item
						trackInfoTitle = audioItem.title;
					}
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Live-stream form. A non-empty current song is added to the item's title after two line
	 * separators. The stats text lists online status (a nonzero status selects online), current
	 * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * blank.
	 */
	void showTrackInfo(
			final AudioItem audioItem, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					if (info != null
							&& info != TrackInfo2.empty()) {
						String separator = System.getProperty("line.separator");
						// Set Shoutcast stats text
						trackInfoTitle = (info.getSongTitle().length() > 0)
							? audioItem.title + separator + separator + info.getSongTitle()
							: audioItem.title;
						trackInfoShoutcast = new StringBuilder()
							.append(getString(info.status != 0
								? com.EvleVex.R.string.metadata_status_online
								: com.EvleVex.R.string.metadata_status_offline))
							.append(separator)
							.append(getString(
								com.EvleVex.R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners))
							.append(separator)
							.append(getString(
								com.EvleVex.R.string.metadata_peak_listeners,
								info.peakListeners))
							.append(separator)
							.append(getString(
								com.EvleVex.R.string.metadata_max_listeners,
								info.maxListeners))
							.append(separator)
							.append(getString(
								com.EvleVex.R.string.metadata_bitrate,
								info.bitrate))
							.toString();
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	protected void setContentView() {
		setContentView(com.EvleVex.R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds another list.
			if (!isCurrentPlaylistPlaying()) {
				// Broadcast is for another playlist's player
				return;
			}
			if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
				// The playback state changed.
				String stateString = intent.getStringExtra("com.EvleVex.extra.STATE");
				intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the service's now-playing text and the pause button, stops
					// blinking and resets the bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					// Paused makes the current time blink until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the bar and time and blanks the title unless the no-track
					// text is showing.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.EvleVex.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlink();
						if (statusText != null
								&& !statusText.equals(getString(com.EvleVex.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each row reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
				// The playback position was updated, update UI
				if (seekBar != null) {
					int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The "now playing" text was updated.
				String nowPlayingText = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text. While the service is stopped and a real
				// title is showing, a non-empty update blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio521111.this.getString(com.EvleVex.R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(com.EvleVex.R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
				// An error occurred
				String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The ringtone was set
			}
			else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
				// An error occurred
			}
		}
	}

	/**
	 * Receives results from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * current playlist with the stored modes, align the service with it, and refresh the rows and
	 * indicators. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the
	 * progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EvleVex.Audio521111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: true when the service has no list or holds the old
				// one, in which case the service is then moved to the new list as well.
				boolean playlistIsOnService = (audioService != null)
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Set the playlist in the activity
				Playlist newlyLoadedPlaylist
					= Audio521111_PlaylistManager.getCurrentPlaylist();
				if (newlyLoadedPlaylist != null) {
					playlist = newlyLoadedPlaylist;
					// Update player modes on newly loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved straight back, and the UI and blink state are
					// redrawn for it.
					savePlaylist();
					if (playlistIsOnService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null
							&& isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.EvleVex.Audio521111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.EvleVex.Audio521111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsOnService = (audioService != null)
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Set the playlist in the activity
				Playlist newlyLoadedPlaylist
					= Audio521111_PlaylistManager.getCurrentPlaylist();
				if (newlyLoadedPlaylist != null) {
					playlist = newlyLoadedPlaylist;
					// Update player modes on newly loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistIsOnService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stop "in progress" indicator
				hideRefreshProgress();
			}
			else if ("com.EvleVex.Audio521111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.EvleVex.Audio521111.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop "in progress" indicator
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread against owner's playlist and cache service, correcting each
	 * item's cache record. A downloaded flag is kept only when caching is enabled and the file
	 * exists; a DOWNLOADED state is confirmed, or else reset to NONE. With a service, QUEUED items
	 * are downloaded when prefetch is on, PLAYING or STREAMING items that are not the current
	 * track become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. Returns
	 * whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be set before execute; both creators set it.
		 */
		Audio521111 owner;

		@Override
		final protected Boolean doInBackground(Object[] params) {
			boolean changed = false;
			// Synchronise cache with playlist items
			if (owner.playlist != null && owner.cacheService != null) {
				// Reflect cache preferences
				boolean saveDownloads = CachePrefs.isCacheEnabled();
				boolean prefetch = CachePrefs.isAutoDownloadEnabled();
				final AudioService audioService = owner.audioService;
				if (audioService != null) {
					boolean samePlaylist = owner.playlist.isSameAs(
						audioService.getPlaylist());
					AudioItem currentItem = samePlaylist
						? audioService.getCurrentItem()
						: AudioItem.empty();
					int itemCount = owner.playlist.size();
					// isCancelled is checked for every item, so a cancel from onStop stops the
					// loop between items.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						boolean currentTrack = AudioItem.areSame(audioItem, currentItem);
						if (owner.cacheService.containsItem(url)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								// A downloaded flag survives only when caching is enabled and the
								// named file exists on disk.
								if (!(saveDownloads
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {
									owner.cacheService.setItemDownloaded(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (saveDownloads
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.cacheService.getFilePath(
												cacheItem.fileName)).exists()) {
									owner.cacheService.setItemDownloaded(url, true);
								}
								else {
									// Reset state
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							if (prefetch
									&& status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable()
										&& !audioItem.source.isLiveStream()) {
									owner.cacheService.download(audioItem.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !currentTrack)) {
								owner.cacheService.setItemStatus(url,
									CacheItem.CacheState.STOPPED);
								// List is now out-of-date
								changed = true;
							}
						}
						// The current track's status is rewritten on every pass and always counts
						// as a change while the service is playing or paused.
						if (samePlaylist && currentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									owner.cacheService.setItemStatus(url,
										CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setItemStatus(url,
										CacheItem.CacheState.PLAYING);
								}
								// List is now out-of-date
								changed = true;
							} else if (audioService.isPaused()) {
								owner.cacheService.setItemStatus(url,
									CacheItem.CacheState.PAUSED);
								// List is now out-of-date
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, only the download records are reconciled. Items that are
					// already consistent are skipped with continue; every other cached item counts
					// as changed.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						if (owner.cacheService.containsItem(url)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								if (saveDownloads
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists()) {
									continue;
								}
								owner.cacheService.setItemDownloaded(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (saveDownloads
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(owner.cacheService.getFilePath(
									cacheItem.fileName)).exists()) {
									// Ensure downloaded flag is set
									owner.cacheService.setItemDownloaded(url, true);
								}
								else {
									// Reset state
									owner.cacheService.setItemStatus(url,
										CacheItem.CacheState.NONE);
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
		final protected void onPostExecute(Boolean result) {
			// Update playlist UI, if necessary
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		final protected void onCancelled() {
		}
	}
}
