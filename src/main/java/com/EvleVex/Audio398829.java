/*
 * Shows a list of audio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService holds each track's download and playback status. The playlist comes either
 * straight from string-array resources or, when expandable, from the playlist manager service,
 * whose load, expand, save and error broadcasts reach PlaylistManagerReceiver and replace the
 * shared playlist field. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it, so service and view fields are only live between those two calls.
 * Commands go to the service as intents, and state comes back through local broadcasts plus a
 * one-second progress runnable. Ringtone, notification and alarm actions pass through
 * write-settings and storage permission steps, with two pending fields carrying the request across
 * those callbacks.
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
import android.graphics.Color;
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

public class Audio398829 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	/**
	 * True only from onServiceConnected until onStop unbinds or the service disconnects; playTrack
	 * checks it to decide whether to bind again.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not issue a second
	 * bind while the first is still waiting for its connection.
	 */
	private boolean bindingStarted = false;
	/**
	 * Set and cleared by cacheConnection; guards the cache bind in onStart and the unbind in
	 * onStop so each happens once per start.
	 */
	private boolean cacheConnected;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	private String statusText;
	/**
	 * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while permissions are
	 * requested; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the selected track's playlist position, not a RingtoneManager type; it is paired with
	 * pendingRequestCode and both return to -1 together.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * True when the track resources need the playlist manager to build the list; it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh item survives onCreateOptionsMenu; it is saved in the instance
	 * state with the other flags.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start the spinner once refreshItem is found.
	 */
	private boolean startProgressOnReady;
	/**
	 * True only on a fresh launch that did not come from the notification; the first code path
	 * that sees both a playlist and a bound service plays track 0 if allowed, then clears it.
	 */
	private boolean refreshOnStart;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again on every
	 * pause.
	 */
	private boolean retainingInstance;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track position from the "AutoPlayTrack" intent extra; -1 means none, and it is reset to -1
	 * after its one use in either the service callback or refreshPlaylistView.
	 */
	private int autoPlayIndex = -1;
	// Manages the service for downloading, cache, and retrieving Audio items
	private AudioCacheService cacheService;	
	/**
	 * Only ever cleared, when the cache service disconnects.
	 */
	private CacheSession cacheSession;
	// Used to sync the Audio items with the cache
	private CacheSyncTask cacheTask;
	// Used to get metadata for audio items
	TrackInfoTask infoTask;
	// Keeps track of what track we're talking about
	AudioItem pendingItem;
	// The URL that returned no metadata
	volatile String lastBadUrl;
	/**
	 * Created on first use and reused, so a new message replaces the one already showing rather
	 * than queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both tints start as translucent white and are replaced by applyThemeColors, which onCreate
	 * calls and onToolbarSwatchReady calls again.
	 */
	private int accentTint = 0xDFFFFFFF; 
	private int dimTint = 0xDFFFFFFF;
	// True while the "track info" dialog is showing
	boolean showingTrackInfo;
	// Text to display in the "Track Info" dialog, in the appropriate field
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The current scroll position of the Track Info dialog scroll view
	int trackInfoScrollY;
	/**
	 * Color.WHITE serves as a marker that no app-name id has been looked up yet.
	 */
	int appNameId = Color.WHITE;
	// Used for restoring the scroll position of the track info view when the
	// activity is recreated (due to orientation change, for instance).
	private View trackInfoView;
	/**
	 * These flags gate both which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareOption = true;
	/**
	 * Flipped on each blinker tick; the visibility is set from the old value before flipping.
	 */
	private boolean titleVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The display rotation read at creation; -1 if no display was returned.
	 */
	private int lastRotation = -1;
	/**
	 * While playback is paused the blinker toggles the current-time label between visible and
	 * invisible; stopBlinking halts it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * Reads the service position once per run and reposts itself after 1000 ms only while the
	 * service is playing, so the chain ends by itself on pause or stop and refreshPlaybackUi must
	 * start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						// A position of -1 is passed on as is and the label shows 0:00.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart registers the receivers and before onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio398829_activity_title);

		// The controls layout is inflated into the stub in place; if inflating yields nothing the
		// stub is hidden so no empty space is left.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields because updatePlayPauseButtons swaps their visibility
		// on every state change.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Improves performance assuming shape and size of list is not dynamic
		recyclerView.setHasFixedSize(true);
		// saveListState and restoreListScrollPosition both go through this layout manager for the
		// first visible position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameId starts as Color.WHITE, which marks it as not yet chosen.
		if (appNameId == Color.WHITE) {
			appNameId = AppConfig.getAppNameId(this);
		}

		// Marks that a track-info fetch was running when the activity was torn down; it makes the
		// expandable path reload the playlist without the one-day age limit.
		boolean restoring = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoring = true;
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
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If we have any saved instance state data, we don't need to
		// start playback on start
		boolean fromNotification = false;
		// Only a start with no saved state and not launched from the notification counts as a
		// fresh start that may auto-play track 0.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		refreshOnStart = (savedInstanceState == null && !fromNotification);

		// When the manager is already loading, no second load is started; this activity only waits
		// for the broadcast and, if an expansion is under way, shows the spinner.
		if (!Audio398829_PlaylistManager.isLoading(this)) {
			// An expandable playlist is loaded through the playlist manager;
			// otherwise it is built right away from the local string arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio398829_track_types, R.array.Audio398829_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the playlist from storage unless it is older than a day
				long time = 24 * 60 * 60 * 1000;
				// While the info dialog is up or a fetch is being restored, a zero age limit is
				// sent instead of a day.
				if (showingTrackInfo || restoring) {
					time = 0;
				}
				loadPlaylist(time);
			} else {
				// The fixed id, shuffle and repeat modes and owner class are the same ones
				// expandPlaylist puts on its seed playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio398829/playlist_31";
				builder = builder.fromResources(this, R.array.Audio398829_track_files, R.array.Audio398829_track_titles, R.array.Audio398829_track_descriptions, R.array.Audio398829_track_types);
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// Built synchronously, so the list can be shown right away without waiting for any
				// broadcast.
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// With saved state, playlistExpandable and needRefreshAction were already read from
			// the bundle above and are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio398829_track_types, R.array.Audio398829_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio398829_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Determine the current rotation of the screen
		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the default theme colors
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share item is pinned to the action bar with its icon; otherwise
		// it is removed from the inflated menu.
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept so startRefreshSpinner and stopRefreshSpinner can expand and
		// collapse its action view; a spinner asked for before the menu existed starts here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefreshSpinner();
			}
		} else {
			// With no refresh action, refreshItem is nulled so the spinner methods only record the
			// request in startProgressOnReady.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands over to the superclass's own menu setup with this inflater and false as the third
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleParentItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleParentItem != null) {
			SubMenu shuffleMenu = shuffleParentItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatParentItem = menu.findItem(R.id.repeat_mode);
		if (repeatParentItem != null) {
			SubMenu repeatMenu = repeatParentItem.getSubMenu();
			if (repeatMenu != null) {
				// OFF and any unlisted mode leave the "off" entry checked.
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		// The scroll position is stored first so the rebuilt list can return to it when
		// refreshPlaylistView runs.
		case R.id.refresh: {
			// Save the UI state so we can restore it later
			saveListState();

			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			consumed = true;
			break;
		}

		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		}

		// With a bound service holding a track, the text is its now-playing text plus, for a
		// remote item, the item URI; e.g. text "Song" and a remote item give "listening_to(Song)
		// uri". Without a service track, the playlist's current item is used, and an empty result
		// falls back to the app name.
		case R.id.share: {
			// If we're playing a song, use the metadata as part of the sharing
			// text. If not, we'll just use the standard sharing text.
			String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackText = audioService.getNowPlayingText();
				// The service's no-track placeholder is not worth sharing, so it is skipped.
				if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			String sharingText = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameId)) : nowPlayingText;

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
			startActivity(shareIntent);

			consumed = true;
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				// Sent as a start command rather than a direct call, so the service handles it
				// like any other intent.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
		}

		// The shuffle entries leave consumed false, so the superclass also sees these selections
		// after the mode change.
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}

		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		// The repeat entries only count as handled when there is a playlist.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		}
		}

		// Items this activity did not handle fall through to the superclass.
		return consumed || super.onOptionsItemSelected(item);
	}

	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
		case R.id.play: {
			if (audioService != null) {
				// Play hands the service this activity's playlist and starts at its current
				// position, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.EvleVex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}

		case R.id.next: {
			// When the service is playing this playlist it advances itself; otherwise only the
			// local selection moves and the list is redrawn to show it.
			if (isPlayingCurrentPlaylist()) {
				// Tell the playback service to move on to the next track
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					// Move to the next track in the playlist manually.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}

		case R.id.prev: {
			// Same split as next: service-driven when playing this playlist, otherwise a local
			// move back.
			if (isPlayingCurrentPlaylist()) {
				// Tell the playback service to move back to the previous track
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					// Move back to the previous track in the playlist manually.
					playlist.previous();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}

		case R.id.pause: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);

			}
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}

		case R.id.indicator_shuffle: {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			Playlist.ShuffleMode playlistType = getShuffleMode();
			if (playlistType == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		}

		case R.id.indicator_repeat: {
			// Cycles through off, one track and all tracks
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
			break;
		}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu passes the track position as the item id and the action as the
		// group id, so the id here is a playlist position.
		int itemIndex = item.getItemId();

		// Without a valid item index, leave the item to the superclass.
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem = null;

		switch (item.getGroupId()) {
		// Ringtone, notification and alarm share one flow: write-settings permission first, then
		// storage permission, with the group number carried through as the request code.
		case 1: {
			if (showRingtoneMenu) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(1, itemIndex);
				} else {
					checkStoragePermission(1, itemIndex);
				}
			}
			break;
		}

		case 2: {
			if (showNotificationMenu) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(2, itemIndex);
				} else {
					checkStoragePermission(2, itemIndex);
				}
			}
			break;
		}

		case 3: {
			if (showAlarmMenu) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(3, itemIndex);
				} else {
					checkStoragePermission(3, itemIndex);
				}
			}
			break;
		}

		// Shares text for the long-pressed track rather than the one playing, using the same
		// builder and app-name fallback as the options menu.
		case 4: {
			if (showShareMenu) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem target = playlist.getItem(itemIndex);
					if (target != null) {
						String nowPlayingText = buildNowPlayingText(target);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
		}

		// Stores the item for onPrepareDialog, which starts the metadata fetch when the progress
		// dialog is shown.
		case 6: {
			if (playlist != null) {
				audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}

		case 11: {
			if (playlist != null) {
				audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					// Only cacheable items that are not live streams can be downloaded.
					if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						Intent intent1 = null;
						PendingIntent playPending = null;
						boolean localFailed = false;

						{
							// Every PendingIntent gets its own request code from IdGenerator.
							// PendingIntent matching ignores extras, so with a shared code and
							// FLAG_IMMUTABLE alone a later request would get back an earlier intent that still
							// carries the old track index.
							final int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							intent1 = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
							intent1.putExtra("com.EvleVex.extra.TRACK_INDEX", itemIndex);
							intent1.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent1.putExtra("com.EvleVex.extra.PLAYLIST_ID", playlist.id);
							}
							String prefix = Audio398829_PlaylistManager.getActionPrefix();
							intent1.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if (title != null && !title.isEmpty()) {
								intent1.putExtra("com.EvleVex.extra.TITLE", title);
							}
							Intent playlistIntent = Audio398829_PlaylistManager.createLoadIntent(this, "Audio398829_playlist.json");
							// The playlist-load intent is wrapped in its own PendingIntent and put
							// into the play intent.
							PendingIntent playlistPending = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE);
							intent1.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", playlistPending);
							// Used as the autoplay callback for the cache service once the
							// download is done.
							playPending = PendingIntent.getService(this, requestCode, intent1, PendingIntent.FLAG_IMMUTABLE);
							if (playPending == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								localFailed = true;
							}
						}
						// The bound cache service is called directly; without a binding the same
						// request goes out as a start intent with the URI and autoplay flag.
						if (!localFailed) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri, false, true, playPending);
							} else {
								// Hand the download over to the cache service instead.
								String action = "com.EvleVex.AudioCache.action.DOWNLOAD";
								Intent cacheIntent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", playPending);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
			break;
		}

		case 12: {
			if (playlist != null) {
				audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					// Download without autoplay, with the same cacheable and non-live checks as
					// the entry above.
					if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							// Hand the download over to the cache service instead.
							String action = "com.EvleVex.AudioCache.action.DOWNLOAD";
							Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		}

		case 13: {
			if (playlist != null) {
				// Cancelling only works through the bound service; with no binding nothing
				// happens.
				if (cacheService != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
		}

		case 19: {
			if (playlist != null) {
				audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					// Deletion works bound or unbound; unbound it goes out as a DELETE start
					// intent.
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.uri);
					} else {
						// Hand the deletion over to the cache service instead.
						String action = "com.EvleVex.AudioCache.action.DELETE";
						Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}

		// Both groups simply play the selected position.
		case 14:
		case 15: {
			playTrack(itemIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}

		case 16: {
			// Send the pause command
			if (audioService != null && playlist != null) {
				// Pause only applies when the service is playing this playlist and the
				// long-pressed row is its current track; otherwise the entry does nothing.
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
				if (playingThisPlaylist) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}

		case 17: {
			// Send the stop command
			if (audioService != null && playlist != null) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
				if (playingThisPlaylist) {
					audioService.startPosition = 0;
					// Autoplay is turned off before stopping.
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}

		case 18: {
			// Go to the beginning of the file
			boolean updateUi = false;
			if (audioService != null && playlist != null) {
				// For the current track both the player and the cached progress go back to zero;
				// for any other track only the cached progress is reset, and only when the cache
				// service is bound.
				boolean updateService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
				if (updateService) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
					}
					updateUi = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
					updateUi = true;
				}
				if (updateUi) {
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		// Unknown groups go to the superclass; every group handled above returns true, even when
		// its menu flag stopped it from acting.
		default: {
			return super.onContextItemSelected(item);
		}
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		// Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill
		// it and onSaveInstanceState can read its scroll position.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear the flag, so a recreated activity will not reopen
					// the dialog.
					showingTrackInfo = false;
				}				
			}).setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		// Dialog 3 is the spinner shown while metadata loads; cancelling it cancels the running
		// task and removes the dialog so the next showDialog(3) builds it afresh.
		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog(2); each field is filled from the trackInfo strings, so those
		// must be set before the dialog is shown.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView cv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (cv != null) {
					// An empty or missing title shows the "no title" string.
					String t = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					cv.setText(t);
				}

				View tv = trackInfoView.findViewById(R.id.artist_heading);
				View lv = trackInfoView.findViewById(R.id.artist_line);
				cv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown only when its value is
				// non-empty and hidden entirely otherwise; the same rule is repeated for album,
				// year, stats and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (cv != null) {
						cv.setText(trackInfoArtist);
						cv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (cv != null) cv.setVisibility(View.GONE);
				}

				tv = trackInfoView.findViewById(R.id.album_heading);
				lv = trackInfoView.findViewById(R.id.album_line);
				cv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (cv != null) {
						cv.setText(trackInfoAlbum);
						cv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (cv != null) cv.setVisibility(View.GONE);
				}

				tv = trackInfoView.findViewById(R.id.year_heading);
				lv = trackInfoView.findViewById(R.id.year_line);
				cv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (cv != null) {
						cv.setText(trackInfoYear);
						cv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (cv != null) cv.setVisibility(View.GONE);
				}

				tv = trackInfoView.findViewById(R.id.shoutcast_heading);
				lv = trackInfoView.findViewById(R.id.shoutcast_line);
				cv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (cv != null) {
						cv.setText(trackInfoShoutcast);
						cv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (cv != null) cv.setVisibility(View.GONE);
				}

				tv = trackInfoView.findViewById(R.id.description_heading);
				lv = trackInfoView.findViewById(R.id.description_line);
				cv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (cv != null) {
						cv.setText(trackInfoDescription);
						cv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the text has been laid out; an immediate scrollTo would be clamped
						// against the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable(){
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (cv != null) cv.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for pendingItem; with no item, e.g. after recreation
			// without one, the dialog is removed in a posted runnable once preparation has
			// finished.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable(){
						public void run() {
							removeDialog(3);
						}
					});
				}
			} else {
				// Live streams get remote stream statistics unless this URL failed before, in
				// which case the dialog shows without them.
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener(){
							public void onError(String url, int code) {
								// Only codes -1 and -3 mark the URL as bad; other error codes
								// leave it open for a later try.
								if (code == -1 || code == -3) {
									lastBadUrl = url;
								}
							}
							// The result is handed to the handler so removeDialog and
							// showTrackInfo run on the main thread.
							public void onResult(final TrackInfo2 info) {
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable(){
										public void run() {
											removeDialog(3);
											showTrackInfo(item, info);
										}
									});
								}
							}
						};
						infoTask = new RemoteInfoTask(listener);
						infoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Non-stream items have their tags read instead, from the asset file or from
					// the URI.
					pendingItem = item;
					TrackInfoListener listener = new TrackInfoListener(){
						public void onTrackInfo(TrackInfo tags) {
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable(){
									public void run() {
										removeDialog(3);
										// The title and description come from the playlist item;
										// artist, album and year come from the tags, or are empty
										// when there are none.
										trackInfoTitle = item.title;
										// The file's tags fill artist, album and year, which a stream's stats lack.
										trackInfoArtist = tags != null ? tags.artist : "";
										trackInfoAlbum = tags != null ? tags.album : "";
										trackInfoYear = tags != null ? tags.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						infoTask = new AssetInfoTask(listener);
						try {
							String assetPath = item.uri;
							// Assets are opened relative to the playlist folder, e.g. folder
							// "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder
							// leaves the URI as is.
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetPath = audioFolder + "/" + assetPath;
							}
							AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetPath);
							((AssetInfoTask) infoTask).execute(assetFileDescriptor);
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still appears with empty
							// metadata.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable(){
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						infoTask = new StreamInfoTask(listener);
						infoTask.execute(new String[] { item.uri });
					}
				}
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen; on return, the
		// stored request goes on to the storage check only if the permission is now granted.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			} else {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					// Both values must still be set, since a dialog cancel clears them.
					checkStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Request codes 1 to 3 are the menu groups passed to requestPermissions; each maps to its
		// RingtoneManager type, with pendingRingtoneType as the track position.
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		// Cleared whatever the result, so a denied request leaves nothing pending.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save all of the important UI information for later
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Re-expands or reloads an expandable playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rebuilt on restart: EXPANDED re-expands, SAVED reloads
		// with the one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio398829_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist unless it is older than a day
				long time = 24 * 60 * 60 * 1000;
				loadPlaylist(time);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read each start so a change made elsewhere applies when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			// The START action and player type 0 are part of the binding intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheConnected) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has nulled it, so a start never
		// registers twice.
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
			IntentFilter filter = new IntentFilter("com.EvleVex.Audio398829.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EvleVex.Audio398829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EvleVex.Audio398829.PlaylistManager.broadcast.PLAYLIST_SAVED");

			// We need to know when a playlist has been expanded and is ready to
			// be loaded by the UI
			filter.addAction("com.EvleVex.Audio398829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.EvleVex.Audio398829.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Make sure the playback UI is up to date when the activity comes
		// back to the foreground.
		refreshPlaybackUi();
	}
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already in the middle of a save.
		if (playlistExpandable && !Audio398829_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The sync task reads service fields that are about to be unbound, so it is cancelled
		// first.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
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

		// These views are nulled so the next use looks them up again from the current layout.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressOnReady, so a spinner request does not carry over to the next
		// start.
		stopRefreshSpinner();
	}

	/**
	 * Called when the activity is about to be destroyed.
	 */
	@Override
	public void onDestroy() {
		// A running metadata task is cancelled so its listener does not post dialog work to a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Passes the shared static checker this activity and the "material" key.
	 */
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio398829_activity_title);
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int foreground, int background) {
		// A white foreground is ignored; any other colour becomes the controls' background, and
		// the background swatch becomes the accent tint.
		if (foreground != Color.WHITE) {
			toolbarColor = foreground;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(background);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key written here is read back in onCreate; the scroll offset is taken from the
		// live dialog view only while the dialog is showing.
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Returns "audio_event": "Audio" lowercased plus the "_event" suffix.
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Audio".toLowerCase();
		return eventName + "_event";
	}

	/**
	 * Runs off the main thread and reads the activity's playlist, audio service and cache service
	 * fields directly, so activity must be set before execute; it reports whether any cache entry
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio398829 activity;

		protected final void onCancelled() {
		}

		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without both a playlist and a bound cache service nothing is done and false is
			// returned.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			} else {
				// autoDownload holds the cache-enabled preference and autoQueue the auto-download
				// preference; when the cache is disabled no file check is made, so every entry
				// marked downloaded is treated as missing.
				boolean autoDownload = CachePrefs.isCacheEnabled();
				boolean autoQueue = CachePrefs.isAutoDownloadEnabled();

				final AudioService audioService = activity.audioService;
				if (audioService != null) {
					// Per-item playback status is only updated when the service is playing this
					// same playlist.
					boolean isPlaying = activity.playlist.isSameAs(audioService.getPlaylist());

					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;

							boolean isCurrent = AudioItem.areSame(item, currentItem);

							if (activity.cacheService.containsItem(id)) {
								CacheItem ci = activity.cacheService.getCacheItem(id);
								// A downloaded entry whose file is gone, or was not checked, is
								// marked not downloaded.
								if (ci.downloaded) {
									boolean file = false;
									if (autoDownload && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
										// Check to see where that file is located
										File cacheFile = new File(activity.cacheService.getFilePath(ci.fileName));
										file = cacheFile.exists();
									}
									if (!file) {
										activity.cacheService.setItemDownloaded(id, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean file = false;
									if (autoDownload && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
										// Check to see where that file is located
										File cacheFile = new File(activity.cacheService.getFilePath(ci.fileName));
										file = cacheFile.exists();
									}
									if (!file) {
										activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									} else {
										activity.cacheService.setItemDownloaded(id, true);
									}
									changed = true;
								}
								CacheItem.CacheState state = ci.state;
								// With auto-download on, queued entries are started again, subject
								// to the same cacheable and non-live checks as the menu entries.
								if (autoQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else {
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current track is set to STOPPED.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!isPlaying || !isCurrent) {
											activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (isPlaying && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no bound audio service only the file checks run; no playback status is
					// touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							if (activity.cacheService.containsItem(id)) {
								CacheItem ci = activity.cacheService.getCacheItem(id);
								if (ci.downloaded) {
									boolean file = false;
									if (autoDownload && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
										// Check to see where that file is located
										File cacheFile = new File(activity.cacheService.getFilePath(ci.fileName));
										file = cacheFile.exists();
									}
									if (!file) {
										activity.cacheService.setItemDownloaded(id, false);
									} else {
										// A downloaded entry whose file exists needs no change, so
										// the loop moves on without marking anything changed.
										continue;
									}
									changed = true;
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean file = false;
									if (autoDownload && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
										// Check to see where that file is located
										File cacheFile = new File(activity.cacheService.getFilePath(ci.fileName));
										file = cacheFile.exists();
									}
									if (!file) {
										activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									} else {
										activity.cacheService.setItemDownloaded(id, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}
		
		/**
		 * Runs on the main thread; the list is redrawn only when something changed and the task
		 * was not cancelled.
		 */
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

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

	private String getSoundTypeName(int ringtoneType) {
		if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			return getString(R.string.ringtone);
		} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			return getString(R.string.notification_sound);
		} else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
			return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types used by this activity have names; any other value
		// throws.
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int ringtoneType, int selectedIndex) {
		// The group goes into pendingRequestCode and the track position into pendingRingtoneType,
		// the same pairing used in checkStoragePermission.
		pendingRequestCode = ringtoneType;
		pendingRingtoneType = selectedIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // Yes
					// Opens the system screen for this package; its return with code 50 is handled
					// in onActivityResult.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);					
					intent.setData(Uri.parse("package:com.EvleVex"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE: // No
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, listener, cl);
	}
	
	/**
	 * With storage permission already granted the sound is set at once; otherwise the system is
	 * asked, with an explanation dialog first when Android says one should be shown.
	 */
	private void checkStoragePermission(int ringtoneType, int selectedIndex) {
		pendingRequestCode = ringtoneType;
		pendingRingtoneType = selectedIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: // Yes
							// The request code is the stored group, so onRequestPermissionsResult
							// can tell ringtone, notification and alarm apart.
							ActivityCompat.requestPermissions(Audio398829.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE: // No
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(message, listener, cl);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// Groups 1, 2 and 3 map to ringtone, notification and alarm; any other group sets
			// nothing, and both pending values are cleared either way.
			switch (pendingRequestCode) {
			case 1:
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Audio398829.this);
		// Both buttons get the same listener, which tells them apart by the button id.
		alertDialogBuilder.setMessage(msg).setPositiveButton(android.R.string.yes, yesListener).setNegativeButton(android.R.string.no, yesListener).setOnCancelListener(cancelListener).create().show();
	}
	
	private void showToast(String message) {
		// Empty or null messages are dropped rather than showing an empty toast.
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

	private boolean isNewHtml(String url) {
		// A null URL counts as not new; any other URL is new unless it equals the last one that
		// failed.
		return url != null && !url.equals(lastBadUrl);
	}

	private String formatTime(int msecs) {
		return TimeFormat.format(msecs);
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

	private void setTrackTitle(String title) {
		// statusText is what gets saved and compared against the no-track string, so it is updated
		// even when the view cannot be found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds the "listening to" text for the given item: its title, any of
	 * artist, album and year in parentheses, and its link if it may be shared.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// E.g. title "Song", artist "A", album "B" and an empty year give "Song (A, B)"; a remote
		// item adds a space and its URI; with no title the URI alone is used. The result is always
		// wrapped in the listening_to string, even when the text is empty.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String details = "";
				for (String detail : new String[] { item.artist, item.album, item.year }) {
					if (detail != null && detail.length() > 0) {
						if (details.length() > 0) {
							details += ", ";
						}
						details += detail;
					}
				}
				if (details.length() > 0) {
					title = title + " (" + details + ")";
				}
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		String action = "com.EvleVex.Audio398829.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null, this, Audio398829_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio398829_playlist.json");
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the task and the pending item first so a later onPrepareDialog does not start
		// another fetch for the same item.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable(){
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// Without stream stats only the playlist title is shown; with them the song
					// title is appended after a blank line.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
					} else {
						String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
						}

						// A status of 0 reads as offline and anything else as online; listener
						// counts, peak, maximum and bitrate follow on separate lines, bitrate last
						// with no trailing separator.
						shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator;
						String listeners = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
						shoutcast += listeners + lineSeparator;
						String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
						shoutcast += peak + lineSeparator;
						String max = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
						shoutcast += max + lineSeparator;
						String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
						shoutcast += bitrate;
					}					
					// A stream's stats have no artist, album or year, so they are cleared here and
					// onPrepareDialog hides those rows; a file's tags set them in the tag listener.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * If the menu has not been created yet the request is only recorded, and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Both branches clear the pending request so a stopped spinner is not restarted by a later
	 * menu rebuild.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = false;
		}
	}
	
	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, e.g. an empty list, and is stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			
			// These values go to the activity's own preferences, which restoreListScrollPosition
			// reads; shuffle and repeat modes live in the separate file from getPrefs.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The named file holding PLAYLIST_MODE and REPEAT_MODE, shared by the shuffle and repeat
	 * getters and setters.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the service starts,
	 * since the SAVE intent carries only the file name.
	 */
	private void savePlaylist() {
		String action = "com.EvleVex.Audio398829.PlaylistManager.action.SAVE";
		Intent intent = new Intent(action, null, this, Audio398829_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio398829_playlist.json");
		Audio398829_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A seed playlist with the same id and modes as the resource-built one is handed to the
	 * manager together with the four resource array ids; the result comes back as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and it is also saved to the same file.
	 */
	private void expandPlaylist() {
		String action = "com.EvleVex.Audio398829.PlaylistManager.action.EXPAND";
		Context appContext = getApplicationContext();
		Intent intent = new Intent(action, null, appContext, Audio398829_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio398829/playlist_31";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Playlist.PlaylistExpander tmpBuilder = builder;
		Audio398829_PlaylistManager.setCurrentPlaylist(tmpBuilder.build());
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio398829_track_files);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio398829_track_titles);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio398829_track_descriptions);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio398829_track_types);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio398829_playlist.json");
		intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until the expanded or error broadcast stops it.
		startRefreshSpinner();
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current
	 * track selected in it when the service plays an equivalent list.
	 */
	private void updatePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; without a service playlist the new one
		// is handed over with no index or state carried across.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service's playlist does not match the current playlist but is the same
				// list as the new one, the service's current track is found in the new list, first
				// by item and then by URI, and selected there; an unrelated service playlist means
				// nothing is handed over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so the list shows the right
				// play or pause marks.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Refreshes the list on the screen with the current Playlist and restores
	 * the saved scroll position. Once the playlist is there, playback of the
	 * requested track (or the first one) starts if nothing else is playing.
	 */
	private void refreshPlaylistView() {
		// Does nothing before the recycler view exists; the adapter is created on the first call
		// and only given the new playlist after that.
		if (recyclerView == null) {
			return;
		}
		
		final int albumThumbLayoutId = R.layout.audio_list_row_audio398829;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter selectableRecyclerViewAdapter = new PlaylistAdapter(this, this, this, playlist, albumThumbLayoutId);
			recyclerView.setAdapter(selectableRecyclerViewAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScrollPosition();
		// The list came after the cache service connected: sync it with the cache now.
		if (cacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}

		// The playlist has been loaded, so we can start playing back if we need to.
		if (playlist != null && audioService != null) {
			// E.g. autoPlayIndex 3: a stopped service plays track 3, a service paused on another
			// playlist plays track 3, one paused on this playlist stays paused, and a playing
			// service is left alone; the index is then cleared either way.
			if (autoPlayIndex >= 0) {
				boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayIndex);
				} else if (audioService.isPaused()) {
					if (playingSame) {
						// The paused playlist is this one, so leave it paused.
					} else {
						playTrack(autoPlayIndex);
					}
				}
				autoPlayIndex = -1;
			} else {
				// On a fresh launch the same rule applies with track 0.
				if (refreshOnStart) {
					boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()) {
						// Nothing was playing, so start playing the first track
						playTrack(0);
					} else if (audioService.isPaused()) {
						if (playingSame) {
							// The paused playlist is this one, so leave it paused.
						} else {
							playTrack(0);
						}
					}
				}
			}			
			// Cleared only when both a playlist and a bound service were present, so the service
			// callback can still act on it.
			refreshOnStart = false;		
		}
	}

	/**
	 * Returns the saved shuffle mode, or else the playlist's or the
	 * service's, or else sequential.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The saved value defaults to SEQUENTIAL, so the playlist and service fallbacks only apply
		// when the preferences cannot be opened.
		Playlist.ShuffleMode savedVal = getSavedShuffleMode();
		if (savedVal == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			}
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return savedVal;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws for a stored name that is not a ShuffleMode constant.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Changes the shuffle mode of the activity's and the service's playlists,
	 * stores it in the shared preferences and shows the given message as a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffling happens on every switch to SHUFFLE, so choosing it again reorders the
				// list again.
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is only shuffled when its order differs from the one just
				// shuffled; when both share one order the service list is left as is.
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				prefsEditor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
			case SHUFFLE:
				// SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL
				// resets the drawable and dims it.
				indicatorShuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Returns the saved repeat mode, or else the playlist's or the service's,
	 * or else off.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// As with shuffle, the saved value defaults to OFF, so the fallbacks only apply when the
		// preferences are unavailable.
		Playlist.RepeatMode savedVal = getSavedRepeatMode();
		if (savedVal == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else if (audioService != null) {
				return audioService.getRepeatMode();
			}
			return Playlist.RepeatMode.OFF;
		}
		return savedVal;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	/**
	 * Changes the repeat mode of the service and the current playlist, stores
	 * it in the shared preferences and shows the given message as a toast.
	 * 
	 * @param mode
	 *            The RepeatMode to apply to the playlist and activity
	 * @param toastMessage
	 *            Message to display as a toast along with the change being made
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			// The service gets the mode even when it is playing another playlist.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
			case ALL_TRACKS:
				// The second colour filter replaces the first, so ALL_TRACKS ends up in the accent
				// tint.
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Handles the state, position, text and error broadcasts of the
	// AudioService.
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so
		 * another screen's playback never changes these controls.
		 */
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// The service isn't playing this activity's playlist.
				return;
			} else if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.EvleVex.extra.STATE");
				intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				// The state extra is a PlaybackState constant name; each case resets or updates
				// the seek bar, buttons and blinking to match.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Preparing: {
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
				}
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// The title is blanked on stop unless it already shows the no-track text.
					if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Do nothing
					} else {
						setTrackTitle("");
					}
					break;
				}
				case Paused: {
					// Don't reset the seek bar, but do update the buttons.
					updatePlayPauseButtons(false);
					if (blinker != null) {
						// Paused keeps the seek position and starts the blinking time label.
						blinker.start();
					}
					break;
				}
				case Playing: {
					// Playing refreshes the whole UI, which also restarts the one-second progress
					// updater.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				}

				// The list is redrawn after any state change so the row of the current track
				// reflects it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar with the current playback position.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
			} else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; a stopped service with a real title on
				// screen gets a blank title instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// Do nothing
						} else {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	// Receives the success and failure broadcasts of the SetRingtoneService.
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		}
	}

	// Handles the load, expand, save and error broadcasts of the playlist
	// manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			boolean playingSame = false;
			boolean stopped = false;

			String action = intent.getAction();
			if ("com.EvleVex.Audio398829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service was on the old playlist, or had none, is worked out before
				// the field is replaced, since it is compared against the previous list.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					playingSame = true;
				}
				// The repeat and shuffle modes are read before the swap and put on the loaded
				// list, so the user's choice survives the reload.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio398829_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updatePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back to the file.
					savePlaylist();
					if (playingSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// The time label blinks again if the service is paused on this list.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.EvleVex.Audio398829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so expand a new one.
				expandPlaylist();
			} else if ("com.EvleVex.Audio398829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist has been saved.
			} else if ("com.EvleVex.Audio398829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion is finished whether or not a playlist came back, so the spinner stops.
				stopped = true;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					playingSame = true;
				}
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio398829_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updatePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Unlike a load, an expansion is not saved again here; the expand request
					// already asked the manager to save.
					if (playingSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
			} else if ("com.EvleVex.Audio398829.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					// Only an expansion error stops the spinner; other error statuses leave it
					// running.
					case ERROR_EXPANDING:
						stopped = true;
						break;
					}
				}
			}
			if (stopped) {
				stopRefreshSpinner();
			}
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service, read once here.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update the UI with the latest information from the service
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// An empty service gets this playlist without autoplay; a service already holding the
			// same list becomes the source, so the activity and service share one playlist object.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
				// Starting is allowed when the service is stopped, or paused on a different
				// playlist; e.g. paused on this playlist, canStart is false and the pause is kept.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playingSame);
				if (autoPlayIndex >= 0) {
					if (canStart) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					refreshOnStart = false;
				} else if (refreshOnStart) {
					if (canStart) {
						playTrack(0);
					}
					refreshOnStart = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheConnected = true;
			// The shared cache file is selected and the per-activity file merged into it before
			// the first sync reads any entries.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio398829_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio398829.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			cacheSession = null;
		}
	};

	private void updatePlayPauseButtons(boolean playing) {
		// Shows pause while playing this playlist and play otherwise; playing some other playlist
		// counts as not playing here.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Refreshes the seek bar, times, track title and play/pause buttons to
	 * reflect the current status of the AudioService, or resets them when the
	 * service isn't playing this activity's playlist.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up fresh each time because onStop nulls it; without one nothing
		// is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		} else if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		} else {
			seekBar.setEnabled(true);
		}

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());

			// The title is taken from the service only when none is known yet or the no-track
			// placeholder is showing, so an error or blank title set by a broadcast is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			String timeString = null;
			int seek = audioService.getCurrentPosition();
			// -1 from the service means no position, shown as 0:00; the same goes for the duration
			// below.
			if (seek != -1) {
				seekBar.setProgress(seek);
				timeString = formatTime(seek);
			} else {
				seekBar.setProgress(0);
				timeString = "0:00";
			}
			setCurrentTimeText(timeString);

			seek = audioService.getDuration();
			if (seek != -1) {
				timeString = formatTime(seek);
			} else {
				timeString = "0:00";
			}
			setTotalTimeText(timeString);

			// Starts the one-second updater, which stops by itself once the service stops playing.
			if (audioService.isPlaying()) {
				final int delay = 1000;
				seekBar.postDelayed(progressUpdater, delay);
			}
		} else {
			seekBar.setProgress(0);
		}

		// The listener is replaced on every refresh; user drags only seek when the service is
		// playing this playlist, though the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					// Only seek when the service is playing this playlist
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(formatTime(progress));
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * This checks to see if the Playlist in the Activity is the same as the
	 * Playlist actually in the service.
	 * 
	 * @return True if the Playlist being displayed by the Activity is the same
	 *         Playlist being played from by the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Also false before the service binds or before a playlist exists.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private void stopBlinking() {
		// Does nothing until the time label has been looked up, as the label is what the blinker
		// hides.
		if (blinker == null || currentTimeView == null) {
			; // Do nothing
		} else {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position from the adapter is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the track position as its item id; the group ids 6, 1, 2, 3 and 4 match
		// the cases in onContextItemSelected, and the ringtone entry is left out on devices
		// without a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && !isNoTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist index is set first, but the item is taken from the adapter, so with no
			// adapter nothing plays.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
				startService(intent);

				// Cleared so the title view is looked up again on the next update.
				trackTitleView = null;
				// If the service is not bound yet, the play intent is also used to bind it, and
				// the connection callback refreshes the UI; otherwise the UI is refreshed at once.
				if (!serviceBound) {
					bindingStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}
	
	private void setRingtone(int position, int ringtoneType) {
		// Setting any sound needs mounted external storage, a playlist, a valid position and a
		// track that is not a live stream; a ringtone also needs a phone radio.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		} else if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (isNoTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {					
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The SetRingtoneService sets the ringtone, notification
					// sound or alarm sound and broadcasts the result.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// True when the device reports no phone radio, so a ringtone can't be used.
	private boolean isNoTelephony() {
		boolean telephonyEnabled = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			telephonyEnabled = false;
		}		
		return !telephonyEnabled;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private void applyThemeColors(int defaultAccentColor) {
		// -1 takes the primary colour of the toolbar theme when the theme resolves, otherwise
		// keeps the existing accent; any other value is used as the accent directly.
		if (defaultAccentColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				accentTint =  activeColor;
			}
		} else {
			accentTint = defaultAccentColor;
		}
		// The dim tint starts equal to the accent and becomes the theme's secondary colour when
		// the toolbar theme resolves.
		dimTint = accentTint;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			dimTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentTint);
		}
		
		// Play, pause, prev, next, the title and both time labels get the accent; the shuffle and
		// repeat indicators get the dim tint until their update methods set their own state.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(accentTint);
		}
		
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(accentTint);
		}
		
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentTint);
		}		
	}
}
