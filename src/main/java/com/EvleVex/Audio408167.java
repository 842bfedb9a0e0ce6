/*
 * Runs one playlist screen end to end. onCreate builds the controls. It then either builds the
 * playlist from resource arrays or asks the playlist manager service to load it, with
 * PlaylistManagerReceiver taking the result and falling back to expanding. onStart binds
 * AudioService and AudioCacheService and listens for player broadcasts; onStop undoes both.
 * Controls drive the service only while it holds this playlist (isSameAs); otherwise they move the
 * local selection. Shuffle and repeat live in shared preferences and are copied into every
 * playlist the screen builds or receives.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen of one playlist with playback controls. The playlist comes from the screen's resource
 * arrays, or, when they name a remote playlist, is loaded and expanded through
 * Audio408167_PlaylistManager. It plays through AudioService; its rows offer track info (with the
 * helpers Audio408167$16 to $19), ringtone, notification and alarm sound, share, and download,
 * cancel, delete and download-and-play through AudioCacheService.
 */
public class Audio408167 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/** The playlist's id, also its assets folder. */
	private static final String PLAYLIST_ID = "Audio408167/playlist";
	/**
	 * File under which the manager saves and loads the expanded playlist; both the load and the
	 * expand requests name it.
	 */
	private static final String PLAYLIST_FILE = "Audio408167_playlist.json";
	/**
	 * Manager broadcasts are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private static final String MANAGER_BROADCAST = Audio408167_PlaylistManager.getActionPrefix() + "broadcast.";
	/**
	 * Prefix of every extra name sent to the manager service.
	 */
	private static final String EXTRA_PREFIX = "com.EvleVex.PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as MAX_AGE_MILLISECS with the load request.
	 */
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
	/**
	 * Request code for the write-settings screen. It is kept apart from 1 to 3, which serve as the
	 * storage-permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids for showDialog. The same numbers appear as literals in the track-info helpers, so
	 * they must stay in step.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * One instance serves every instance of this screen; it holds no state.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private Playlist playlist;
	/**
	 * Set once in onCreate. It decides whether the playlist comes from the manager and whether the
	 * menu keeps Refresh.
	 */
	private boolean playlistExpandable;
	/** A fresh launch plays the first track once the playlist and the service are there. */
	private boolean playOnStart;
	/**
	 * Set from the binder on connection, and cleared in onStop and on disconnection.
	 */
	private AudioService audioService;
	/**
	 * Whether bindService succeeded, so onStop unbinds only what was bound.
	 */
	private boolean audioBound;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private final BroadcastReceiver audioServiceReceiver = new AudioServiceReceiver();
	private final BroadcastReceiver playlistReceiver = new PlaylistManagerReceiver();
	private final Handler handler = new Handler();

	private RecyclerView recyclerView;
	private MenuItem refreshItem;
	/** The refresh spinner was asked for before the menu was there. */
	private boolean startProgressOnReady;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private Toast toast;
	/** Tints of the controls, and of an indicator that is off; applyThemeColors sets them. */
	private int accentTint = 0xDFFFFFFF;
	private int dimTint = 0xDFFFFFFF;

	/** Menu group (1 ringtone, 2 notification, 3 alarm) and track waiting for a permission. */
	private int pendingRequestCode = -1;
	/**
	 * -1 in both means nothing is waiting; clearPendingRequest restores that.
	 */
	private int pendingTrackIndex = -1;

	// Track info: the running lookup, its item, and the fields the track-info dialog shows.
	TrackInfoTask<?, ?> infoTask;
	/**
	 * The item dialog 3 will look up when it is prepared. Cleared when the lookup ends or is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/** The live stream whose status page last gave no stats; it isn't asked again. */
	String lastBadUrl;
	/**
	 * True while a result should show. onPrepareDialog fills dialog 2 only then, and dismissing
	 * the dialog resets it.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset restored when dialog 2 is prepared; every new result sets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of dialog 2, kept from onCreateDialog so onPrepareDialog can refill it.
	 */
	private View trackInfoView;

	/** While paused, the current time blinks. */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			// Each tick flips visibility. refreshPlaybackUi stops the blinker and forces VISIBLE,
			// so the time never stays hidden.
			currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	});

	/** Shows the playback position, every second while playing. */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			// A negative position, meaning none yet, shows as 0.
			int position = Math.max(audioService.getCurrentPosition(), 0);
			seekBar.setProgress(position);
			currentTimeView.setText(TimeFormat.format(position));
			if (audioService.isPlaying()) {
				// Reposts itself only while playing, so pausing or stopping ends the loop.
				// refreshPlaybackUi removes any pending copy before running it, so only one loop
				// runs.
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This receiver lives from onCreate to onDestroy, unlike the player receiver, which lives
		// from onStart to onStop. A playlist that finishes loading while the screen is stopped is
		// therefore still taken.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
		filter.addAction(MANAGER_BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		setToolbarTitle(R.string.Audio408167_activity_title);

		// The controls layout is inflated into the stub before any control is looked up; until
		// then findViewById finds none of them.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		controls.inflate();
		// Every control and both indicators report to onClick.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(id).setOnClickListener(this);
		}
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		trackTitleView = (TextView) findViewById(R.id.track_title);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// fromUser skips the updater's own setProgress calls. Seeking applies only while
				// the service plays this playlist.
				if (fromUser && isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
					currentTimeView.setText(TimeFormat.format(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Opened from the playback notification, the screen leaves playback as it is.
		playOnStart = savedInstanceState == null && !getIntent().getBooleanExtra("fromNotification", false);

		// If the track types and files call for expansion, the manager service builds the
		// playlist; otherwise it is built synchronously below.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio408167_track_types, R.array.Audio408167_track_files);
		if (playlistExpandable) {
			// The saved playlist unless it is older than a day; else PLAYLIST_NOT_LOADED leads on
			// to expandPlaylist.
			Intent intent = Audio408167_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
			intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY_MILLIS);
			startService(intent);
		} else {
			// Built straight from the four parallel resource arrays, with the stored modes.
			playlist = newPlaylistBuilder().fromResources(this, R.array.Audio408167_track_files, R.array.Audio408167_track_titles, R.array.Audio408167_track_descriptions, R.array.Audio408167_track_types).build();
			// Sets the adapter now. On the manager path, the adapter waits for the manager's
			// broadcast.
			refreshPlaylistView();
		}

		// The volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyThemeColors();
	}

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it isn't running. The result is kept so onStop
		// unbinds only on success.
		audioBound = bindService(new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(audioServiceReceiver, filter);

		// Shows the stopped state until the service connects; onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with the registration in onStart.
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Nulled here because unbinding does not call onServiceDisconnected, and nothing may use a
		// service this screen no longer holds.
		audioService = null;
		cacheService = null;
		// The updater reads audioService, so its pending repost goes along with it.
		seekBar.removeCallbacks(progressUpdater);
		blinker.stop();
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled and forgotten together with the screen.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		// Drops any posted track-info runnables, which would otherwise show dialogs after the
		// screen is gone.
		handler.removeCallbacksAndMessages(null);
		broadcastManager.unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private final ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// A service with nothing loaded takes this playlist at once. One holding this same
			// playlist is adopted instead, so the list marks the track it plays. One holding
			// another playlist is left alone.
			if (playlist != null) {
				Playlist playing = audioService.getPlaylist();
				if (playing == null || playing.size() == 0) {
					audioService.setPlaylist(playlist);
				} else if (playlist.isSameAs(playing)) {
					// The screen shows the service's copy, with the track it plays.
					playlist = playing;
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
				}
			}
			refreshPlaybackUi();
			// Playback on start needs both the service and the playlist. Whichever arrives last
			// triggers it, here or in refreshPlaylistView.
			playFirstTrackOnStart();
		}

		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
			refreshPlaybackUi();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// The shared cache file, with what this screen's own one held merged into it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio408167_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** Follows the player's state, title and errors while it plays this playlist. */
	private class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another screen's playlist are ignored, so this screen's controls
			// stay as they are.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				refreshPlaybackUi();
				// The rows' current-track mark
				recyclerView.getAdapter().notifyDataSetChanged();
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				// A missing or empty text falls back to the no-track string.
				trackTitleView.setText(text != null && text.length() > 0 ? text : getString(R.string.no_track));
			} else if (AudioService.BROADCAST_ERROR.equals(action)) {
				trackTitleView.setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}
	}

	/** Takes the playlist the manager loaded or expanded; a playlist not loaded is expanded. */
	private class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
				// No usable saved playlist: expand from the resource arrays. The spinner starts
				// only now.
				expandPlaylist();
				return;
			}
			// Expanding ends with PLAYLIST_EXPANDED or an ERROR.
			stopRefreshSpinner();
			// The result is read from the manager's static current playlist, not from the intent.
			Playlist loaded = Audio408167_PlaylistManager.getCurrentPlaylist();
			// After an ERROR, or with no playlist, the screen keeps what it already has.
			if (!(MANAGER_BROADCAST + "ERROR").equals(action) && loaded != null) {
				// The stored modes win over those the playlist came with.
				loaded.repeatMode = getRepeatMode();
				loaded.shuffleMode = getShuffleMode();
				playlist = loaded;
				// handPlaylistToService may move the new copy's current index to the playing
				// track, so it runs before the list and controls are refreshed.
				handPlaylistToService();
				refreshPlaylistView();
				refreshPlaybackUi();
			}
		}
	}

	/** Asks the manager to expand the playlist from the resource arrays, then save it. */
	private void expandPlaylist() {
		// An empty playlist with this screen's id and modes becomes the manager's current one
		// before the expand request is sent.
		Audio408167_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		Intent intent = new Intent(Audio408167_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio408167_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio408167_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio408167_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio408167_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio408167_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		// The expanded result is written to PLAYLIST_FILE, where the next load request finds it.
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Stopped again by PlaylistManagerReceiver on PLAYLIST_EXPANDED or ERROR, and in onStop.
		startRefreshSpinner();
	}

	/** A builder of this screen's playlist, with the stored modes. */
	private Playlist.PlaylistExpander newPlaylistBuilder() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_ID;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		return builder;
	}

	/**
	 * A service playing this playlist (or none) takes the new copy, in which the track it plays
	 * stays current.
	 */
	private void handPlaylistToService() {
		// Without a service there is nothing to hand over.
		if (audioService == null) {
			return;
		}
		Playlist playing = audioService.getPlaylist();
		// A service holding another playlist keeps it.
		if (playing != null && !playing.isSameAs(playlist)) {
			return;
		}
		AudioItem current = audioService.getCurrentItem();
		// If indexOf finds no match (-1), the URI is tried. An item missing from the new copy
		// leaves its current index unchanged.
		if (playing != null && current != null) {
			int index = playlist.indexOf(current);
			if (index == -1) {
				index = playlist.indexOfUri(current.uri);
			}
			if (playlist.isValidIndex(index)) {
				playlist.setCurrentIndex(index);
			}
		}
		audioService.setPlaylist(playlist);
	}

	private void refreshPlaylistView() {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			// The first call creates the adapter, with this screen as click and context-menu
			// listener; later calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio408167));
		} else {
			adapter.setPlaylist(playlist);
		}
		playFirstTrackOnStart();
	}

	/** Unless the service plays or pauses this playlist, or plays another one. */
	private void playFirstTrackOnStart() {
		if (playOnStart && playlist != null && audioService != null) {
			// Cleared on the first try with both present, so this starts at most once per fresh
			// launch.
			playOnStart = false;
			// For example, when paused on this playlist, isPaused() holds but so does
			// isPlayingCurrentPlaylist(), so nothing starts and the pause stays.
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
				playTrack(0);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// False whenever either playlist is missing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/** Hands this playlist to the service and plays its track at index from the start. */
	private void playTrack(int index) {
		// Invalid indexes, or a missing service or playlist, are ignored.
		if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		// Starts the track at 0 rather than at any position the service kept.
		audioService.startPosition = 0;
		// A download-and-play still waiting doesn't start after this.
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		startService(intent);
		refreshPlaybackUi();
	}

	/** Title, times, seek bar and buttons as the service has them; reset when it plays another playlist. */
	private void refreshPlaybackUi() {
		// Clears the updater and blinker and shows the time, so each refresh starts from one known
		// state and never runs two loops.
		seekBar.removeCallbacks(progressUpdater);
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
		boolean current = isPlayingCurrentPlaylist();
		// While another playlist plays, this screen shows Stopped.
		AudioService.PlaybackState state = current ? audioService.getState() : AudioService.PlaybackState.Stopped;
		seekBar.setEnabled(current);
		// getDuration becomes the seek bar's maximum, so progress and seeks share
		// getCurrentPosition's units.
		if (current && audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// A negative duration, meaning not known yet, shows as 0.
			totalTimeView.setText(TimeFormat.format(Math.max(audioService.getDuration(), 0)));
			trackTitleView.setText(audioService.getNowPlayingText());
			progressUpdater.run();
			if (state == AudioService.PlaybackState.Paused) {
				blinker.start();
			}
		} else {
			seekBar.setProgress(0);
			currentTimeView.setText(TimeFormat.format(0));
			// While preparing there is no duration yet, but the service already has a title; the
			// total time keeps its last text.
			if (state == AudioService.PlaybackState.Preparing) {
				trackTitleView.setText(audioService.getNowPlayingText());
			} else {
				trackTitleView.setText(R.string.no_track);
				totalTimeView.setText(TimeFormat.format(0));
			}
		}
		// Preparing counts as playing, so Pause shows while a track or stream gets ready.
		boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.play:
			// Resumes the paused track, or plays the current one (the first without one).
			if (audioService != null && playlist != null) {
				// Handing this playlist over first makes Play switch the service to it, even when
				// it held another.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
				intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
				startService(intent);
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				sendToService(audioService.getPauseAction());
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				sendToService(audioService.getStopAction());
			}
			break;
		case R.id.next:
		case R.id.prev:
			if (isPlayingCurrentPlaylist()) {
				sendToService(view.getId() == R.id.next ? audioService.getNextAction() : audioService.getPrevAction());
			} else if (playlist != null) {
				// Nothing of this playlist plays: only the selection moves.
				if (view.getId() == R.id.next) {
					// With nothing playing here, the local playlist moves its own current index.
					playlist.next(Playlist.AdvanceReason.MANUAL);
				} else {
					playlist.previous();
				}
				// Repaints the rows so the moved current mark shows.
				recyclerView.getAdapter().notifyDataSetChanged();
			} else {
				// Reached only before any playlist has arrived from the manager.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// The stored mode, not the playlist's field, decides which way the toggle goes.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, R.string.audio_shuffle_is_on);
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
			}
			break;
		case R.id.indicator_repeat:
			// Off, one track, all tracks, off ...
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
				break;
			// The default also catches ALL_TRACKS, which wraps round to OFF.
			default:
				setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
				break;
			}
			break;
		}
	}

	private void sendToService(String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	@Override
	public final void onItemClick(int position) {
		playTrack(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		// Share always sits on the toolbar, whatever the menu file says.
		menu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// This screen offers no jump to the current track.
		menu.removeItem(R.id.goto_current_track);
		// Refresh (expand again) is there for an expandable playlist only.
		if (playlistExpandable) {
			refreshItem = menu.findItem(R.id.refresh);
			// An expansion started before the menu existed gets its spinner now.
			if (startProgressOnReady) {
				startRefreshSpinner();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}
		// Goes through the base's three-argument hook, which returns the framework's result.
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the stored modes are checked.
		SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
		shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
		SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
		switch (getRepeatMode()) {
		case ONE_TRACK:
			repeat.findItem(R.id.repeat_mode_single).setChecked(true);
			break;
		case ALL_TRACKS:
			repeat.findItem(R.id.repeat_mode_all).setChecked(true);
			break;
		default:
			repeat.findItem(R.id.repeat_mode_off).setChecked(true);
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			expandPlaylist();
			return true;
		case R.id.share:
			share(getShareText());
			return true;
		case R.id.stop:
			if (audioService != null) {
				sendToService(audioService.getStopAction());
			}
			return true;
		case R.id.shuffle_mode_off:
			// 0 means no toast for menu choices, unlike the indicator taps.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 0);
			return true;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 0);
			return true;
		case R.id.repeat_mode_off:
			setRepeatMode(Playlist.RepeatMode.OFF, 0);
			return true;
		case R.id.repeat_mode_single:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
			return true;
		case R.id.repeat_mode_all:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Until the menu is there, the spinner waits in startProgressOnReady. */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also drops a spinner that was only waiting for the menu.
		startProgressOnReady = false;
	}

	// Shuffle and repeat modes: kept in the preferences that every screen shares.

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Stored as the enum's name(); with nothing stored the result is SEQUENTIAL.
		return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/** Sets the mode of this playlist and of the service's, stores it and toasts toastRes (0: none). */
	private void setShuffleMode(Playlist.ShuffleMode mode, int toastRes) {
		// Written before updateShuffleIndicator below, which reads the mode back from the
		// preferences.
		getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Turning shuffle on reshuffles this copy; turning it off only changes the mode.
				playlist.shuffle();
			}
		}
		Playlist playing = audioService != null ? audioService.getPlaylist() : null;
		if (playing != null) {
			playing.shuffleMode = mode;
			// Not shuffled twice when it is this very playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playing.hasSameOrder(playlist))) {
				playing.shuffle();
			}
		}
		updateShuffleIndicator();
		showToast(toastRes);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, int toastRes) {
		getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
		if (audioService != null) {
			// The service is told through setRepeatMode, and the screen's copy through its field.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator();
		showToast(toastRes);
	}

	private void updateShuffleIndicator() {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		// Accent tint when on, dim tint when off.
		indicator.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? accentTint : dimTint, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator() {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		Playlist.RepeatMode mode = getRepeatMode();
		// ONE_TRACK swaps the icon. OFF and ALL_TRACKS share one icon and differ only by tint.
		indicator.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		indicator.setColorFilter(mode == Playlist.RepeatMode.OFF ? dimTint : accentTint, PorterDuff.Mode.SRC_IN);
	}

	/** One toast, its text replaced on quick toggles. */
	private void showToast(int textRes) {
		if (textRes != 0) {
			if (toast == null) {
				toast = Toast.makeText(this, textRes, Toast.LENGTH_SHORT);
			} else {
				// Reusing the toast replaces its text at once instead of queueing a new toast
				// behind the old one.
				toast.setText(textRes);
			}
			toast.show();
		}
	}

	/** The controls take the toolbar theme's colours; an indicator that is off, its secondary one. */
	private void applyThemeColors() {
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// 0 means the theme names no toolbar theme, so the default tints stay.
		if (theme != 0) {
			Context themed = ThemeUtils.getThemedContext(this, theme);
			accentTint = ThemeUtils.getPrimaryColor(themed);
			dimTint = ThemeUtils.getSecondaryColor(themed, accentTint);
		}
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next }) {
			((ImageView) findViewById(id)).setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			((TextView) findViewById(id)).setTextColor(accentTint);
		}
		// The indicators are repainted only after the tints are set.
		updateShuffleIndicator();
		updateRepeatIndicator();
	}

	// Row context menu: the item id is the track's position, the group id the action.

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		// A playlist replaced meanwhile, with fewer tracks, fails the index check above and shows
		// no menu.
		menu.setHeaderTitle(playlist.getItem(position).title);
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		// A ringtone needs a phone.
		if (!isNoTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info, 11 download
	 * then play, 12 download, 13 cancel the download, 19 delete the downloaded file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		// An index that no longer fits the playlist leaves item null, and the choice falls through
		// to the framework.
		AudioItem item = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		case 1:
		case 2:
		case 3:
			// The write-settings permission first, then the storage one.
			if (canWriteSettings()) {
				// The group (1 to 3) travels on as the storage permission's request code.
				checkStoragePermission(menuItem.getGroupId(), position);
			} else {
				requestWriteSettingsPermission(menuItem.getGroupId(), position);
			}
			break;
		case 4:
			share(buildNowPlayingText(item));
			break;
		case 6:
			// onPrepareDialog starts the lookup of pendingItem.
			pendingItem = item;
			// showDialog prepares dialog 3 before it returns, so pendingItem must already be set.
			showDialog(DIALOG_GETTING_TRACK_INFO);
			break;
		case 11:
			if (cacheService != null && item.isCacheable()) {
				// When the download is done, AudioService plays the track; holding another
				// playlist, it first loads this one through the manager.
				Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
				play.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
				play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
				play.putExtra(AudioService.EXTRA_TITLE, item.title);
				// Each PendingIntent gets a fresh request code from IdGenerator. Otherwise a later
				// one with an equal intent would match an earlier one and carry its extras.
				Intent load = Audio408167_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
				play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
				cacheService.enqueueDownload(item.uri, false, true, PendingIntent.getService(this, IdGenerator.next(), play, PendingIntent.FLAG_IMMUTABLE));
			}
			break;
		case 12:
			if (cacheService != null && item.isCacheable()) {
				// Downloads only; nothing plays when it ends.
				cacheService.download(item.uri);
			}
			break;
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(item.uri);
			}
			break;
		case 19:
			if (cacheService != null) {
				cacheService.deleteCached(item.uri);
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	// Share

	/** What the player plays, else the playlist's current track, else the app. */
	private String getShareText() {
		// A service with a title wins, even when it plays another screen's playlist.
		if (audioService != null && audioService.hasTrack() && audioService.getNowPlayingText().length() > 0) {
			String text = getString(R.string.listening_to, audioService.getNowPlayingText());
			AudioItem current = audioService.getCurrentItem();
			// A remote track gets its URI appended.
			return current != null && current.isRemote() ? text + " " + current.uri : text;
		} else if (playlist != null && playlist.getCurrentItem() != null) {
			return buildNowPlayingText(playlist.getCurrentItem());
		}
		// Nothing to describe, so the share text names the app.
		return getString(R.string.listening_to, getString(R.string.app_name));
	}

	/**
	 * "Listening to" the item's title, with its artist, album and year in parentheses and its
	 * link when it has one, e.g. "Rain (Waves) http://..."; the link alone without a title.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = item.title != null ? item.title : "";
		String details = "";
		// Null and empty details are skipped. For example, artist "A", no album and year "1999"
		// give "A, 1999".
		for (String detail : new String[] { item.artist, item.album, item.year }) {
			if (detail != null && detail.length() > 0) {
				details += (details.length() > 0 ? ", " : "") + detail;
			}
		}
		// Details are kept only after a title.
		if (text.length() > 0 && details.length() > 0) {
			text += " (" + details + ")";
		}
		// For example, a local item with no title and no details yields just its URI; details
		// without a title are dropped.
		if (item.isRemote() || text.length() == 0) {
			text += (text.length() > 0 ? " " : "") + item.uri;
		}
		return getString(R.string.listening_to, text);
	}

	private void share(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}

	// Track info: dialog 3 shows progress while the lookup runs, dialog 2 the result.

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Created once. Its view is kept so onPrepareDialog can refill it at each showing.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the dialog ends the result, so a later prepare does not refill it
					// from old fields.
					showingTrackInfo = false;
				}
			}).create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog, so the next request builds and
			// prepares a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
					}
					pendingItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			// An empty or null title shows the no-title string.
			title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// After layout: before it the view has nothing to scroll.
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Every preparation of dialog 3 starts one lookup, for pendingItem.
			startTrackInfoLookup(pendingItem);
		}
	}

	/** A field with its heading and line, all hidden when the value is empty. */
	private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
		// Heading, line and text hide together, so an empty field leaves no gap.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setVisibility(visibility);
		text.setText(value);
	}

	/**
	 * A live stream's server stats (skipped for the stream that last gave none), an asset's or a
	 * remote file's tags. The helpers close dialog 3 and show the result.
	 */
	private void startTrackInfoLookup(AudioItem item) {
		if (item == null) {
			// With no item there is nothing to look up; the posted Audio408167$19 gets only the
			// screen.
			handler.post(new Audio408167$19(this));
		} else if (item.source.isLiveStream()) {
			// A stream whose status page gave nothing last time, or one without a URI, goes
			// straight to an empty result instead of being asked again.
			if (item.uri != null && !item.uri.equals(lastBadUrl)) {
				RemoteInfoTask task = new RemoteInfoTask(new Audio408167$16(this, item));
				infoTask = task;
				task.execute(item.uri);
			} else {
				showTrackInfo(item, TrackInfo2.empty());
			}
		} else if (item.isAsset()) {
			AssetFileDescriptor fd;
			try {
				// Asset paths are relative to the playlist's folder, as "<folder>/<uri>".
				fd = getAssets().openFd(playlist.folder + "/" + item.uri);
			} catch (IOException e) {
				// The dialog still shows the item's own title and description.
				pendingItem = null;
				handler.post(new Audio408167$18(this, item));
				return;
			}
			AssetInfoTask task = new AssetInfoTask(new Audio408167$17(this, item));
			infoTask = task;
			// From here the task owns fd and closes it when done.
			task.execute(fd);
		} else {
			// Any other item is read as a remote file from its URI.
			StreamInfoTask task = new StreamInfoTask(new Audio408167$17(this, item));
			infoTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * Swaps dialog 3 for dialog 2 with a live stream's stats (TrackInfo2.empty(): none) under the
	 * item's title and description. Posted, as it may be called while dialog 3 is being shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Cleared before posting, so a cancel arriving meanwhile finds no task.
		infoTask = null;
		pendingItem = null;
		handler.post(new Runnable() {
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Compared by reference: only the shared empty instance means no stats.
				if (info != TrackInfo2.empty()) {
					String newline = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						// The song title goes two line separators below the item's title.
						trackInfoTitle += newline + newline + info.getSongTitle();
					}
					// A status of 0 reads as offline, any other value as online.
					trackInfoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	// Ringtone, notification and alarm sound

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for this permission, and Settings.System.canWrite
		// exists only from then.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/** Asks to open the write-settings screen; its answer comes to onActivityResult. */
	private void requestWriteSettingsPermission(int group, int position) {
		pendingRequestCode = group;
		pendingTrackIndex = position;
		showConfirmDialog(R.string.write_settings_permission_request, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Opens the write-settings page for this app's package.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
				} else {
					clearPendingRequest();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// A pendingRequestCode of -1 means the request was dropped meanwhile, so nothing
			// continues.
			if (canWriteSettings() && pendingRequestCode != -1) {
				checkStoragePermission(pendingRequestCode, pendingTrackIndex);
			} else {
				clearPendingRequest();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** The group is also the permission request code, so the answer tells the sound type. */
	private void checkStoragePermission(int group, int position) {
		// Stored again here, because this is also reached straight from the context menu.
		pendingRequestCode = group;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Already granted: set the sound at once and clear the request.
			setRingtone(position, ringtoneType(group));
			clearPendingRequest();
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(R.string.file_save_permission_request, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Uses the stored code, because this listener runs later.
						ActivityCompat.requestPermissions(Audio408167.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
					} else {
						clearPendingRequest();
					}
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only codes 1 to 3 belong to this screen; others go to the framework.
		if (requestCode < 1 || requestCode > 3) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// The sound type comes from requestCode, and the track from the stored index.
			setRingtone(pendingTrackIndex, ringtoneType(requestCode));
		}
		clearPendingRequest();
	}

	private void clearPendingRequest() {
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/** A yes/no question; cancelling it drops the pending request. */
	private void showConfirmDialog(int messageRes, DialogInterface.OnClickListener listener) {
		// Yes and No share one listener, which tells them apart by which.
		new AlertDialog.Builder(this).setMessage(messageRes).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				clearPendingRequest();
			}
		}).create().show();
	}

	private static int ringtoneType(int group) {
		// 1 gives a ringtone, 2 a notification sound, anything else an alarm.
		return group == 1 ? RingtoneManager.TYPE_RINGTONE : group == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
	}

	private String getSoundTypeName(int type) {
		return getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
	}

	/** SetRingtoneService sets the track as the sound of that type. */
	private void setRingtone(int position, int type) {
		AudioItem item = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		// Checked in order: storage, item, live stream, then telephony for a ringtone. The first
		// failure shows a toast, and nothing is set.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (item.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (type == RingtoneManager.TYPE_RINGTONE && isNoTelephony()) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
			intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
			startService(intent);
		}
	}

	/** The device has no phone radio. */
	private boolean isNoTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		return tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
	}

	// AndromoActivity

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Up shows when a class in activity_000_classes resolves.
		return parentChecker.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** No header image: the controls keep the theme's colours. */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same string as the toolbar title.
		return getString(R.string.Audio408167_activity_title);
	}
}
