/*
 * Drives a playlist screen: it loads or builds a playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService, while a bound AudioCacheService
 * tracks downloads. Loading and expansion run in Audio408177_PlaylistManager. It returns results
 * through getLoadedPlaylist() after local broadcasts, which PlaylistManagerReceiver handles.
 * AudioServiceReceiver mirrors playback state into the seek bar, labels and buttons. When the
 * activity and the service describe the same list, the activity adopts or hands over one shared
 * Playlist instance. onStart binds both services and registers the receivers, and onStop saves,
 * cancels CacheSyncTask, unbinds and unregisters, so the two must stay paired.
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

public class Audio408177 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * One checker shared by all instances of this activity; isParentReachable() asks it about the
	 * "material" key.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean isFirstLaunch = true;

	/**
	 * Looked up in onCreate and then used without null checks by playTrackAt, the prev/next clicks
	 * and the receivers, so those paths expect onCreate to have run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheSession cacheSession;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * refreshMenuItem exists only while refreshNeeded kept the refresh item in the options menu.
	 * When a spin is requested before the menu exists, refreshSpinning records it so
	 * onCreateOptionsMenu can start it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand; it
	 * decides whether onCreate starts a load, onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	private boolean retainingInstance;

	/**
	 * The list this screen shows. After onServiceConnected or syncServicePlaylist it can be the
	 * very object the AudioService holds, so changing its index or modes here also changes what
	 * the service plays from.
	 */
	private Playlist playlist;

	// Audio Service
	private AudioService audioService;
	/**
	 * bindRequested keeps onStart from binding twice while a bind is still pending; onStop clears
	 * both flags after unbinding, and playTrackAt sets bindRequested again when it binds on its
	 * own.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Compared with a live item's location before fetching remote info for it: an equal location
	 * skips the fetch. It is kept across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadUrl;

	/**
	 * Runs the reconciliation needed each time the AudioService binds: refresh the controls, share
	 * one playlist with the service, then carry out any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder. Later checks on audioService treat a null
			// reference as no service.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBarAndLabels();
			// A paused service that is playing this playlist makes the elapsed-time label blink,
			// the same cue AudioServiceReceiver gives on a Paused broadcast.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist current = audioService.getPlaylist();
				// An idle service with no list receives this playlist without starting playback,
				// so the controls can act on it right away.
				if (current == null || current.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(current))
				{
					// The service already holds an equivalent list, so this screen adopts its
					// instance. The current index and player state seen here are then the
					// service's, and the adapter is pointed at the same object.
					playlist = current;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(current);
				}
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when it would not cut into other playback: the service is
				// stopped, or it is paused on a different playlist. Example: paused on this same
				// list gives canStart false, and the request is dropped.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);
				// The notification's requested track takes precedence over the generic pending
				// auto-play. Both requests are cleared whether or not playback started, so a later
				// bind does not repeat them.
				if (autoPlayTrack >= 0)
				{
					if (canStart)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canStart)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			// The indicators use the effective modes, which prefer the saved preferences over the
			// playlist or service values.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// Audio Cache Service
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * On binding, the cache service selects its shared data file and calls mergeAndDelete with
	 * this screen's own file. A new CacheSyncTask then reconciles every playlist item with the
	 * cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio408177_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio408177.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * -1 means not yet looked up. onCreate fills it once from AppConfig, and the share actions use
	 * it for the fallback text.
	 */
	int appNameId = -1;

	// Permission request states
	private int pendingPermRequest = -1;
	/**
	 * These two carry a context-menu request across permission prompts. pendingPermRequest holds
	 * the request type (1 ringtone, 2 notification, 3 alarm) and pendingPermType holds the track
	 * index. -1 means nothing is pending, and the dialog outcomes and permission results reset
	 * both.
	 */
	private int pendingPermType = -1;

	/**
	 * Mirror of the title label text, kept so it can be compared with the no-track string and
	 * saved across recreation even when the label is missing.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * applyThemeColors replaces both values, and onCreate calls it. The shuffle and repeat
	 * indicators read them to tint active modes (textColor) and inactive modes (accentColor).
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;

	private int toolbarColor;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each flag gates both adding the matching context-menu item and acting on it in
	 * onContextItemSelected; showShareAction decides whether the toolbar share action is pinned or
	 * removed.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;

	/**
	 * The handler belongs to the thread that created the activity, so info-task results posted
	 * through it reach dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the elapsed-time label between visible and invisible; stopBlink halts the
	 * ticks and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * State of the track-info dialog (id 2). showTrackInfo fills these fields and onPrepareDialog
	 * renders them. They are saved in onSaveInstanceState and restored in onCreate, so the dialog
	 * survives recreation with its scroll offset.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info was requested through context group 6. It is non-null while the progress
	 * dialog (id 3) waits, and it is saved so a recreated activity knows a lookup was running.
	 */
	AudioItem pendingInfoItem;

	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	private View trackInfoView;
	private Toast toast = null;

	private int displayRotation = -1;

	private int autoPlayTrack = -1; // from notification click (if < 0, no auto-play)

	/**
	 * Builds the share text for an item. The title is followed by a bracketed list of the
	 * non-empty artist, album and year, and remote items also get their location; with no title,
	 * the location alone is used. Example: title T, artist A, no album and year Y give "T (A, Y)".
	 * A null item yields the listening_to string with an empty argument.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				nowPlaying = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += " (";
					if (hasArtist)
					{
						nowPlaying += artist;
						if (hasAlbum) nowPlaying += ", " + album;
						if (hasYear) nowPlaying += ", " + year;
					}
					else if (hasAlbum)
					{
						nowPlaying += album;
						if (hasYear) nowPlaying += ", " + year;
					}
					else if (hasYear) nowPlaying += year;
					nowPlaying += ")";
				}
				// The location is appended only in the titled branch; in the untitled branch it
				// already is the whole text.
				if (audioItem.isRemote())
				{
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				nowPlaying = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Second step of the set-as-sound flow, after write-settings access. It records the request,
	 * then either asks for storage write permission, with a rationale dialog when the system says
	 * one should be shown, or maps the request type to a RingtoneManager type and sets the sound
	 * at once when permission is already granted. The permission request code equals the request
	 * type, which onRequestPermissionsResult maps back.
	 */
	private void ensureStoragePermissionThenSet(int audioRequestType, int trackIndex)
	{
		pendingPermRequest = audioRequestType;
		pendingPermType = trackIndex;
		int soundType;
		//noinspection ResourceType
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String alertMessage = getString(R.string.file_save_permission_request);
				showPermissionDialog(alertMessage, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								// Uses the stored request type as the request code, matching the
								// direct request in the else branch.
								ActivityCompat.requestPermissions(Audio408177.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermRequest);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default:
							{
								pendingPermRequest = -1;
								pendingPermType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermRequest = -1;
						pendingPermType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					audioRequestType);
			}
		}
		else
		{
			// Example: request type 2 becomes TYPE_NOTIFICATION. A value outside 1 to 3 sets
			// nothing but still clears the pending request.
			switch (audioRequestType)
			{
				case 1: soundType = RingtoneManager.TYPE_RINGTONE; break;
				case 2: soundType = RingtoneManager.TYPE_NOTIFICATION; break;
				case 3: soundType = RingtoneManager.TYPE_ALARM; break;
				default: soundType = -1; break;
			}
			if (soundType != -1) setTrackAsSound(trackIndex, soundType);
			pendingPermRequest = -1;
			pendingPermType = -1;
		}
	}

	/**
	 * Shows pause only while the service is playing and holds this playlist, and play otherwise,
	 * so playback of another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Polls the service position into the seek bar and elapsed label, then reposts itself 1000 ms
	 * later for as long as the service reports playing. Once playback stops it simply is not
	 * rescheduled. A position of -1 goes to the seek bar unchanged, while the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);

						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Repeat every 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Tells whether the bound service's playlist is equivalent to this screen's, not whether
	 * playback is running. Many controls and all of AudioServiceReceiver act only when it is true.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Views are looked up lazily and cached; onStop and playTrackAt clear some of these caches so
	 * they are found again.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * statusText is updated even when no label is found, so comparisons and saved state follow the
	 * intended text.
	 */
	private void setTitleText(String titleText)
	{
		statusText = titleText;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(titleText);
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
	 * leaves the label visible.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's copy, updates the indicator, stores
	 * the mode under PLAYLIST_MODE and optionally shows a toast. The service's list is reshuffled
	 * only when it is not already in the same order as this list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				// getEffectiveShuffleMode reads this key first, so from now on the stored value
				// overrides the playlist and service modes.
				prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Sets the mode on the service and on this playlist, refreshes the indicator, stores the mode
	 * under REPEAT_MODE (read first by getEffectiveRepeatMode) and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("REPEAT_MODE", repeatMode.name());
				prefEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Asks Audio408177_PlaylistManager to rebuild the playlist from the resource arrays and save
	 * the result to the JSON file. Before the service starts, it hands over a freshly built
	 * playlist through setLoadedPlaylist; that playlist carries the id, load mode, current modes
	 * and owner class. The outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast, which stops
	 * the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.EvleVex.Audio408177.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio408177_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio408177/playlist_27";
		playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getEffectiveShuffleMode();
		playlistExpander.repeatMode = getEffectiveRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Playlist newPlaylist = playlistExpander.build();
		Audio408177_PlaylistManager.setLoadedPlaylist(newPlaylist);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio408177_track_files);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio408177_track_titles);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio408177_track_descriptions);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio408177_track_types);
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408177_playlist.json");
		expandIntent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Attaches a PlaylistAdapter on first use, or swaps the adapter's playlist, then restores the
	 * saved scroll position. It reruns the cache sync if the cache service is already bound. It
	 * then carries out any pending auto-play under the same rule as onServiceConnected. It returns
	 * quietly while the RecyclerView is unknown.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		else if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio408177));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		// The list came after the cache service connected: sync it with the cache now.
		if (cacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !playlistsMatch)))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !playlistsMatch)))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Yes and No both go to the same listener, which tells them apart by the button constant;
	 * dismissing the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String alertMessage, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(alertMessage)
			.setPositiveButton(android.R.string.yes, listener)
			.setNegativeButton(android.R.string.no, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout onCreate used.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles the transport and indicator buttons. Play, pause and stop go to the service as start
	 * intents. Prev and next go to the service only while it plays this list; otherwise they just
	 * move this list's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				// Nothing happens until the service has bound, since both the playlist hand-over
				// and the action names come from it.
				if (audioService != null)
				{
					// Hand the playlist to the service before starting it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// Start the service.
					Intent playIntent = new Intent(audioService.getPlayAction(),
						null, Audio408177.this, audioService.getClass());
					// Playback resumes from this list's current index, or from index 0 when there
					// is no list.
					playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, Audio408177.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio408177.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, Audio408177.this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
						null, Audio408177.this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return; // ignore

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves this list's current index. If the adapter has an item there and the service is known,
	 * it hands the playlist to the service and sends a play intent with the index. The cached
	 * title view is cleared so the next update looks it up again. When not yet bound, the same
	 * intent is used to bind, and onServiceConnected refreshes the controls; otherwise they are
	 * refreshed at once.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null)
		{
			// Hand the playlist to the service before starting it.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// Start the service.
			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
			startService(playIntent);

			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				// updateSeekBarAndLabels() will be called in onServiceConnected
			}
			else
			{
				updateSeekBarAndLabels();
			}
		}
	}

	/**
	 * Context items carry the track position as item id and the action as group id. Group 6 starts
	 * a track-info lookup, 1 to 3 set a ringtone, notification or alarm sound, and 4 shares.
	 * Groups 11 and 12 download (11 then auto-plays), 13 cancels a download, and 14 and 15 play.
	 * 16 and 17 pause or stop only when the position is the current track of the list the service
	 * plays. 18 rewinds or resets cached progress, and 19 deletes the cached file. Other groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		// An item id of -1 carries no position, so the superclass handles it.
		if (position == -1) return super.onContextItemSelected(menuItem);

		if (menuItem.getGroupId() == 6)
		{
			AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
			if (audioItem != null)
			{
				pendingInfoItem = audioItem;
				// Shows the progress dialog; onPrepareDialog for id 3 starts the lookup for
				// pendingInfoItem.
				showDialog(3);
			}
			return true;
		}

		switch (menuItem.getGroupId())
		{
			case 1:
			{
				if (ringtoneMenuEnabled)
				{
					// Write-settings access comes first. If it is missing, the request is parked
					// and resumed from onActivityResult with code 50.
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(1, position);
					}
					else
					{
						ensureStoragePermissionThenSet(1, position);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(2, position);
					}
					else
					{
						ensureStoragePermissionThenSet(2, position);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(3, position);
					}
					else
					{
						ensureStoragePermissionThenSet(3, position);
					}
				}
				break;
			}
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String nowPlaying = getNowPlayingText(audioItem);
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
					if (sendIntent != null) startActivity(sendIntent);
				}
				break;
			}
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Only cacheable, non-live items can be downloaded.
						if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
							// Two separate ids are drawn: one for this auto-play PendingIntent and
							// one for the nested playlist-load PendingIntent below.
							int requestCode = IdGenerator.next();
							Playlist playPlaylist = playlist;
							String title = audioItem.title;

							Intent intent = new Intent("com.EvleVex.audio.action.PLAY", null, this,
								AudioService.class);
							intent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
							intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
							if (playPlaylist != null)
							{
								intent.putExtra("com.EvleVex.extra.PLAYLIST_ID", playPlaylist.id);
							}
							intent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio408177_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) intent.putExtra("com.EvleVex.extra.TITLE", title);

							// The auto-play intent also carries a PendingIntent that loads this
							// playlist from its JSON file through the playlist manager.
							Intent loadIntent = Audio408177_PlaylistManager.createLoadIntent(this, "Audio408177_playlist.json");
							intent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

							// FLAG_IMMUTABLE alone: an existing PendingIntent with the same
							// request code and an equal intent would be reused with its old
							// extras. Separate ids from IdGenerator keep each autoplay request
							// apart.
							PendingIntent autoplayAction = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
							if (autoplayAction != null)
							{
								if (cacheService != null)
								{
									// A bound cache service takes the request directly; otherwise
									// the same data goes out as a DOWNLOAD intent that starts the
									// cache service.
									cacheService.enqueueDownload(audioItem.uri, false, true, autoplayAction);
								}
								else
								{
									Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", autoplayAction);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
							if (cacheService == null)
							{
								Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
							{
								cacheService.download(audioItem.uri);
							}
						}
					}
				}
				break;
			}
			case 13:
			{
				if (playlist != null)
				{
					if (cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					if (playlistsMatch && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, Audio408177.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					if (playlistsMatch && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio408177.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					boolean doStart = false;
					if (playlistsMatch && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// Jump to the beginning of the current song.
						audioService.seekTo(0);
						// Resets the stored progress for the track to 0 along with the seek.
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						doStart = true;
					}
					else if (cacheService != null)
					{
						// For a track that is not current, only the cached progress can be reset,
						// and only while the cache service is bound.
						cacheService.setItemProgress(playlist.getUri(position), 0);
						doStart = true;
					}
					if (doStart)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
							startService(downloadIntent);
						}
						else
						{
							cacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			}
			default: return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position)
	{
		// Builds the menu for one row; every item reuses the row position as item id so
		// onContextItemSelected can find the track. The info item appears only when the position
		// holds an item, and the ringtone item also requires isNonPhoneDevice().
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isNonPhoneDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getAnalyticsEventName()
	{
		// Lower-cases "Audio" and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio408177_activity_title);
	}

	private String getSoundTypeName(int ringtoneType)
	{
		// Maps a RingtoneManager type to its display name for error toasts; any other type throws
		// IllegalArgumentException.
		int soundNameId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE: soundNameId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: soundNameId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: soundNameId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(soundNameId);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the options menu, then either pins the share action with its icon or removes
		// it, and keeps the refresh item only when refreshNeeded is set. A spin requested before
		// the menu existed (refreshSpinning) starts here once the item is available. The last call
		// uses the base activity's three-argument overload.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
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
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the effective shuffle and repeat modes each time
		// the menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(checkedId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int checkedId;
				switch (repeatMode)
				{
					case OFF: default: checkedId = R.id.repeat_mode_off; break;
					case ONE_TRACK: checkedId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: checkedId = R.id.repeat_mode_all; break;
				}
				MenuItem menuItem = subMenu.findItem(checkedId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 keeps the current toolbar background; the text colour is applied either
		// way.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			// Update toolbar colors.
			LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbar != null) toolbar.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@SuppressWarnings("deprecation")
	private void applyThemeColors(int textColor)
	{
		// An argument of 0xFFFFFFFF, the int -1 that onCreate passes, means: use the toolbar
		// theme's primary colour. In that case textColor keeps its previous value if the theme
		// attribute does not resolve, and any other argument is used as is. The accent is the
		// theme's secondary colour, with textColor as the fallback. Transport buttons, title and
		// both times take textColor, while the shuffle and repeat indicators take the accent.
		if (textColor == 0xFFFFFFFF)
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else
		{
			this.textColor = textColor;
		}

		accentColor = this.textColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.textColor);
		}

		ImageView btn = (ImageView)findViewById(R.id.play);
		if (btn != null) btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.pause);
		if (btn != null) btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.textColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.textColor);

		btn = (ImageView)findViewById(R.id.prev);
		if (btn != null) btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.next);
		if (btn != null) btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(this.textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up views and listeners, restores track-info and refresh state from a saved bundle,
		// and reads the auto-play track from the launching intent. It then gets a playlist. When
		// the playlist manager is idle, it requests an expandable list from the manager, with the
		// result arriving by broadcast, or builds a plain list from the resource arrays at once.
		// When the manager is busy, it only restores the refresh flags and spinner.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio408177_activity_title);

		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout file;
		// if inflation yields nothing, the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) viewStub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		ImageButton btnIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btnIndicator != null) btnIndicator.setOnClickListener(this);
		btnIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btnIndicator != null) btnIndicator.setOnClickListener(this);

		// There is no null check here, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean hasInfo = false;

		boolean showingInfo = false;

		if (appNameId == -1) appNameId = AppConfig.getAppNameId(this);

		// Restores what onSaveInstanceState stored; the keys must stay identical in both methods.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress at save time counts as showing info, which sets the load age
			// limit below to 0.
			if (pendingInfoItem != null) showingInfo = true;
			hasInfo = showingInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Set when launched from a notification; -1 when absent, which means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load playlist here.
		if (!Audio408177_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio408177_track_types,
				R.array.Audio408177_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Load playlist if necessary or if it's been at least a day since the last time.
				long outOfDateThreshold = showingTrackInfo || hasInfo ? 0L : 24 * 60 * 60 * 1000L;
				startPlaylistLoad(outOfDateThreshold);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown immediately, with no broadcast involved.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio408177/playlist_27";
				playlistExpander = playlistExpander.fromResources(
					this,
					R.array.Audio408177_track_files,
					R.array.Audio408177_track_titles,
					R.array.Audio408177_track_descriptions,
					R.array.Audio408177_track_types);

				playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getEffectiveShuffleMode();
				playlistExpander.repeatMode = getEffectiveRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();

				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// When the activity is recreated, the flags restored from the bundle are kept; only a
			// fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio408177_track_types,
					R.array.Audio408177_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio408177_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 equals 0xFFFFFFFF, so this takes the theme-derived branch of applyThemeColors.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Two managed dialogs. Id 2 shows the track-info layout and clears showingTrackInfo on OK
		// or cancel. Id 3 is an indeterminate progress dialog, and cancelling it stops infoTask
		// and removes the dialog so that it is rebuilt next time. onPrepareDialog fills in the
		// content of both.
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	private void startPlaylistLoad(long outOfDateThreshold)
	{
		// Asks the playlist manager to load the JSON file, passing the maximum age in ms a saved
		// copy may have. Results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
		// triggers expandPlaylist.
		Intent loadIntent = new Intent("com.EvleVex.Audio408177.PlaylistManager.action.LOAD", null, this,
			Audio408177_PlaylistManager.class);
		loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408177_playlist.json");
		loadIntent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
			outOfDateThreshold);
		startService(loadIntent);
	}

	private void restoreListPosition()
	{
		// Scrolls to the first fully visible row that saveListState stored under listIndex,
		// defaulting to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState()
	{
		// Called from onPause and before a refresh. It stores the first completely visible row,
		// saving -1 (no row fully visible) as 0, plus the playlist's player state and current
		// index.
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private boolean isDifferentFromLastHtml(String html)
	{
		// Example: with lastBadUrl null, any non-null location gives true, and a null location
		// always gives false.
		return html != null && !html.equals(lastBadUrl);
	}

	@Override
	protected void onRestart()
	{
		// For expandable playlists, returning to the screen refreshes the ad and resumes the
		// manager's last state. An EXPANDED status reruns the expansion, and a SAVED status
		// reloads the file with the one-day limit of 86,400,000 ms.
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio408177_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause()
	{
		// Persists the list scroll position and current track on every pause.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the track-info dialog state, including the dialog's scroll offset while it is
		// showing, plus the refresh and title state; onCreate reads the same keys back.
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		// Reads the player type, binds the audio service (at most one pending bind) and the cache
		// service, and registers the three local receivers when they are not already registered.
		// It then refreshes the controls, which show the no-track state until the service
		// connects.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent bindIntent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop unregisters them and sets them back to
		// null, so each start registers one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
			filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
			filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
			filter.addAction("com.EvleVex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EvleVex.Audio408177.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBarAndLabels();
	}

	@Override
	public void onStop()
	{
		// Undoes onStart. It saves an expandable playlist unless the manager is already saving or
		// expanding, cancels the cache sync and unbinds both services. It then unregisters the
		// receivers and drops the cached seek bar and title views so the next start looks them up
		// again.
		super.onStop();

		if (playlistExpandable && !Audio408177_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	private void savePlaylist()
	{
		// The playlist object reaches the manager through setLoadedPlaylist rather than the
		// intent; only the file name travels as an extra.
		Intent saveIntent = new Intent("com.EvleVex.Audio408177.PlaylistManager.action.SAVE", null, this, Audio408177_PlaylistManager.class);
		saveIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio408177_playlist.json");
		Audio408177_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills managed dialogs each time they are shown. For id 2, each info section (artist,
		// album, year, the metadata block and description) is shown only when its text is
		// non-empty, and the saved scroll offset is applied after layout. For id 3, it starts the
		// lookup that fits the pending item's source.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
											 trackInfoTitle :
											 getString(R.string.track_has_no_title));
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Heading, divider line and text are shown or hidden together.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the new text has been laid
								// out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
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
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				if (pendingInfoItem != null)
				{
					// Live items fetch remote info only when the location differs from
					// lastBadUrl. A null location counts as unchanged and shows the dialog
					// without info.
					if (pendingInfoItem.source.isLiveStream())
					{
						if (isDifferentFromLastHtml(pendingInfoItem.uri))
						{
							final AudioItem audioItem2 = pendingInfoItem;
							pendingInfoItem = audioItem2;
							RemoteInfoTask remoteInfoTaskLocal = new RemoteInfoTask(new TrackInfoResultListener(this, audioItem2));
							infoTask = remoteInfoTaskLocal;
							remoteInfoTaskLocal.execute(audioItem2.uri);
						}
						else
						{
							// Show dialog without refreshing
							showTrackInfo(pendingInfoItem, TrackInfo2.empty());
						}
					}
					else
					{
						final AudioItem audioItem1 = pendingInfoItem;
						pendingInfoItem = audioItem1;
						final TrackInfoListener listener = new TrackInfoReadyListener(this, audioItem1);
						// Asset tracks are read through a descriptor from the app's assets,
						// prefixed by the playlist folder when that is non-empty. Example: folder
						// "a" and location "b.mp3" open "a/b.mp3".
						if (audioItem1.isAsset())
						{
							AssetInfoTask infoTaskLocal = new AssetInfoTask(listener);
							infoTask = infoTaskLocal;

							try
							{
								String fileName = audioItem1.uri;
								String folder = playlist != null ? playlist.folder : null;
								String fileUri = folder != null && !"".equals(folder) ? folder + "/" +
									fileName : fileName;
								AssetFileDescriptor afd = getAssets().openFd(fileUri);
								infoTaskLocal.execute(afd);
							}
							catch (IOException e)
							{
								// Opening the asset failed, so the lookup state is cleared and
								// TrackInfoFallbackTask is posted for the item instead.
								e.printStackTrace();

								// Nothing we can do.
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null)
								{
									handler.post(new TrackInfoFallbackTask(this, audioItem1));
								}
							}
						}
						else
						{
							// Other non-live items are read from their location by StreamInfoTask.
							StreamInfoTask infoTaskLocal = new StreamInfoTask(listener);
							infoTask = infoTaskLocal;
							infoTaskLocal.execute(audioItem1.uri);
						}
					}
				}
				else
				{
					// With no pending item, an error toast is posted instead of starting a lookup.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorToast(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this
	 * playlist; broadcasts about another list are dropped. STATE_CHANGED maps the state to
	 * buttons, blinking and seek bar and then redraws the rows. POSITION_CHANGED moves the seek
	 * bar and elapsed label, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.EvleVex.extra.STATE");
				intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be an exact PlaybackState constant name; a missing or
				// unknown value throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Playing:
					{
						updateSeekBarAndLabels();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// After a stop the title is blanked, unless it already shows the no-track
						// text.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					}
					case Preparing:
					{
						if (audioService != null) setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION",
						0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. If the service is stopped and the title
				// shows something other than no-track, the title is blanked instead of taking the
				// new text.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
							 audioService.getState() == AudioService.PlaybackState.Stopped &&
							 statusText != null &&
							 !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTitleText(nowPlaying);
			}
			else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.EvleVex.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Applies playlist manager results. LOADED and EXPANDED replace this list with the
			// manager's loaded playlist, keep the effective modes, move the service's current
			// track onto it and redraw. LOADED also saves the list again and refreshes the seek
			// bar. NOT_LOADED falls back to expanding from resources; EXPANDED, or an ERROR with
			// status ERROR_EXPANDING, stops the spinner.
			String action = intent.getAction();
			if ("com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced. It is true when the service has no list
				// or holds one equivalent to the old list, in which case the service is handed the
				// new instance below.
				boolean playlistsMatch = audioService != null &&
												 (audioService.getPlaylist() == null ||
												 audioService.getPlaylist().isSameAs(playlist));
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist loadedPlaylist = Audio408177_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					savePlaylist();
					if (playlistsMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndLabels();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistsMatch = audioService != null &&
											 (audioService.getPlaylist() == null ||
											 audioService.getPlaylist().isSameAs(playlist));
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist loadedPlaylist = Audio408177_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					if (playlistsMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.EvleVex.Audio408177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.EvleVex.Audio408177.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
					}
				}
			}
		}
	}

	// Moves the service's current track over to the newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers have already assigned newPlaylist to the playlist field, so matches() compares
		// the service's list with the new one. When they do not match and are not even the same
		// list, nothing is handed over. Otherwise the current index is carried over. The service
		// list's index is used while it still points at the playing item; failing that, the
		// playing item is looked up in the new list by item, then by location. An index of -1
		// leaves the new list's index untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						index = nowPlayingItem != null ? newPlaylist.indexOf(nowPlayingItem) : -1;
						if (index == -1 && nowPlayingItem != null)
						{
							index = newPlaylist.indexOfUri(nowPlayingItem.uri);
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list also takes over the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		// Info tasks call this with their result. It clears the lookup state at once and, on the
		// handler, replaces the progress dialog with the info dialog. Empty info (null or the
		// TrackInfo2.empty() instance, compared by reference) shows just the item title. Otherwise
		// the song title follows after a blank line, plus a status block with online state,
		// listeners, peak, maximum and bitrate, one per line. Album, artist and year are always
		// cleared, and the scroll offset restarts at 0.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					if (trackInfo == null || trackInfo == TrackInfo2.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String eol = System.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						if (trackInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle += eol + eol + trackInfo.getSongTitle();
						}
						trackInfoShoutcast =
							getString(trackInfo.status != 0 ?
										  R.string.metadata_status_online : R.string.metadata_status_offline) +
								eol +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
									trackInfo.uniqueListeners) +
								eol +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
								eol +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
								eol +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items apply the mode but report not handled, so the superclass also sees them;
		// repeat items count as handled only when a playlist exists. Refresh saves the scroll
		// position and re-expands the playlist.
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_all:
			{
				handled = playlist != null;
				if (handled)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				handled = playlist != null;
				if (handled)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				handled = playlist != null;
				if (handled)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio408177.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case R.id.share:
			{
				handled = true;
				String nowPlaying = "";
				// Share prefers the service's now-playing text, plus the location for remote
				// items. It then falls back to this list's current item, and finally to a generic
				// text with the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(audioItem);
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				break;
			}
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// Return true if one of the tests above succeeded,
		// or if a super version of this method
		// returns true.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
		// If access is now granted, a parked request continues with the storage check; otherwise
		// it is dropped.
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingPermRequest != -1 && pendingPermType != -1)
					{
						ensureStoragePermissionThenSet(pendingPermRequest, pendingPermType);
					}
				}
				else
				{
					pendingPermRequest = -1;
					pendingPermType = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with playback, in
	 * the background; the activity field must be set before execute(). A record marked downloaded
	 * loses the flag if caching is disabled or its file is gone. A record in DOWNLOADED state
	 * without the flag gains the flag if the file exists, else falls back to NONE. With the
	 * service known, queued items start downloading when auto-download is on, and PLAYING or
	 * STREAMING marks on other tracks become STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio408177 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
				final AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					// Get the current track for the current playlist.
					boolean isCorrectPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// so no item here counts as the current track.
					AudioItem nowPlaying = isCorrectPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled() on each round, so the cancel(true) from onStop
					// stops it between items.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String audioItemLocation = audioItem.uri;
						boolean isCorrectTrack = AudioItem.areSame(audioItem, nowPlaying);
						if (activity.cacheService.containsItem(audioItemLocation))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemLocation);
							if (cacheItem.downloaded)
							{
								// The file counts as present only with caching enabled, a
								// non-empty file name and an existing file at the cache service's
								// path.
								boolean cacheActuallyAvailable =
									cacheEnabled &&
										(activity.cacheService != null &&
											 (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
											 (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
								if (!cacheActuallyAvailable)
								{
									activity.cacheService.setItemDownloaded(audioItemLocation, false);
									changed = true;
								}
							}
							else
							{
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheState == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheActuallyAvailable =
										cacheEnabled &&
											(activity.cacheService != null &&
												 (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
												 (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
									if (cacheActuallyAvailable)
									{
										activity.cacheService.setItemDownloaded(audioItemLocation, true);
									}
									else
									{
										activity.cacheService.setItemStatus(audioItemLocation, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
								{
									activity.cacheService.download(audioItem.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING ||
										 cacheState == CacheItem.CacheState.STREAMING)
							{
								if (!isCorrectPlaylist || !isCorrectTrack)
								{
									activity.cacheService.setItemStatus(audioItemLocation, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Update the current track if we're playing it.
						if (isCorrectPlaylist && isCorrectTrack)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									activity.cacheService.setItemStatus(audioItemLocation, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setItemStatus(audioItemLocation, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (audioService.isPaused())
							{
								activity.cacheService.setItemStatus(audioItemLocation, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service, only the disk check runs. Records that need no change
					// are skipped by continue, and every other record found in the cache marks the
					// result as changed.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String audioItemLocation = audioItem.uri;
						if (activity.cacheService.containsItem(audioItemLocation))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemLocation);
							if (cacheItem.downloaded)
							{
								boolean cacheActuallyAvailable =
									cacheEnabled &&
										(activity.cacheService != null &&
											 (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
											 (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
								if (!cacheActuallyAvailable)
								{
									activity.cacheService.setItemDownloaded(audioItemLocation, false);
								}
								else
								{
									continue;
								}
							}
							else
							{
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheState == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheActuallyAvailable =
										cacheEnabled &&
											(activity.cacheService != null &&
												 (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
												 (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
									if (cacheActuallyAvailable)
									{
										activity.cacheService.setItemDownloaded(audioItemLocation, true);
									}
									else
									{
										activity.cacheService.setItemStatus(audioItemLocation, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the rows only when something changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void startRefreshSpinner()
	{
		// With the refresh item present, it expands the item's action view at once and clears the
		// deferred flag. Without it, it sets refreshSpinning so onCreateOptionsMenu starts the
		// spin later; the flag is also saved across recreation.
		boolean spinning;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			spinning = false;
		}
		else
		{
			spinning = true;
		}
		refreshSpinning = spinning;
	}

	private void stopRefreshSpinner()
	{
		// Collapses the refresh action view if the item exists, and always clears the deferred
		// flag so a later menu build does not restart the spin.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running info lookup and drops the references to the pending item and the
		// service before the superclass tears down.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the request types used by ensureStoragePermissionThenSet. On a
		// grant, the track index parked in pendingPermType is set as ringtone, notification or
		// alarm sound, and a denial does nothing. The pending state is cleared for every code,
		// including those passed to the superclass.
		int soundType;
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					soundType = RingtoneManager.TYPE_RINGTONE;
					setTrackAsSound(pendingPermType, soundType);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setTrackAsSound(pendingPermType, soundType);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					soundType = RingtoneManager.TYPE_ALARM;
					setTrackAsSound(pendingPermType, soundType);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingPermType = -1;
	}

	private void setTrackAsSound(int position, int soundType)
	{
		// Validates before handing the item to SetRingtoneService. External storage must be
		// mounted and the position must hold an item. Live streams are refused, and so is a
		// ringtone when isNonPhoneDevice() is false. The service receives the item, the playlist
		// folder and the RingtoneManager type.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (audioItem != null)
			{
				if (audioItem.source.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
						Toast.LENGTH_LONG).show();
				}
				else if (!isNonPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(ringtoneIntent);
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

	private boolean isNonPhoneDevice()
	{
		// Returns true when no TelephonyManager is available or its phone type is anything other
		// than PHONE_TYPE_NONE.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// Compares with "mounted", the string value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// activity's own getPreferences() file that holds the list position.
		return getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		// The saved preference wins. The playlist's mode, then the service's, then SEQUENTIAL are
		// used only when no preferences object is returned. Because the stored value defaults to
		// SEQUENTIAL when unset, SEQUENTIAL is reported until a mode has been saved.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			// valueOf throws if the stored string is not a ShuffleMode name.
			return Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		// Same order as the shuffle lookup: saved REPEAT_MODE (default OFF), then the playlist,
		// then the service, then OFF.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			return Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so this reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	//----------------

	private void showToast(String message)
	{
		// Reuses one Toast so that quick mode changes replace the message shown.
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	//----------------

	private void requestWriteSettingsPermission(final int audioRequestType, final int trackIndex)
	{
		// Parks the request, then explains it. On Yes it opens the system write-settings screen
		// for the package with request code 50, and No or cancel clears the parked request.
		pendingPermRequest = audioRequestType;
		pendingPermType = trackIndex;

		String alertMessage = getString(R.string.write_settings_permission_request);
		showPermissionDialog(alertMessage, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent permissionIntent;
						permissionIntent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.EvleVex"));
						startActivityForResult(permissionIntent, 50);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					default:
					{
						pendingPermRequest = -1;
						pendingPermType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermRequest = -1;
				pendingPermType = -1;
			}
		});
	}

	//----------------

	private void updateSeekBarAndLabels()
	{
		// Resyncs the whole control strip with the service. While the service plays this list, the
		// code enables seeking and sets the maximum to the duration. It updates the title (only
		// when unset or showing no-track) and both times, starts the 1000 ms poll when playing,
		// and attaches a listener that seeks on user drags. Otherwise it resets everything to 0:00
		// and no-track, stops blinking and redraws the rows. The seek bar is looked up on each
		// call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);
			boolean hasTrack = audioService.hasTrack();
			if (hasTrack)
			{
				seekBar.setMax(audioService.getDuration());

				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTitleText(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				String timeText;
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					timeText = TimeFormat.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				int dur = audioService.getDuration();
				// Example: a duration of -1 shows 0:00 as the total time.
				setTotalTimeText(dur != -1 ? TimeFormat.format(dur) : "0:00");

				if (audioService.isPlaying())
				{
					int delayPosition = 1000;
					seekBar.postDelayed(progressUpdater, delayPosition); // in milliseconds
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser)
				{
					// Only user drags seek. setProgress calls from the poller and the receivers
					// also reach this method, but they are ignored.
					if (fromUser && audioService != null)
					{
						if (isPlayingPlaylist())
						{
							audioService.seekTo(seekPosition);
						}
						// Keep the time label in step with the seek bar position.
						setCurrentTimeText(TimeFormat.format(seekPosition));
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
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			// Force blinker to stop.
			stopBlink();
			// Update the recycler view when we switch playlists.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE tints the current icon with textColor; SEQUENTIAL and any other mode reset the
		// plain shuffle icon and tint it with accentColor.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SHUFFLE: color = textColor; break;
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK switches to the repeat-one icon, and the other modes use the plain repeat
		// icon. ONE_TRACK and ALL_TRACKS end tinted with textColor, while OFF and unknown modes
		// end with accentColor. For ALL_TRACKS, the final textColor filter replaces the
		// primary-colour filter set first.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(color);
					color = textColor;
					break;
				}
				case ONE_TRACK: indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = textColor;
					break;
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
}
