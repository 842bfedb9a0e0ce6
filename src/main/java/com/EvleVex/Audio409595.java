/*
 * Runs a screen that lists the tracks of one audio playlist and offers play, pause, skip, seek,
 * shuffle and repeat controls. Playback goes through a bound AudioService, downloads and cache
 * state through a bound AudioCacheService, and loading, expanding and saving of the playlist
 * through intents to Audio409595_PlaylistManager, whose replies arrive as local broadcasts.
 * onCreate either builds the playlist from resource arrays or asks the manager for it, and
 * PlaylistManagerReceiver installs each delivered list, hands it to the service and refreshes the
 * adapter. Broadcasts from the audio service change the seek bar, title and buttons only while the
 * service plays this screen's playlist. Services are bound and receivers registered in onStart and
 * released in onStop, while shuffle and repeat modes persist in SharedPreferences.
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
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * refreshTrackList passes this activity for three of the adapter's constructor arguments, so list
 * taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio409595 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Returned as the analytics activity type and lowercased by getEventKey, so that key is
	 * "audio_event".
	 */
	private static final String PLAYER_TYPE = "Audio";

	/**
	 * Passed to the shared parentChecker in isParentReachable.
	 */
	private static final String MATERIAL = "material";

	/**
	 * File used by getAudioPreferences for the shuffle and repeat modes; the list scroll index,
	 * player state and current track go to getPreferences instead, which is a separate
	 * per-activity file.
	 */
	private static final String PREFS_NAME = "com.EvleVex.AudioActivity";
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	/**
	 * Both mode keys store an enum constant's name(), and loadSavedShuffleMode and
	 * loadSavedRepeatMode parse it back with valueOf, which throws on any stored string that is
	 * not a constant name.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Same file name is sent with every load, expand and save request, so all three work on one
	 * saved playlist.
	 */
	private static final String AUDIO_PLAYLIST_FILENAME = "Audio409595_playlist.json";
	/**
	 * On cache service connection the activity selects this file and merges the history file into
	 * it through mergeAndDelete before starting a cache sync.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_HISTORY_FILENAME = "Audio409595_cache.dat";
	/**
	 * These three values serve both as the type argument of setRingtoneWithPermission and as
	 * runtime permission request codes, so onRequestPermissionsResult can map its requestCode back
	 * to a RingtoneManager type.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_REQUEST_CODE = 3;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they
	 * share numbers with the permission codes but live in a different id space.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it to resume
	 * a pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * 86400000 ms is 24 hours, the max age sent with a playlist load; onCreate sends 0 instead
	 * when the track info dialog is showing or being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static boolean keepScreenOn = true;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set by onCreateOptionsMenu only when refreshNeeded is true, otherwise null; while null,
	 * showRefreshItem records the request in progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh progress view was requested before the menu existed; saved in
	 * instance state so it survives recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * refreshNeeded keeps the refresh menu item, and playlistExpandable marks a playlist that the
	 * manager must expand from resources; both are restored from instance state.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirrors the last text passed to setTrackTitleText, even when the title view could not be
	 * found; several paths compare it with the no_track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Fields shown by the track info dialog; showTrackInfo fills them, onPrepareDialog reads them,
	 * and they are saved and restored through instance state so the dialog content survives
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * A value of -1 in either field means no ringtone request is pending; they carry the chosen
	 * type and track index across the permission dialogs and the write-settings round trip and are
	 * reset to -1 after every outcome.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestItem = -1;
	/**
	 * isNewTrackInfo refuses a live stream query when the item's uri equals this value; it is
	 * saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadUrl;
	/**
	 * Item whose information is being fetched; non-null while the progress dialog works, and when
	 * restored from instance state it marks onCreate's restoringTrackInfo flag.
	 */
	AudioItem trackInfoItem;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Null until serviceConnection delivers the service and again after onDestroy; most methods
	 * check it before each use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSession cacheSession;
	private Playlist playlist;
	private Toast toast;
	private boolean cacheServiceBound;
	/**
	 * Both colours are replaced by applyThemeColors, which runs at the end of onCreate and again
	 * from onToolbarSwatchReady.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private boolean showShareActionItem = true;
	/**
	 * -1 means not yet resolved; onCreate looks it up once and the share paths use it to build the
	 * app-name fallback text.
	 */
	int appNameId = -1;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called, so onStart does not bind a second time before the connection
	 * arrives; onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Flipped on each run of the blink runnable, alternating the current-time view between visible
	 * and invisible.
	 */
	private boolean timeViewVisible;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs it, here the main
	 * thread, so runnables posted by showTrackInfo and onPrepareDialog touch views safely.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The running track info task; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Receivers are created and registered in onStart and unregistered and set to null in onStop;
	 * the null checks in onStart prevent double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private View trackInfoView;
	private int toolbarColor;
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
	 * once, by whichever of onServiceConnected or refreshTrackList first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService: stores the service, reconciles its playlist with this screen's
	 * one, and carries out any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The binder is cast to ServiceBinder and the service is read from its serviceRef;
			// later steps check audioService for null before using it.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlist check so the seek bar, times and buttons reflect the
			// service state as soon as it connects.
			updateProgressUi();

			if (audioService != null) {
				// A paused session of this playlist is shown by blinking the current-time view.
				boolean ourSession = isPlayingCurrentPlaylist();
				if (ourSession) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			}

			// Check if the service has our playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's own object means both sides share one list, and the
					// adapter is repointed so its rows follow the service's current index.
					if (playlist.isSameAs(servicePlaylist)) {
						// The lists are the same, so use the service's list so that
						// repeat and shuffle stay consistent.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist so give it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Autoplay rule: play only when the service is stopped, or paused on a different
				// playlist; a service already playing, or paused on this list, is left alone. With
				// AutoPlayTrack 3 and the service paused on this list nothing starts, yet
				// autoPlayTrack is still reset to -1.
				if (autoPlayTrack >= 0) {
					boolean ourList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && ourList == false)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean ourList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && ourList == false)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// Indicators are refreshed last because the playlist may have been replaced above; the
			// getters prefer the saved preference values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared here; audioService keeps its reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService: on connect it selects the cache file, merges the history
	 * file into it, then reconciles the playlist with the cache in the background.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeAndDelete(AUDIO_HISTORY_FILENAME);
			// refreshTrackList starts the same task when the playlist arrives; the task does
			// nothing without a playlist, so whichever of the two events comes second does the
			// useful sync.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio409595.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Receives state, position, now-playing text, track change and error broadcasts from the audio
	 * service, registered with the local broadcast manager in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only process broadcasts for our playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {

				// The audio player state has changed.

				String stateName = intent
						.getStringExtra("com.EvleVex.extra.STATE");
				intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or is not a PlaybackState constant
				// name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(stateName);
				switch (playbackState) {
					// Preparing shows the service's now-playing text, shows the pause button and
					// resets progress to 0 before the track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					// seekBar is looked up again because onStop sets it to null; the title is
					// cleared unless it already shows the no_track text, so a stop keeps "no
					// track" but blanks a real title.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showCurrentTimeView();

						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their per-track play indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EvleVex.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates are ignored while seekBar is null, which is the case after
				// onStop until updateProgressUi looks it up again.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String text = TimeFormat.format(seekPosition);
					setCurrentTimeText(text);
				}
			} else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				// The playlist and/or track has changed.

				String title = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no_track string; a real title becomes
				// blank when the service is stopped and the title row shows something other than
				// no_track, so a stopped player does not show a stale title.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitleText(title);
			} else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action)
					&& "com.EvleVex.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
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
	 * Started when playback of this playlist pauses and stopped by showCurrentTimeView; because
	 * the runnable flips timeViewVisible after each use, successive runs alternate the time view
	 * between shown and hidden.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeViewVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeViewVisible = !timeViewVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time, then reposts itself on the seek bar every 1000 ms
	 * while the service reports playing; the chain ends when playback stops or audioService is
	 * null.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 shows "0:00" as the time text.
				if (position != -1) {
					seekBar.setProgress(position);
					String str = TimeFormat.format(position);
					setCurrentTimeText(str);
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Run again after a second while playing.

				boolean playing = audioService.isPlaying();
				if (playing) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Title "Song" with album "A" and year "1999" but no
	 * artist gives "Song (A, 1999)"; a title with no album, artist or year stays "Song". Remote
	 * items get a space and their uri appended; an item without a title uses its uri alone, and a
	 * null item gives an empty name. The result is formatted through the listening_to string.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String trackName = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = audioItem.album;
				String creator = audioItem.artist;
				String date = audioItem.year;
				boolean albumExists = (album != null && album.length() > 0);
				boolean creatorExists = (creator != null && creator.length() > 0);
				boolean dateExists = (date != null && date.length() > 0);
				if (albumExists || creatorExists || dateExists) {
					trackName = trackTitle + " (";
					if (albumExists) {
						trackName += album;
						if (creatorExists) {
							trackName += ", " + creator;
						}
						if (dateExists) {
							trackName += ", " + date;
						}
					} else if (creatorExists) {
						trackName += creator;
						if (dateExists) {
							trackName += ", " + date;
						}
					} else if (dateExists) {
						trackName += date;
					}
					trackName += ")";
				} else {
					trackName = trackTitle;
				}
				if (audioItem.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.uri;
				}
			} else {
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					trackName = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Records the request, then takes one of three paths on the storage permission: show a
	 * rationale dialog, request the permission with the type as request code so
	 * onRequestPermissionsResult finishes the job, or, when already granted, set the sound at once
	 * and clear the pending fields. An unknown type does nothing.
	 */
	private void setRingtoneWithPermission(int type, int item) {
		permissionRequestType = type;
		permissionRequestItem = item;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				permission);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

				// Explain why the permission is needed; if the user clicks OK, request it again.

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button asks again, passing the stored type as request
						// code so the stored item is still set when the result arrives; any other
						// button, like cancelling, clears the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio409595.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestType = -1;
								permissionRequestItem = -1;
								break;
							default:
								permissionRequestType = -1;
								permissionRequestItem = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestItem = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {

				// The result will be handled in onRequestPermissionsResult.

				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type);
			}
		} else {

			// Permission has already been granted.

			switch (type) {
			case RINGTONE_REQUEST_CODE:
				setRingtoneOfType(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_REQUEST_CODE:
				setRingtoneOfType(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_REQUEST_CODE:
				setRingtoneOfType(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestType = -1;
			permissionRequestItem = -1;
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, handled by installing the list, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.EvleVex.Audio409595.PlaylistManager.action.LOAD", null, Audio409595.this, Audio409595_PlaylistManager.class);
		loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Called with the result of a track info task; it clears the task fields at once, then posts
	 * to the main-thread handler, which removes the progress dialog and shows the info dialog. The
	 * result is compared by reference with TrackInfo2.empty(), and a matching or null result shows
	 * only the item's title and description.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					if (trackInfo != null
						&& trackInfo != TrackInfo2.empty()) {
						// Item title "Radio" with song title "Tune" gives "Radio", two line
						// separators, then "Tune"; an empty song title leaves just "Radio".
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
											? item.title + newLine + newLine + trackInfo.getSongTitle()
											: item.title;
						// A status of 0 selects the offline string; currentListeners and
						// uniqueListeners fill the two arguments of the current listeners line,
						// and maxListeners goes into the allowed-listeners line.
						int status = trackInfo.status;
						int currentListeners = trackInfo.currentListeners;
						int maxListeners = trackInfo.uniqueListeners;
						int peakListeners = trackInfo.peakListeners;
						int allowedListeners = trackInfo.maxListeners;
						int bitrate = trackInfo.bitrate;
						trackInfoShoutcast = getString((status == 0)
								? R.string.metadata_status_offline
								: R.string.metadata_status_online)
								+ newLine
								+ getString(R.string.metadata_current_listeners, currentListeners, maxListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, allowedListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle drawable and tints it with secondaryColor, SHUFFLE keeps the
	 * current drawable and tints it with primaryColor, and any other mode resets to the plain
	 * drawable in secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					Drawable shuffleDrawable = getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(shuffleDrawable);
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleDrawable = getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(shuffleDrawable);
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be the
	 * same object, records the mode's name in preferences with a synchronous commit, and shows a
	 * toast only for non-empty text, so the menu path that passes null shows none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		AudioService audioService = this.audioService;
		Playlist mediaPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (mediaPlaylist != null) {
			mediaPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// If the service list already has the same order as ours, for example because both
				// are one shared object just shuffled above, it is not shuffled a second time.
				if (playlist == null || !mediaPlaylist.hasSameOrder(playlist)) {
					mediaPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the repeat drawable in secondaryColor, ONE_TRACK the repeat-one drawable in
	 * primaryColor, and ALL_TRACKS the repeat drawable; in ALL_TRACKS the colorPrimary filter is
	 * replaced by the primaryColor filter applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		int color;
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(repeatDrawable);
				color = secondaryColor;
				break;
			case ALL_TRACKS:
				repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(repeatDrawable);
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			case ONE_TRACK:
				repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				imageView.setImageDrawable(repeatDrawable);
				color = primaryColor;
				break;
			default:
				repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(repeatDrawable);
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first so the mode takes effect in playback, then the local playlist
	 * field, indicator and preference follow; onClick cycles OFF, ONE_TRACK, ALL_TRACKS, then back
	 * to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		AudioService audioService = this.audioService;
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons and branches on which, while back or an outside tap goes to
	 * the cancel listener, so callers must clear their pending state in both listeners.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageText)
				.setPositiveButton(android.R.string.yes, onClickListener)
				.setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * show means playing: exactly one of play and pause is visible, with the other GONE, and show
	 * is forced false unless the service plays this playlist. Both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean show) {
		show = show && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False while the cache service is unbound or the name is null or empty; otherwise checks that
	 * the file exists at the path the service reports. Called from the background sync task.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null path that differs from lastBadUrl; a null path gives false.
	 */
	private boolean isNewTrackInfo(String streamPath) {
		boolean newTrackInfo = false;
		if (streamPath != null) {
			// Skip streams we last got bad HTML for.
			if (!streamPath.equals(lastBadUrl)) {
				newTrackInfo = true;
			}
		}
		return newTrackInfo;
	}

	/**
	 * Records the request, then asks the user to open the system write-settings screen for this
	 * package; onActivityResult resumes with setRingtoneWithPermission if the pending fields are
	 * still set when the screen returns.
	 */
	private void requestWriteSettingsPermission(int type, int item) {
		permissionRequestType = type;
		permissionRequestItem = item;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EvleVex"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestType = -1;
						permissionRequestItem = -1;
						break;
					default:
						permissionRequestType = -1;
						permissionRequestItem = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionRequestItem = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected in it.
	 * If the service list differs from the old one and is not the same as the new one, the service
	 * plays something else and is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new list.
					int actualPosition = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service reports as current; otherwise the item is searched in the new list
					// first by item, then by uri. If the service has no current item the position
					// is -1 and the new list's index is left alone.
					if (actualPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(actualPosition),
							audioService.getCurrentItem())) {
						AudioItem actualItem = audioService.getCurrentItem();
						if (actualItem != null) {
							actualPosition = newPlaylist.indexOf(actualItem);
							if (actualPosition == -1) {
								actualPosition = newPlaylist.indexOfUri(actualItem.uri);
							}
						} else {
							actualPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(actualPosition)) {
						newPlaylist.setCurrentIndex(actualPosition);
					}
				}
				// The service state is copied into the playlist so saveListPosition can store it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace the visible text instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive the primary colour from the toolbar theme, otherwise the given colour is
	 * used; the secondary colour equals the primary unless a toolbar theme yields one from
	 * ThemeUtils.getSecondaryColor.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
				toolbarColor = ThemeUtils.getPrimaryColor(toolbarContext);
				this.primaryColor = toolbarColor;
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
		}

		// Transport buttons and time and title texts take the primary colour, while the shuffle
		// and repeat indicators take the secondary colour until their update methods retint them.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream, and that a ringtone request has telephony; the first failure
	 * shows a long toast. On success SetRingtoneService receives the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setRingtoneOfType(int item, int type) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(item)) {
					audioItem = playlist.getItem(item);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(Audio409595.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					int messageRes = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
				}
			} else {
				int messageRes = R.string.error_no_playlist;
				Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Moves the playlist's current index first, then takes the item from the adapter; with no
	 * adapter, no item or no service nothing plays, although the index has already moved. The
	 * service is given this playlist and a play intent carrying the track index.
	 */
	private void playTrackAt(int i) {

		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		AudioItem audioItem;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		audioItem = (adapter != null) ? adapter.getItem(i) : null;
		if (audioItem != null) {
			AudioService audioService = this.audioService;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playerIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", i);
				startService(playerIntent);

				// With trackTitleView null, the next updateProgressUi replaces the title with the
				// service's now-playing text and setTrackTitleText looks the view up again.
				trackTitleView = null;

				// The play intent doubles as the bind intent when the service is not yet bound; if
				// it is bound the UI is refreshed now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playerIntent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateProgressUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private static String getEventKey() {
		return PLAYER_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int type) {
		int messageId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(messageId);
	}

	/**
	 * statusText is stored even when the view cannot be found, so later comparisons and saved
	 * state still see the latest text.
	 */
	private void setTrackTitleText(String newStatusText) {
		statusText = newStatusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newStatusText);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. An empty shell with
	 * this list's id, modes and owner class is registered as the manager's current playlist before
	 * the request starts; the result returns as PLAYLIST_EXPANDED or an ERROR broadcast, and the
	 * refresh progress view stays shown until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.EvleVex.Audio409595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio409595_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio409595/playlist_37";
		playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Playlist newPlaylist = playlistExpander.build();
		Audio409595_PlaylistManager.setCurrentPlaylist(newPlaylist);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio409595_track_files);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio409595_track_titles);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio409595_track_descriptions);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio409595_track_types);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and repoints it afterwards, restores the saved scroll,
	 * resyncs the cache if that service is connected, and then applies pending autoplay with the
	 * same rule as onServiceConnected.
	 */
	private void refreshTrackList() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio409595);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();
		// The list came after the cache service connected: sync it with the cache now.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean ourSession = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && ourSession == false)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean ourSession = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && ourSession == false)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins and defaults to OFF when nothing is stored, so the playlist and
	 * service fallbacks below are reached only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null) {
			String repeatModeText = sharedPrefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null) {
			String shuffleModeText = sharedPrefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to the
	 * top when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio409595_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return PLAYER_TYPE;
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
	 * Delegates to the static checker with the "material" tag.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio409595.parentChecker.isReachable(this, MATERIAL);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, a granted permission continues to the storage
	 * permission step if a request is still pending; a refusal clears the pending request. super
	 * runs in both cases.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1
					&& permissionRequestItem != -1) {
					setRingtoneWithPermission(permissionRequestType, permissionRequestItem);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
		// Gives the service this playlist and starts playback at the playlist's current index, or
		// at 0 when there is no playlist.
		case R.id.play:
			// Start the stopped media player.

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int initialTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.EvleVex.extra.TRACK_INDEX", initialTrack);
				intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:

			// Skip to the previous track.

			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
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
			break;
		case R.id.next:

			// Skip to the next track.

			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
			break;
		case R.id.indicator_shuffle:
			// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
			break;
		default:
			break;
		}
	}

	/**
	 * The menu item id carries the track index and the group id selects the action, matching the
	 * menu.add calls in onCreateItemContextMenu; an item id of -1 or an unknown group goes to
	 * super, and any handled group returns true even if its conditions failed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int currentTrackItem = item.getItemId();
		if (currentTrackItem != -1) {
			switch (item.getGroupId()) {
			case 1:
				// Set as ringtone.
				if (showRingtoneOption) {
					// Each sound type needs write-settings access first and storage permission
					// second; without the first, the user is sent to the system screen.
					if (canWriteSettings()) {
						setRingtoneWithPermission(RINGTONE_REQUEST_CODE, currentTrackItem);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, currentTrackItem);
					}
				}
				break;
			case 2:
				// Set as notification sound.
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, currentTrackItem);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, currentTrackItem);
					}
				}
				break;
			case 3:
				// Set as alarm sound.
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(ALARM_SOUND_REQUEST_CODE, currentTrackItem);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, currentTrackItem);
					}
				}
				break;
			case 4:
				// Share.
				if (showShareOption) {
					Intent shareIntent = null;
					int messageId;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentTrackItem);
						if (audioItem != null) {
							String trackName = getListeningToText(audioItem);
							if (trackName.length() == 0) {
								trackName = getString(R.string.listening_to,
										AppConfig.getAppName(this, this.appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
						} else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					} else {
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrackItem);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				break;
			case 11:
				// Download the track and play it when the download is done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrackItem);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", currentTrackItem);
						playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
								Audio409595_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.EvleVex.extra.TITLE", title);
						}
						Intent loadIntent = Audio409595_PlaylistManager.newLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
						playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (autoplayIntent != null) {
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent starts the service with the same uri and autoplay
							// intent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the track.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrackItem);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancel the download.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(currentTrackItem);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups start playback of the chosen track.
			case 14:
			case 15:
				// Play.
				playTrackAt(currentTrackItem);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrackItem)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrackItem)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Start the track over from the beginning.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrackItem)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(currentTrackItem), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(currentTrackItem), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the downloaded file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrackItem);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio409595_activity_title);

		// The controls layout is inflated into the stub; with NO_ID as inflated id the inflated
		// view keeps the id from its own layout.
		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsViewStub.inflate();
			if (inflatedView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}
		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since the result is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppConfig.getAppNameId(this);
		}

		// Restores the fields written by onSaveInstanceState, using the same keys.
		boolean newInstance = (savedInstanceState == null);
		boolean restoringTrackInfo = false;
		if (!newInstance) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			String restoredHtml = savedInstanceState.getString("LastBad7Html");
			lastBadUrl = restoredHtml;
			// A restored item means a fetch was in progress, so the playlist load below uses max
			// age 0.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When no load or expansion is under way, an expandable playlist is loaded from file and a
		// fixed one is built straight from the resource arrays and shown. When one is under way,
		// its broadcast will deliver the list, so a new instance only sets its flags and shows
		// progress if the manager is expanding.
		if (!Audio409595_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio409595_track_types, R.array.Audio409595_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAgeMilliseconds = (!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0;
				loadPlaylist(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio409595/playlist_37";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio409595_track_files, R.array.Audio409595_track_titles, R.array.Audio409595_track_descriptions, R.array.Audio409595_track_types);
				playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshTrackList();
			}
		} else {
			if (newInstance) {
				boolean expandable = Playlist.isExpandable(this, R.array.Audio409595_track_types, R.array.Audio409595_track_files);
				playlistExpandable = expandable;
				refreshNeeded = expandable;
			}
			if (Audio409595_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Set the system volume to "media volume" mode.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the colours from the theme now; onToolbarSwatchReady may apply others later.
		applyThemeColors(-1);
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill,
	 * and its OK and cancel actions clear showingTrackInfo. Cancelling the progress dialog cancels
	 * the running task and removes the dialog, so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			case PROGRESS_DIALOG_ID:
				ProgressDialog dialog2 = new ProgressDialog(this);
				dialog2.setMessage(getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				return dialog2;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is shown as an action or removed, and refresh is kept only when refreshNeeded; a
	 * progress request that arrived before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareActionItem) {
			int shareMenuItemId = R.id.share;
			MenuItem shareItem = menu.findItem(shareMenuItemId);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean rtn = super.onCreateOptionsMenu(menuInflater, menu, false);

		return rtn;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}

	/**
	 * Cancels any running track info task and drops the service reference before the activity goes
	 * away.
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
	 * The shuffle cases leave rtn false, so those items are also passed to super; the repeat cases
	 * handle the item only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rtn = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rtn = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rtn = true;
			}
			break;
		// This item always shows the no_current_track toast.
		case R.id.goto_current_track:
			int messageId = R.string.no_current_track;
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			rtn = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			rtn = true;
			break;
		// The scroll position is saved before the list is rebuilt so refreshTrackList can restore
		// it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			rtn = true;
			break;
		// Prefers the service's now-playing text, plus the uri for remote items; else the current
		// item of this playlist; and when both give nothing, the app name.
		case R.id.share:
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, trackName);
				}
				AudioItem actualAudioItem = audioService.getCurrentItem();
				if (actualAudioItem != null && actualAudioItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += actualAudioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				listeningTo = getListeningToText(audioItem);
			}
			if (listeningTo.length() == 0) {
				String streamTitle = AppConfig.getAppName(this, this.appNameId);
				listeningTo = getString(R.string.listening_to, streamTitle);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);
			rtn = true;
			break;
		default:
			break;
		}
		if (!rtn) {
			rtn = super.onOptionsItemSelected(item);
		}
		return rtn;
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds menu items whose item id is the track index and whose group id picks the action; track
	 * info is offered only for an existing item, and the ringtone option only on devices with
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int itemIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex) == true) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					String titleText = audioItem.title;
					menu.setHeaderTitle(titleText);
					menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneOption && hasTelephony()) {
					menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (showNotificationOption) {
					menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
					menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (showShareOption) {
					menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved on every pause so restoreListScroll can return to it.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills the title and shows each of the artist, album, year, server and
	 * description sections only when its text is non-empty. For the progress dialog, starts the
	 * fetch; this runs on each showDialog call, so each show starts a new task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			boolean ok = true;
			if (showingTrackInfo != true
				|| trackInfoView == null) {
				ok = false;
			}
			if (ok) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					String text = (trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				View headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored in a posted runnable so it runs after layout;
						// onSaveInstanceState records the offset.
						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							final ScrollView scrollView = sv;
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			// Live streams go to RemoteInfoTask unless their uri equals lastBadUrl, in which case
			// empty info is shown at once; assets go to AssetInfoTask; anything else goes to
			// StreamInfoTask. With no pending item Audio409595$19 is posted instead.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				boolean liveStream = item.source.isLiveStream();
				if (liveStream) {
					// Don't query the server again if it already returned bad HTML for this stream.
					boolean newTrackInfo = isNewTrackInfo(item.uri);
					if (newTrackInfo) {
						trackInfoItem = item;
						RemoteInfoTask.ResultListener liveCallback = new Audio409595$16(this, item);
						RemoteInfoTask liveStreamInfoTask = new RemoteInfoTask(liveCallback);
						trackInfoTask = liveStreamInfoTask;
						liveStreamInfoTask.execute(new String[] {item.uri});
						return;
					}
					TrackInfo2 emptyTrackInfo = TrackInfo2.empty();
					showTrackInfo(item, emptyTrackInfo);
					return;
				}
				trackInfoItem = item;
				TrackInfoListener callback = new Audio409595$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String fileName = item.uri;
						// The asset path is prefixed with the playlist folder when it has one, so
						// folder "music" and file "a.mp3" open "music/a.mp3".
						String audioFolder = (playlist != null) ? playlist.folder : null;
						String assetPath = (audioFolder != null && !"".equals(audioFolder))
								? audioFolder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Audio409595$18(this, item));
						}
						return;
					}
				}
				StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] {item.uri});
				return;
			}
			if (uiHandler != null) {
				uiHandler.post(new Audio409595$19(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the current modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle mode menu item.
		int modeItemId = 0;
		int menuItemId = R.id.shuffle_mode;
		MenuItem shuffleModeItem = menu.findItem(menuItemId);
		if (shuffleModeItem != null) {
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItemId = R.id.shuffle_mode_off;
				} else {
					modeItemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = shuffleSubMenu.findItem(modeItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		menuItemId = R.id.repeat_mode;
		Playlist.RepeatMode repeatMode;
		MenuItem repeatModeItem = menu.findItem(menuItemId);
		if (repeatModeItem != null) {
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null) {
				repeatMode = getRepeatMode();
				modeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					modeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(modeItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code equals the type stored by setRingtoneWithPermission; on a grant the stored
	 * item is set as that kind of sound, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(permissionRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestType = -1;
		permissionRequestItem = -1;
	}

	/**
	 * For an expandable playlist, refreshes ads and reloads according to the manager's status:
	 * EXPANDED runs expansion again, SAVED reloads the file with the 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable != false) {
			AdHelper.refresh();

			PlaylistStatus status = Audio409595_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

	/**
	 * Keys must match those read in onCreate; the dialog scroll offset is captured only while the
	 * info dialog shows.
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
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent unless bound or already requested, binds the cache
	 * service, registers the three local receivers, and refreshes the progress UI.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		boolean bindService = !serviceBound && !serviceBindRequested;
		if (bindService) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter = null;
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio409595.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up the ringtone receiver if necessary.

		if (setRingtoneReceiver == null) {
			intentFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio409595.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Set up the playlist manager receiver if necessary.

		if (playlistManagerReceiver == null) {
			intentFilter = new IntentFilter("com.EvleVex.Audio409595.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.EvleVex.Audio409595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.EvleVex.Audio409595.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.EvleVex.Audio409595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.EvleVex.Audio409595.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio409595.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateProgressUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. View references are dropped
	 * so they are looked up again, and the refresh progress view is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio409595_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * A swatch colour other than -1 becomes the controls background, and applyThemeColors is
	 * called with the secondary swatch colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonsLayout != null) {
				buttonsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles each playlist item's cache record in the background, reading the activity's
	 * fields from the worker thread, and returns whether any record changed so onPostExecute can
	 * redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio409595 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheUpdated = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				final AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean audioServiceHasOurList = activity.playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, every PLAYING or STREAMING record in
					// this list is set to STOPPED by the check below.
					AudioItem actualItem = audioServiceHasOurList
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int audioItemCount = activity.playlist.size();

					for (int i = 0; i < audioItemCount && !this.isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioPath = audioItem.uri;
							boolean thisIsActual = AudioItem.areSame(audioItem, actualItem);
							if (activity.audioCacheService.containsItem(audioPath)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioPath);
								if (cacheItem.downloaded) {
									// A record marked downloaded loses the mark when caching is
									// off or its file is gone; a DOWNLOADED-state record without
									// the mark gains it if the file exists, or is reset to NONE.
									if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(audioPath, false);
										cacheUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(audioPath, true);
									} else {
										activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued cacheable non-live items are sent
								// to download.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Queue the download when in auto download mode.
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!audioServiceHasOurList || !thisIsActual)) {
									activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STOPPED);
									cacheUpdated = true;
								}
							}

							// For the service's current item the record shows PLAYING or
							// STREAMING, or PAUSED; a track that is neither playing nor paused is
							// skipped and leaves cacheUpdated untouched for it.
							if (audioServiceHasOurList && thisIsActual) {
								// Update the playing indicator.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.PAUSED);
								}
								cacheUpdated = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded mark is reconciled with the files on
					// disk.
					int audioItemCount = activity.playlist.size();

					for (int i = 0; i < audioItemCount && !this.isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioPath = audioItem.uri;
							if (activity.audioCacheService.containsItem(audioPath)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioPath);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(audioPath, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(audioPath, true);
									} else {
										activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
									}
								}
								cacheUpdated = true;
							}
						}
					}
				}
			}
			return cacheUpdated;
		}

		/**
		 * Redraws the rows only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheUpdated = (Boolean) result;
			if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
				RecyclerView recyclerView = activity.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Installs playlists delivered by the manager and reacts to its failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.EvleVex.Audio409595.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// updateService is decided against the old playlist, before it is replaced: the
				// service takes the new list only if it had none or had the same list as this
				// screen.
				boolean updateService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio409595_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateProgressUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if ("com.EvleVex.Audio409595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved list that could not be loaded is rebuilt from resources.
				expandPlaylist();
			} else if ("com.EvleVex.Audio409595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio409595_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			} else if (!"com.EvleVex.Audio409595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.EvleVex.Audio409595.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.EvleVex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Before Android M apps needed no runtime grant for system settings, so the check is true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				|| Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	/**
	 * Expanding the refresh item's action view shows progress; without a menu yet, the request
	 * waits in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// The menu isn't ready yet; show progress once it is.
			progressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * True only when the service is connected, a playlist exists, and the service's playlist
	 * isSameAs it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = (audioService != null)
				&& (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
		return result;
	}

	/**
	 * Looks the seek bar up on each call. When the service plays this playlist it enables the bar,
	 * sets its max to the duration, updates times and title and installs the seek listener,
	 * scheduling progressRunnable while playing; otherwise it disables the bar and shows "0:00"
	 * and no_track.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when the view was reset, no status exists or
					// the status is no_track, so an error message in the title row survives.
					if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeString;
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);

					int totalLength = audioService.getDuration();
					// A duration of -1 shows "0:00".
					timeString = (totalLength != -1) ? TimeFormat.format(totalLength) : "0:00";
					setTotalTimeText(timeString);

					// Update the progress again after a second while playing.

					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A drag seeks only while the service plays this playlist, but the time
						// text follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								String text = TimeFormat.format(progress);
								setCurrentTimeText(text);
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				showCurrentTimeView();

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registers this screen's playlist as the manager's current one before starting the SAVE
	 * request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.EvleVex.Audio409595.PlaylistManager.action.SAVE",
				null, this, Audio409595_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
				AUDIO_PLAYLIST_FILENAME);
		Audio409595_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinking and forces the time view visible; does nothing while currentTimeView has
	 * not been looked up yet.
	 */
	private void showCurrentTimeView() {
		if (blinkHandler != null) {
			if (currentTimeView != null) {
				blinkHandler.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index when a playlist exists, with a synchronous commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREF, index);
					if (playlist != null) {
						String stateName = playlist.playerState.name();
						editor.putString(PLAYER_STATE_PREF, stateName);
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
