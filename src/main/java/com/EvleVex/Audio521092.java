/*
 * Drives a music-player screen: a RecyclerView of playlist tracks above play, pause, previous,
 * next, shuffle and repeat controls, a seek bar and a title line. Playback runs in AudioService,
 * which onStart binds and onStop unbinds; the activity sends it intents and follows it through
 * local broadcasts in AudioServiceReceiver. The playlist comes from resource arrays or from
 * Audio521092_PlaylistManager, whose load and expand broadcasts replace the playlist field and
 * hand it to the service. A bound AudioCacheService keeps download state that CacheSyncTask checks
 * against files on disk, and context-menu actions set sounds, share tracks or fetch track info.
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

public class Audio521092 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sStaticFlag = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it about this activity with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set in onCreate from Playlist.isExpandable. When true, the playlist goes through the manager
	 * service: it is loaded from "Audio521092_playlist.json", saved in onStop and reloaded or
	 * re-expanded in onRestart. It is kept across recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	private boolean resumedFlag;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the refresh progress should show but no refresh menu item exists yet;
	 * onCreateOptionsMenu then expands the item. Saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshShown;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view cannot be found.
	 * updateSeekBarState and the broadcast handlers compare it with the no_track string to decide
	 * whether the title may be replaced.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarSwatchColor;
	private int appNameId;

	/**
	 * Secondary theme colour, used for inactive shuffle and repeat indicators. Set together with
	 * shuffleIconColor in applyThemeColors.
	 */
	private int repeatIconColor;
	/**
	 * Primary theme colour, used for play, pause, previous, next, the time and title text, and for
	 * indicators whose mode is active.
	 */
	private int shuffleIconColor;
	/**
	 * When true and no autoPlayTrackIndex is set, the first track starts once both the playlist
	 * and the service are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Track to start automatically, read from the "AutoPlayTrack" intent extra, with -1 for none.
	 * Whichever comes second, the service connection or refreshTrackList, uses it and then resets
	 * it to -1.
	 */
	private int autoPlayTrackIndex;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	/**
	 * True while the track-info dialog (id 2) is open. It is saved and restored so the dialog's
	 * text and scroll position return after recreation.
	 */
	boolean trackInfoShowing;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
	 * applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) shows. It is saved as
	 * "GettingTrackInfo", and a non-null value at creation makes onCreate load the playlist with
	 * max age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private Playlist playlist;
	private ServiceConnection audioServiceConnection;
	/**
	 * Stops onStart from calling bindService again while a bind is already in flight. onStop
	 * clears it together with serviceBound.
	 */
	private boolean serviceBindRequested;
	private AudioService audioService;
	private boolean serviceBound;
	private ServiceConnection cacheServiceConnection;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Blinks the current-time label while this playlist is paused; the runnable below flips its
	 * visibility on each tick.
	 */
	private BlinkTimer titleBlinker;
	private boolean titleBlinkState;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * These four flags decide which context-menu entries are added and whether the matching
	 * actions run.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	/**
	 * Despite the name, this flag decides whether the share item stays in the options menu.
	 */
	private boolean refreshEnabled;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission step; -1 when
	 * nothing is pending.
	 */
	private int pendingPermissionRequest;
	/**
	 * Holds the playlist index of the track waiting to be set as a sound, paired with
	 * pendingPermissionRequest.
	 */
	private int pendingPermissionType;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity. Dialog work from info-task callbacks goes through it.
	 */
	private final Handler mainHandler;
	private PlayerType playerType;
	private int lastRotation;
	private CacheSession cacheSession;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Restored and saved under the bundle key "LastBad7Html". isNewBadHtml compares live-stream
	 * URLs with it before a remote info fetch starts.
	 */
	volatile String lastBadUrl;
	/**
	 * One Toast is reused, so a new status message replaces the text of the current one instead of
	 * queuing another toast.
	 */
	private Toast statusToast;
	/**
	 * Refreshes the seek bar and time label once a second. It re-posts itself only while the
	 * service is playing.
	 */
	private Runnable progressUpdater;

	/**
	 * -1 marks "not set" for appNameId, the pending permission pair, lastRotation and
	 * autoPlayTrackIndex.
	 */
	public Audio521092()
	{
		appNameId = -1;
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
		// Replaced in onStart with the value from PodcastPreferences.
		playerType = PlayerType.STREAM;
		statusToast = null;
		// 0xDFFFFFFF until the theme colours are applied
		shuffleIconColor = -536870913;
		repeatIconColor = -536870913;
		serviceBound = false;
		serviceBindRequested = false;
		ringtoneAllowed = true;
		notificationAllowed = true;
		alarmAllowed = true;
		shareAllowed = true;
		refreshEnabled = true;
		titleBlinkState = false;
		mainHandler = new Handler();
		lastRotation = -1;
		autoPlayTrackIndex = -1;
		// On connect, the service instance is taken from the binder's serviceRef, and its playlist
		// is reconciled with the one this screen shows.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				// The seek bar can only show the track once a service is available, so it is
				// refreshed first.
				updateSeekBarState();
				// A paused track of this playlist resumes the blinking time label after
				// reconnecting.
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && Audio521092.this.titleBlinker != null) {
					Audio521092.this.titleBlinker.start();
				}
				if (playlist != null && audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, receives ours without starting
					// playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
					// Auto-play may start a track only when the service is stopped, or paused on a
					// different playlist. Playback already running, or paused on this playlist, is
					// left alone.
					final boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
					// The requested index is used at most once: it is reset to -1 even when
					// canStart is false. Example: "AutoPlayTrack" 3 with a stopped service runs
					// playTrackAt(3).
					if (autoPlayTrackIndex >= 0) {
						if (canStart) {
							playTrackAt(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						if (canStart) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
				// The indicators are redrawn because the service may have supplied the modes the
				// settings fall back to.
				updateShuffleIndicator(getShuffleModeSetting());
				updateRepeatIndicator(getRepeatModeSetting());
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag changes; audioService still points at the last instance.
				serviceBound = false;
			}
		};
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheServiceBound = true;
				// Both file calls run before the sync task starts, so the task reads the cache
				// state left by them.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio521092_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.outerActivity = Audio521092.this;
				cacheSyncTask.execute();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				cacheServiceBound = false;
				// A lost cache connection also drops cacheSession; audioCacheService keeps its
				// reference.
				cacheSession = null;
			}
		};
		// titleBlinkState starts false, so the first tick hides the label and the next shows it.
		// Nothing happens before the time view has been found.
		titleBlinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Audio521092.this.currentTimeView != null) {
					if (Audio521092.this.titleBlinkState) {
						Audio521092.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						Audio521092.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio521092.this.titleBlinkState = !Audio521092.this.titleBlinkState;
				}
			}
		});
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}
				if (Audio521092.this.seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// When no position is known (-1), the bar receives -1, which SeekBar clamps to
					// 0, and the label shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the loop to that view. The loop ends by
						// itself once the service stops playing, and updateSeekBarState starts it
						// again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio521092.sParentChecker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio521092_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Sends the manager an EXPAND request built from the track resource arrays. A new playlist
	 * with the current modes is stored in the manager first, and the refresh progress is shown;
	 * the reply comes as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.EvleVex.Audio521092.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio521092_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio521092/playlist_38";
		playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleModeSetting();
		playlistExpander.repeatMode = this.getRepeatModeSetting();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio521092_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521092_track_files);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521092_track_titles);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521092_track_descriptions);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521092_track_types);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521092_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
		// that loadPlaylist reads.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}
	
	/**
	 * The mode is taken from preferences first, then from the playlist, then from the service,
	 * then SEQUENTIAL. loadShuffleMode returns null only when no preferences object exists, and a
	 * missing key already yields SEQUENTIAL, so the fallbacks matter only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Same order as getShuffleModeSetting: preferences, playlist, service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * A named file is used, so these keys do not depend on the activity class name the way
	 * getPreferences does.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored text goes through Enum.valueOf, which throws IllegalArgumentException for a name
	 * that is not a ShuffleMode constant. setShuffleMode writes name(), so its own values
	 * round-trip.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	
	/**
	 * The SEQUENTIAL and default cases set the plain shuffle icon in the secondary colour. SHUFFLE
	 * only switches to the primary colour and keeps whatever drawable the button already has.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.repeatIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.repeatIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.shuffleIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * OFF uses the repeat icon in the secondary colour, ALL_TRACKS the same icon in the primary
	 * colour, and ONE_TRACK the repeat-one icon in the primary colour.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.repeatIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.repeatIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.shuffleIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.shuffleIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * The mode goes to both the local playlist and the service's playlist, which may be separate
	 * objects. The icon is updated, the mode is persisted with a synchronous commit, and a toast
	 * appears only for a non-empty message; menu choices pass null and stay silent.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's copy is shuffled only when its order differs from ours. When both
			// fields point at one object it was shuffled above and is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showStatusToast(message);
		}
	}
	
	/**
	 * The service learns the mode through setRepeatMode, while the local playlist field is set
	 * directly. After that the indicator, the stored preference and the optional toast follow, as
	 * in setShuffleMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showStatusToast(message);
		}
	}
	
	/**
	 * Reads the per-activity "listIndex" written by saveListPosition and defaults to the top row.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	/**
	 * Stores the first fully visible row so restoreListPosition can scroll back to it, together
	 * with the playlist's player state and current index. Nothing is written before the layout
	 * manager exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as row
			// 0.
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// True only when a service is connected and its playlist is the same as the one this
		// screen shows.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Sets the playlist's current index, then starts that track in the service. The track must
	 * resolve through the adapter and a service must exist; without either, only the index moves.
	 */
	private void playTrackAt(final int currentTrack) {
		if (playlist != null) {
			playlist.setCurrentIndex(currentTrack);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem selected = playlistAdapter != null ? playlistAdapter.getItem(currentTrack) : null;
		if (selected != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EvleVex.extra.TRACK_INDEX", currentTrack);
			this.startService(intent);
			// Dropping the title view makes updateSeekBarState treat the title as stale and show
			// the service's now-playing text.
			trackTitleView = null;
			// Without a live binding the play intent is also used to bind; the connection callback
			// then refreshes the seek bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				this.updateSeekBarState();
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio521092_activity_title);
		// The playback controls are inflated from a stub; when inflation yields nothing, the stub
		// is hidden.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only when still null, since other methods may have cached them
		// already.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}
		final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener(this);
		}
		final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener(this);
		}
		// The layout has to contain R.id.recycler; everything else in onCreate tolerates missing
		// views, this does not.
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppConfig.getAppNameId(this);
		}
		boolean gettingTrackInfo = false;
		// Recreation restores the track-info dialog state, the title text and the refresh-menu
		// flags saved by onSaveInstanceState.
		if (bundle != null) {
			this.trackInfoShowing = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadUrl = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			gettingTrackInfo = this.pendingTrackItem != null;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}
			this.refreshShown = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means no track was asked to auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// A load already running in the manager is not started twice. Otherwise expandable
		// playlists are loaded from the saved file, and plain ones are built at once from the
		// resource arrays and shown.
		if (!Audio521092_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521092_track_types, R.array.Audio521092_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// DEFAULT_MAX_AGE_MILLISECS is 24 hours; 0 is passed instead when track info was open or
				// being fetched.
				long maxAge = Audio521092_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
				if (this.trackInfoShowing || gettingTrackInfo) {
					maxAge = 0L;
				}
				this.loadPlaylist(maxAge);
			}
			else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio521092/playlist_38";
				final Playlist.PlaylistExpander builder = playlistExpander.fromResources(this, R.array.Audio521092_track_files, R.array.Audio521092_track_titles, R.array.Audio521092_track_descriptions, R.array.Audio521092_track_types);
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleModeSetting();
				builder.repeatMode = this.getRepeatModeSetting();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				this.refreshTrackList();
			}
		}
		else {
			// While the manager is already working, for example after recreation, the flags are
			// worked out again only on a fresh start, because a restored bundle already carries
			// them.
			if (bundle == null) {
				this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521092_track_types, R.array.Audio521092_track_files));
			}
			if (Audio521092_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take its colours from the toolbar theme.
		this.applyThemeColors(-1);
	}
	
	/**
	 * Shows the playlist field in the list, creating the adapter the first time with this activity
	 * as its click and context-menu listeners. It then performs any auto-play that was waiting for
	 * the playlist, mirroring the check in the service connection.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521092));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		this.restoreListPosition();
		// The list came after the cache service connected: sync it with the cache now.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.outerActivity = this;
			cacheSyncTask.execute();
		}
		if (playlist != null && audioService != null) {
			// An explicit index wins over autoPlayPending, and it is cleared whether or not it
			// could start.
			if (autoPlayTrackIndex >= 0) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// Without a pending auto-play nothing more is needed; autoPlayPending is already
				// false here.
				if (!autoPlayPending) {
					return;
				}
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * The playlist is stored in the manager and a SAVE intent is sent for the JSON file; the
	 * resulting PLAYLIST_SAVED broadcast is ignored by PlaylistManagerReceiver.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.EvleVex.Audio521092.PlaylistManager.action.SAVE", null, this, Audio521092_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521092_playlist.json");
		Audio521092_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}
	
	/**
	 * Asks the manager to load the JSON file, passing maxAge as MAX_AGE_MILLISECS. A
	 * PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver fall back to expandPlaylist, so
	 * load, then expand, then save is the full path for a new list.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.EvleVex.Audio521092.PlaylistManager.action.LOAD", null, this, Audio521092_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521092_playlist.json");
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}
	
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			// The blink may have stopped on an invisible tick, so the label is made visible again.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Pause shows only when playing is true and the service plays this playlist; otherwise play
	 * shows. When both buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finds the seek bar again on each call and syncs it, the time labels, the title and the
	 * buttons with the service. Controls are enabled only while the service plays this playlist;
	 * otherwise everything is reset to "0:00" and no_track.
	 */
	private void updateSeekBarState() {
		if ((seekBar = (SeekBar)this.findViewById(R.id.seekbar)) != null) {
			if (audioService != null && this.isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced when the view was dropped (playTrackAt, onStop), when
					// no text was set, or when it still shows no_track. A title already showing is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitleText(audioService.getNowPlayingText());
					}
					final int position = audioService.getCurrentPosition();
					String currentText = null;
					if (position != -1) {
						seekBar.setProgress(position);
						currentText = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					this.setCurrentTimeText(currentText);
					final int duration = audioService.getDuration();
					String totalText = null;
					if (duration != -1) {
						totalText = TimeFormat.format(duration);
					}
					else {
						totalText = "0:00";
					}
					this.setTotalTimeText(totalText);
					// Starts the once-a-second refresh; progressUpdater keeps it going only while
					// playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only drags by the user are acted on, so setProgress calls from this
						// class do not seek. A seek is sent only while this playlist is the one
						// playing.
						if (fromUser && audioService != null) {
							if (Audio521092.this.isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Without a service playing this playlist the controls are reset, and the list is
				// redrawn so no row still appears active.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitleText(this.getString(R.string.no_track));
				this.stopTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text survives and is saved in
	 * onSaveInstanceState.
	 */
	private void setTrackTitleText(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Stores the request and track index so the asynchronous permission callbacks can finish the
	 * job. With storage permission already granted, the request code picks the sound type (1
	 * ringtone, 2 notification, 3 alarm), setAsSound runs at once and the pair is cleared.
	 */
	private void checkPermissionAndSetSound(final int pendingPermissionRequest, final int type) {
		this.pendingPermissionRequest = pendingPermissionRequest;
		pendingPermissionType = type;
		// Without PackageManager.PERMISSION_GRANTED the permission is requested, behind
		// an explanation dialog when the platform asks for a rationale.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// -1 is DialogInterface.BUTTON_POSITIVE; the no button and any other
						// button drop the pending request.
						switch (which) {
							case -1: {
								// The request code is the pending code, so
								// onRequestPermissionsResult can map the answer back to a sound
								// type.
								ActivityCompat.requestPermissions(Audio521092.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio521092.this.pendingPermissionRequest);
								break;
							}
							default: {
								Audio521092.this.pendingPermissionRequest = -1;
								Audio521092.this.pendingPermissionType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio521092.this.pendingPermissionRequest = -1;
						Audio521092.this.pendingPermissionType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
			}
		}
		else {
			switch (pendingPermissionRequest) {
				case 1: {
					this.setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}
	
	/**
	 * Collapses the refresh action view, if present, and clears the deferred flag.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshShown = false;
	}
	
	/**
	 * With a menu item available the action view expands at once; otherwise refreshShown is set
	 * and onCreateOptionsMenu expands it when the menu is built.
	 */
	private void showRefreshAction() {
		boolean refreshShown = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshShown = false;
		}
		this.refreshShown = refreshShown;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are checked. A manager status of EXPANDED triggers a fresh
		// expand, SAVED triggers a load with the default max age, and any other status changes
		// nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus readStatus = Audio521092_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (readStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(Audio521092_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumedFlag = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The share item is kept and pinned to the action bar only while refreshEnabled is set. The
	 * refresh item is kept only when refreshNeeded is set, and its reference is stored for
	 * showRefreshAction and hideRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is kept only while refreshEnabled is set.
		if (refreshEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshShown) {
				this.showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	/**
	 * handled decides whether super also sees the item. The shuffle items leave it false so super
	 * runs after them, and the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
			default: {
				handled = false;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding, because the adapter is given a new
				// playlist when the expansion arrives.
				this.saveListPosition();
				this.expandPlaylist();
				Audio521092.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Builds the share text from the service's now-playing text (when it is not no_track)
			// plus the item's uri for remote items, joined by a space. Without a service track,
			// the local current item's label is used; when still empty, the app name fills the
			// listening_to string.
			case R.id.share: {
				String s = "";
				if (audioService != null && audioService.hasTrack()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						s = this.getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (s.length() > 0) {
							s += " ";
						}
						s += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					s = this.buildTrackLabel(playlist.getCurrentItem());
				}
				String shareText = s;
				if (s.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Marks the radio entries for the current modes. Any shuffle mode other than SEQUENTIAL checks
	 * "on", and an unlisted repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleModeSetting = this.getShuffleModeSetting();
				MenuItem menuItem;
				if (shuffleModeSetting == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		final MenuItem item2 = menu.findItem(R.id.repeat_mode);
		if (item2 != null) {
			final SubMenu subMenu2 = item2.getSubMenu();
			if (subMenu2 != null) {
				final Playlist.RepeatMode repeatModeSetting = this.getRepeatModeSetting();
				int itemId = 0;
				switch (repeatModeSetting) {
					default: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
				}
				final MenuItem item3 = subMenu2.findItem(itemId);
				if (item3 != null) {
					item3.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands the service this playlist and starts from its current index, or from 0
			// without a playlist. Nothing happens before the service has connected.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio521092.getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist it moves the track itself. Otherwise only
				// the local current index moves and the list is redrawn, without starting
				// playback.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode shuffleModeSetting = this.getShuffleModeSetting();
				if (shuffleModeSetting == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
				// toast naming the new mode.
				final Playlist.RepeatMode repeatModeSetting = this.getRepeatModeSetting();
				switch (repeatModeSetting) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}
	
	@Override
	public final void onItemClick(final int currentTrack) {
		if (currentTrack >= 0) {
			this.playTrackAt(currentTrack);
			Audio521092.getEventName();
			this.getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Entries use the row position as item id and the action as group id (1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 info), so onContextItemSelected can tell both apart.
	 * Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a device with telephony.
			if (ringtoneAllowed && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The group id selects the action and the item id holds the track's playlist index. Groups 1
	 * to 6 are handled in the outer switch, groups 11 to 19 in the inner one, and anything else
	 * goes to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				default: {
					switch (menuItem.getGroupId()) {
						default: {
							return super.onContextItemSelected(menuItem);
						}
						case 11: {
							if (playlist != null) {
								final AudioItem item = playlist.getItem(itemId);
								// Only cacheable items that are not live streams can be downloaded
								// and then auto-played.
								if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
									// Fresh request codes keep these PendingIntents apart from
									// ones made for earlier tracks. With FLAG_IMMUTABLE alone, a PendingIntent
									// matching an existing one reuses it, extras included.
									final int requestCode = IdGenerator.next();
									final Playlist currentPlaylist = playlist;
									final String title = item.title;
									final Intent intent = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
									intent.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
									intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
									if (currentPlaylist != null) {
										intent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
									}
									intent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio521092_PlaylistManager.getKeyPrefix());
									if (title != null && !title.isEmpty()) {
										intent.putExtra("com.EvleVex.extra.TITLE", title);
									}
									final Intent loadIntent = Audio521092_PlaylistManager.createLoadIntent(this, "Audio521092_playlist.json");
									intent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
									final PendingIntent service = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
									if (service != null) {
										// With the cache service bound, the download is queued
										// directly. Otherwise a DOWNLOAD intent starts the
										// service, carrying the same PendingIntent as the
										// auto-play action.
										if (audioCacheService != null) {
											audioCacheService.enqueueDownload(item.uri, false, true, service);
										}
										else {
											final Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
											downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", service);
											this.startService(downloadIntent);
										}
										Audio521092.getEventName();
										this.getActivityTitleForAnalytics();
									}
									else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
							return true;
						}
						case 12: {
							if (playlist != null) {
								final AudioItem item = playlist.getItem(itemId);
								// Same rules as group 11, but the download is plain, without
								// auto-play.
								if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
									if (audioCacheService == null) {
										final Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
									}
									else {
										audioCacheService.download(item.uri);
									}
								}
							}
							return true;
						}
						case 18: {
							if (audioService != null && playlist != null) {
								boolean changed = false;
								// For the track the service is on, playback restarts from 0 and
								// the stored progress is cleared. Any other track only has its
								// stored progress cleared, and only while the cache service is
								// bound.
								if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									audioService.seekTo(0);
									if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
									}
									changed = true;
								}
								else if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
									changed = true;
								}
								if (changed) {
									final RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							return true;
						}
						case 13: {
							if (playlist != null && audioCacheService != null) {
								final AudioItem item = playlist.getItem(itemId);
								if (item != null) {
									audioCacheService.cancelDownload(item.uri);
								}
							}
							return true;
						}
						case 14:
						case 15: {
							// Groups 14 and 15 both start the chosen track.
							this.playTrackAt(itemId);
							Audio521092.getEventName();
							this.getActivityTitleForAnalytics();
							return true;
						}
						case 16: {
							// Pause and stop act only when the chosen row is the service's current
							// track of this playlist.
							if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
							return true;
						}
						case 17: {
							if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
							return true;
						}
						case 19: {
							if (playlist != null) {
								final AudioItem item = playlist.getItem(itemId);
								if (item != null) {
									if (audioCacheService == null) {
										final Intent deleteIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
										this.startService(deleteIntent);
									}
									else {
										audioCacheService.deleteCached(item.uri);
									}
								}
							}
							return true;
						}
					}
				}
				case 4: {
					Intent shareIntent;
					// The event is consumed even when sharing is turned off.
					if (shareAllowed) {
						shareIntent = null;
						if (playlist != null) {
							final AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								String string = this.buildTrackLabel(item);
								if (string.length() == 0) {
									string = this.getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", string);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
						return true;
					}
					return true;
				}
				// Setting a sound needs write-settings access first, then storage permission.
				// Example on API 23+ without write-settings: a dialog opens the
				// MANAGE_WRITE_SETTINGS screen with request 50, and onActivityResult then
				// continues with checkPermissionAndSetSound.
				case 1: {
					if (ringtoneAllowed) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetSound(1, itemId);
						}
						else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					return true;
				}
				case 2: {
					if (notificationAllowed) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetSound(2, itemId);
						}
						else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					return true;
				}
				case 3: {
					if (alarmAllowed) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetSound(3, itemId);
						}
						else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					return true;
				}
				// Showing dialog 3 makes onPrepareDialog start the info fetch for
				// pendingTrackItem.
				case 6: {
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							pendingTrackItem = item;
							this.showDialog(3);
						}
					}
					return true;
				}
			}
		}
		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * index is the playlist index and type a RingtoneManager type. Mounted storage, a playlist, a
	 * valid non-live item and, for ringtones, telephony are required before SetRingtoneService is
	 * started with the item, the playlist folder and the type; each failed check shows its own
	 * toast.
	 */
	private void setAsSound(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Only the three RingtoneManager types used by this class have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		int resId;
		switch (type) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(resId);
	}
	
	/**
	 * Stores the pending pair, then asks for confirmation. Yes opens the system write-settings
	 * screen for request 50, while no or cancel drops the pair.
	 */
	private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionType) {
		this.pendingPermissionRequest = pendingPermissionRequest;
		this.pendingPermissionType = pendingPermissionType;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case -1: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.EvleVex"));
						Audio521092.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio521092.this.pendingPermissionRequest = -1;
						Audio521092.this.pendingPermissionType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio521092.this.pendingPermissionRequest = -1;
				Audio521092.this.pendingPermissionType = -1;
			}
		});
	}
	
	/**
	 * Below API 23 the write-settings permission is granted at install time, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		boolean hasPhone = true;
		// Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. Without a TelephonyManager the device
		// is assumed to have a phone.
		if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
			hasPhone = false;
		}
		return hasPhone;
	}
	
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves yes and no and tells them apart by the which value.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Access is checked again through canWriteSettings rather than read from resultCode; with
		// it, the pending sound request continues, and without it, it is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					this.checkPermissionAndSetSound(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Codes 1 to 3 set the pending track as ringtone, notification or alarm sound when the first
	 * result is granted. The pair is cleared afterwards in every case, including denial and codes
	 * passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}
	
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		// The scroll offset is read only while the info dialog is open; otherwise no offset is
		// written and onCreate restores 0.
		if (this.trackInfoShowing && trackInfoView != null) {
			final View viewById = trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshShown);
		bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving here covers every exit route, since onPause runs before the activity is stopped
		// or destroyed.
		this.saveListPosition();
		resumedFlag = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
		// type travel in the bind intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheServiceBound) {
			// The cache service is bound on each start while no binding exists; onStop unbinds it.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so a start after a stop registers it once again.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.EvleVex.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter2);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.EvleVex.Audio521092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.EvleVex.Audio521092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.EvleVex.Audio521092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.EvleVex.Audio521092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.EvleVex.Audio521092.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter3);
			}
		}
		// Brings the controls in line with a service that may have changed while the screen was
		// stopped.
		this.updateSeekBarState();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio521092_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (cacheSyncTask != null) {
			// cancel(true) makes the sync loop stop at its next isCancelled check, and
			// onPostExecute is skipped.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			this.unbindService(audioServiceConnection);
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
		// The cached views are dropped so the next start finds them again, and updateSeekBarState
		// then replaces the title.
		trackTitleView = null;
		seekBar = null;
		this.hideRefreshAction();
	}
	
	@Override
	public void onDestroy() {
		// An unfinished info task is cancelled before the activity is torn down, and the service
		// reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		// -1 means no swatch colour; the controls bar then keeps its background while the text
		// colour still goes to applyThemeColors.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		this.applyThemeColors(textColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Paints the playback controls. color -1 means taking the primary colour from the toolbar
	 * theme; when the theme cannot be resolved, the previous value stays, initially 0xDFFFFFFF.
	 * repeatIconColor is the theme's secondary colour derived from it, or the same colour without
	 * a theme.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				shuffleIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			shuffleIconColor = color;
		}
		repeatIconColor = shuffleIconColor;
		final int themeId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId2 != 0) {
			repeatIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId2), shuffleIconColor);
		}
		final ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(shuffleIconColor);
		}
		final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(shuffleIconColor);
		}
		final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
		if (textView3 != null) {
			textView3.setTextColor(shuffleIconColor);
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Dialog 3 is the indeterminate progress shown while track info loads; dialog 2 shows the
	 * info. Any other id goes to super.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch, forgets the item and
						// removes the dialog, so the next request builds it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case 2: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Closing the info dialog clears the flag, so a recreated activity does
						// not reopen it.
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						trackInfoShowing = false;
					}
				}).create();
				break;
			}
		}
		return dialog;
	}
	
	/**
	 * For dialog 2, fills the info view from the trackInfo fields; each optional section hides its
	 * heading, line and text when the value is empty. For dialog 3, starts the fetch for
	 * pendingTrackItem: live streams use RemoteInfoTask, assets AssetInfoTask, and anything else
	 * StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && this.trackInfoShowing && trackInfoView != null) {
			final TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String text;
				if (this.trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text = trackInfoTitle;
				}
				else {
					// An empty title shows the no-title string instead of a blank line.
					text = this.getString(R.string.track_has_no_title);
				}
				textView.setText(text);
			}
			final View viewById = trackInfoView.findViewById(R.id.artist_heading);
			final View viewById2 = trackInfoView.findViewById(R.id.artist_line);
			final TextView textView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (viewById != null) {
					viewById.setVisibility(View.VISIBLE);
				}
				if (viewById2 != null) {
					viewById2.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoArtist);
					textView2.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (viewById != null) {
					viewById.setVisibility(View.GONE);
				}
				if (viewById2 != null) {
					viewById2.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}
			final View viewById3 = trackInfoView.findViewById(R.id.album_heading);
			final View viewById4 = trackInfoView.findViewById(R.id.album_line);
			final TextView textView3 = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (viewById3 != null) {
					viewById3.setVisibility(View.VISIBLE);
				}
				if (viewById4 != null) {
					viewById4.setVisibility(View.VISIBLE);
				}
				if (textView3 != null) {
					textView3.setText(trackInfoAlbum);
					textView3.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (viewById3 != null) {
					viewById3.setVisibility(View.GONE);
				}
				if (viewById4 != null) {
					viewById4.setVisibility(View.GONE);
				}
				if (textView3 != null) {
					textView3.setVisibility(View.GONE);
				}
			}
			final View viewById5 = trackInfoView.findViewById(R.id.year_heading);
			final View viewById6 = trackInfoView.findViewById(R.id.year_line);
			final TextView textView4 = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && trackInfoYear.length() > 0) {
				if (viewById5 != null) {
					viewById5.setVisibility(View.VISIBLE);
				}
				if (viewById6 != null) {
					viewById6.setVisibility(View.VISIBLE);
				}
				if (textView4 != null) {
					textView4.setText(trackInfoYear);
					textView4.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (viewById5 != null) {
					viewById5.setVisibility(View.GONE);
				}
				if (viewById6 != null) {
					viewById6.setVisibility(View.GONE);
				}
				if (textView4 != null) {
					textView4.setVisibility(View.GONE);
				}
			}
			final View viewById7 = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View viewById8 = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView textView5 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (viewById7 != null) {
					viewById7.setVisibility(View.VISIBLE);
				}
				if (viewById8 != null) {
					viewById8.setVisibility(View.VISIBLE);
				}
				if (textView5 != null) {
					textView5.setText(trackInfoShoutcast);
					textView5.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (viewById7 != null) {
					viewById7.setVisibility(View.GONE);
				}
				if (viewById8 != null) {
					viewById8.setVisibility(View.GONE);
				}
				if (textView5 != null) {
					textView5.setVisibility(View.GONE);
				}
			}
			final View viewById9 = trackInfoView.findViewById(R.id.description_heading);
			final View viewById10 = trackInfoView.findViewById(R.id.description_line);
			final TextView textView6 = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (viewById9 != null) {
					viewById9.setVisibility(View.VISIBLE);
				}
				if (viewById10 != null) {
					viewById10.setVisibility(View.VISIBLE);
				}
				if (textView6 != null) {
					textView6.setText(trackInfoDescription);
					textView6.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text is laid out;
						// ScrollView clamps scrollTo to the child's size, so an earlier call could
						// be cut short.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio521092.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (viewById9 != null) {
					viewById9.setVisibility(View.GONE);
				}
				if (viewById10 != null) {
					viewById10.setVisibility(View.GONE);
				}
				if (textView6 != null) {
					textView6.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// A remote fetch starts only for a URL other than lastBadUrl; for that URL the
					// dialog opens at once with empty info.
					if (this.isNewBadHtml(item.uri)) {
						this.pendingTrackItem = item;
						final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio521092$16(this, item));
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { item.uri });
					}
					else {
						this.showTrackInfoDialog(item, TrackInfo2.empty());
					}
				}
				else {
					this.pendingTrackItem = item;
					// All local fetches report through one callback built from this activity and
					// the item.
					final TrackInfoListener callback = new Audio521092$17(this, item);
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							final String uri = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Asset paths are joined under playlist.folder when it is set, so
							// folder "music" and uri "rain.mp3" give "music/rain.mp3".
							final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio521092$18(this, item));
							}
						}
					}
					else {
						final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					}
				}
			}
			else if (this.mainHandler != null) {
				this.mainHandler.post(new Audio521092$19(this));
			}
		}
	}
	
	/**
	 * False for a null URL and for the URL stored as lastBadUrl.
	 */
	private boolean isNewBadHtml(final String url) {
		// Example: with lastBadUrl equal to a stream's uri, the call returns false for that uri
		// and true for any other non-null uri.
		return url != null && !url.equals(lastBadUrl);
	}
	
	/**
	 * May be called from a task's callback. The fetch state is cleared at once, and the dialog
	 * swap runs on the main handler's thread: the progress dialog is removed, the info fields are
	 * filled and dialog 2 is shown.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcastText;
					// TrackInfo2.empty() is compared by reference, so only that exact object, or
					// null, gives the plain title with no stream details.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							// The stream's song title goes under the item title after a blank
							// line, for example the title, two line separators, then the song
							// title.
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						String status;
						// Any non-zero status is shown as online.
						if (trackInfo.status != 0) {
							status = getString(R.string.metadata_status_online);
						}
						else {
							status = getString(R.string.metadata_status_offline);
						}
						// Five lines joined by the platform line separator: status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcastText = status + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are cleared so values from an earlier track do not
					// show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Builds "title (album, artist, year)" with only the parts that are present, then adds a space
	 * and the uri for remote items. Example: title "Rain", album "Calm", artist "Trio" and no year
	 * give "Rain (Calm, Trio)". Without a title the uri alone is used, and the result is wrapped
	 * in the listening_to string.
	 */
	private String buildTrackLabel(final AudioItem audioItem) {
		String s = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String label = audioItem.title;
			final String album = audioItem.album;
			final String artist = audioItem.artist;
			final String year = audioItem.year;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				label += " (";
				if (hasAlbum) {
					label += album;
					if (hasArtist) {
						label += ", " + artist;
					}
					if (hasYear) {
						label = label + ", " + year;
					}
				}
				else if (hasArtist) {
					label += artist;
					if (hasYear) {
						label = label + ", " + year;
					}
				}
				else if (hasYear) {
					label += year;
				}
				label += ")";
			}
			if (audioItem.isRemote()) {
				if (label.length() > 0) {
					label += " ";
				}
				label += audioItem.uri;
			}
			s = label;
		}
		else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			s = audioItem.uri;
		}
		return this.getString(R.string.listening_to, s);
	}
	
	private void showStatusToast(final String text) {
		if (statusToast == null) {
			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (statusToast != null) {
			statusToast.setText(text);
			statusToast.show();
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty name, and a file existing at the path the
	 * service gives for it.
	 */
	private boolean isCachedFilePresent(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	// Carries the service's current track and player state over to a newly loaded playlist
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// The service keeps its playlist whenever it is playing a different one. If its playlist
		// does not match the old field but is the same list as newPlaylist, the playing track's
		// index is found again in newPlaylist: by the service's index when that item still
		// matches, otherwise by item, then by uri.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the list shows the right row as
				// playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	// Brings the cache service's item states in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask
	{
		Audio521092 outerActivity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && this.outerActivity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.outerActivity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Runs off the main thread and walks the playlist, correcting each cache entry. A
		 * downloaded flag without its file, or with caching disabled, is cleared; a DOWNLOADED
		 * state gets its flag set when the file exists and is reset to NONE otherwise. The result
		 * tells onPostExecute whether to redraw the list.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.outerActivity.playlist;
			boolean changed = false;
			if (playlist != null && this.outerActivity.audioCacheService != null) {
				final boolean storageAvailable = CachePrefs.isCacheEnabled();
				final boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
				final AudioService audioService = this.outerActivity.audioService;
				if (audioService != null) {
					final boolean playingThisPlaylist = this.outerActivity.playlist.isSameAs(audioService.getPlaylist());
					final AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.outerActivity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every item, so a cancel from onStop ends it
					// early.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = this.outerActivity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = AudioItem.areSame(item, currentItem);
							if (this.outerActivity.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = this.outerActivity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && this.outerActivity.isCachedFilePresent(cacheItem.fileName))) {
										this.outerActivity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.outerActivity.isCachedFilePresent(cacheItem.fileName)) {
										this.outerActivity.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										this.outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// QUEUED items are downloaded when auto-download is enabled and
								// the item is cacheable and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										this.outerActivity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									this.outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry is set from the live service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingThisPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										this.outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										this.outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused()) {
									this.outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; rows whose flag already agrees
					// with the disk are skipped and do not count as changes.
					final int count = this.outerActivity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = this.outerActivity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (this.outerActivity.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = this.outerActivity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && this.outerActivity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									this.outerActivity.audioCacheService.setItemDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.outerActivity.isCachedFilePresent(cacheItem.fileName)) {
										this.outerActivity.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										this.outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.outerActivity.playlist != null) {
				final AudioCacheService audioCacheService = this.outerActivity.audioCacheService;
			}
			return changed;
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.EvleVex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Follows the service's broadcasts, but only while the service plays this playlist; otherwise
	 * every broadcast is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.EvleVex.extra.STATE");
				intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)Audio521092.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Audio521092.this.setCurrentTimeText("0:00");
						Audio521092.this.updatePlayPauseButtons(false);
						Audio521092.this.stopTitleBlink();
						// A stopped track clears the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(Audio521092.this.getString(R.string.no_track))) {
							Audio521092.this.setTrackTitleText("");
							break;
						}
						break;
					}
					default: {
						break;
					}
					// While a track prepares, the title shows the service's now-playing text and
					// the pause button is shown.
					case Preparing: {
						if (Audio521092.this.audioService != null) {
							Audio521092.this.setTrackTitleText(Audio521092.this.audioService.getNowPlayingText());
						}
						Audio521092.this.updatePlayPauseButtons(true);
						Audio521092.this.stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Audio521092.this.setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						Audio521092.this.updateSeekBarState();
						Audio521092.this.updatePlayPauseButtons(true);
						Audio521092.this.stopTitleBlink();
						break;
					}
					case Paused: {
						Audio521092.this.updatePlayPauseButtons(false);
						if (Audio521092.this.titleBlinker != null) {
							Audio521092.this.titleBlinker.start();
							break;
						}
						break;
					}
				}
				// The list is redrawn after every state change so rows can show the new playback
				// state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
				// Only a seek bar already found is updated here; it is not looked up again.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					Audio521092.this.setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. A real title is blanked while the service is stopped,
				// matching the Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio521092.this.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio521092.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Audio521092.this.setTrackTitleText(nowPlayingText);
			}
			else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {}
			else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio521092.this.setTrackTitleText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Handles the manager's replies. LOADED and EXPANDED replace the playlist field with the
	 * manager's current playlist, apply the stored modes, sync the service and redraw; NOT_LOADED
	 * falls back to expanding; SAVED is ignored; an ERROR with status ERROR_EXPANDING hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.EvleVex.Audio521092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it asks whether the service
				// had no playlist or was on the old one; only then does the service receive the
				// new list.
				final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
				final Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
				final Playlist currentPlaylist = Audio521092_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatModeSetting;
					playlist.shuffleMode = shuffleModeSetting;
					syncServicePlaylist(playlist);
					refreshTrackList();
					Audio521092.this.updateShuffleIndicator(getShuffleModeSetting());
					Audio521092.this.updateRepeatIndicator(getRepeatModeSetting());
					savePlaylist();
					// syncServicePlaylist may already have handed it the list; this covers a
					// service that had no playlist or the old one.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					Audio521092.this.updateSeekBarState();
					// The blinking time label resumes when the loaded list is the one paused in
					// the service.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && Audio521092.this.titleBlinker != null) {
						Audio521092.this.titleBlinker.start();
					}
				}
			}
			else if ("com.EvleVex.Audio521092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.EvleVex.Audio521092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatModeSetting2 = getRepeatModeSetting();
				final Playlist.ShuffleMode shuffleModeSetting2 = getShuffleModeSetting();
				final Playlist currentPlaylist2 = Audio521092_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist2 != null) {
					playlist = currentPlaylist2;
					playlist.repeatMode = repeatModeSetting2;
					playlist.shuffleMode = shuffleModeSetting2;
					syncServicePlaylist(playlist);
					refreshTrackList();
					Audio521092.this.updateShuffleIndicator(getShuffleModeSetting());
					Audio521092.this.updateRepeatIndicator(getRepeatModeSetting());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The progress hides even when the manager returned no playlist.
				hideRefreshAction();
			}
			else if (!"com.EvleVex.Audio521092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.EvleVex.Audio521092.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
					if (status != null) {
						// PlaylistStatus.valueOf throws for a status string that names no
						// constant.
						switch (PlaylistStatus.valueOf(status)) {
							case ERROR_EXPANDING: {
								hideRefreshAction();
								break;
							}
							default: {
								break;
							}
						}
					}
				}
			}
		}
	}
}
