/*
 * Shows one playlist of audio tracks with player controls, and lets the user play, download,
 * share, inspect a track or set it as a device sound. onCreate builds the views and starts loading
 * the playlist through Audio521090_PlaylistManager; onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers; onStop saves the playlist, unbinds
 * and unregisters. The playlist arrives either directly from resources or later through
 * PlaylistManagerReceiver. The shared fields playlist, playerService and cacheService are read by
 * almost every method, so most code checks them for null before use. Auto-play is handled by
 * refreshList or onServiceConnected, whichever runs once both the playlist and the service exist.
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
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio521090 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// -------------------------------------------------------------------------
	// Inner classes

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to AudioService broadcasts by updating the seek bar, time texts, title and
		 * play/pause buttons. For STATE_CHANGED the state extra must name a PlaybackState
		 * constant, because valueOf throws on a null or unknown name.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// When the service is playing a different playlist, every broadcast is dropped, so
			// this screen's controls keep the idle state that refreshPlaybackUi gave them.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.EvleVex.extra.STATE");
				intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Passing true to updatePlayButtons hides the play button and shows pause, so
					// a preparing track already shows pause; the position is reset to the start.
					case Preparing:
					{
						if (playerService != null)
							setTrackTitleText(playerService.getNowPlayingText());
						updatePlayButtons(true);
						startBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setElapsedTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset to zero.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setElapsedTimeText("0:00");
						updatePlayButtons(false);
						startBlinking();
						// The title is cleared unless it already shows the no_track text, which
						// stays on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;
					}

					case Playing:
					{
						// refreshPlaybackUi sets the seek bar maximum and position from the
						// service and posts progressUpdater, so progress ticks resume on every
						// Playing broadcast.
						refreshPlaybackUi();
						updatePlayButtons(true);
						startBlinking();
						break;
					}

					case Paused:
					{
						updatePlayButtons(false);
						// A paused track makes the elapsed time blink; the other states call
						// startBlinking, which stops the blinker and leaves the time visible.
						if (blinker != null)
							blinker.start();
						break;
					}

					default:
						break;
				}

				// Rows draw their own playing/paused marks, so the whole list is redrawn after any
				// state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the maximum set from getDuration in
					// refreshPlaybackUi, so it can be fed straight to the seek bar.
					int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setElapsedTimeText(TimeFormat.format(position));
				}
			}

			else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					// An empty or missing text is shown as the no_track string; that string is
					// what other methods compare statusText against to decide whether to overwrite
					// the title.
					text = getString(R.string.no_track);
				} else if (playerService != null &&
						playerService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// While stopped, clear the title instead of showing the new text.
					text = "";
				}
				setTrackTitleText(text);
			}

			else if ("com.EvleVex.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title as it is.
				if (message != null)
				{
					setTrackTitleText(message);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's answers: a loaded or expanded playlist replaces the field
		 * playlist and is handed to the service, a failed load starts an expansion, and an
		 * expansion error stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// useNow is decided before playlist is replaced, so isSameAs compares the
				// service's playlist with the one this screen showed until now, not with the newly
				// loaded one.
				boolean useNow = false;
				if (playerService != null)
				{
					Playlist nowPlaying = playerService.getPlaylist();
					if (nowPlaying == null || nowPlaying.isSameAs(playlist))
						useNow = true;
				}

				// The modes are read before the swap, so if getShuffleMode or getRepeatMode fall
				// back to the playlist field they read the old playlist's modes, which are then
				// copied onto the loaded one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The manager passes the playlist through a static holder rather than the intent;
				// a null holder means nothing is applied and the screen keeps its current
				// playlist.
				Playlist temp = Audio521090_PlaylistManager.getLoadedPlaylist();
				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded playlist back through the manager so the shuffle and
					// repeat modes just copied onto it are stored with it.
					savePlaylist();

					if (useNow)
					{
						// useNow can only be true when playerService was non-null above, so this
						// dereference is covered by that check.
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (playerService != null && isPlayingCurrentPlaylist() &&
						playerService.getState() == AudioService.PlaybackState.Paused)
					{
						// refreshPlaybackUi does not start the blinker, so a paused track of this
						// playlist is made to blink here.
						if (blinker != null)
							blinker.start();
					}
				}
			}

			else if ("com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand it from the resources.
				expandPlaylist();
			}

			else if ("com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist asked the manager to save after expanding; the spinner is stopped
				// even when the holder is empty.
				boolean useNow = false;
				if (playerService != null)
				{
					Playlist nowPlaying = playerService.getPlaylist();
					if (nowPlaying == null || nowPlaying.isSameAs(playlist))
						useNow = true;
				}
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist temp = Audio521090_PlaylistManager.getLoadedPlaylist();
				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (useNow)
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			}

			else if ("com.EvleVex.Audio521090.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, stopping the spinner that expandPlaylist started.
				String status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Nothing needs to be done when a sound was set or failed.
			String action = intent.getAction();
			if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Background task that reconciles the cache service's records for the playlist's tracks with
	 * the files on disk and the player's state, then redraws the list if anything changed. It is
	 * started from cacheConnection and refreshList and cancelled in onStop.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute(), because doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio521090 activity;
		
		/**
		 * With a player service the loop also clears stale PLAYING/STREAMING marks and marks the
		 * current track; without one it only checks downloaded flags against files. isCancelled()
		 * is tested on each iteration so onStop can end a long playlist scan early.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null)
			{
				// Cache preferences are read once per run; a change made during the scan is seen
				// by the next run.
				boolean keepCached = CachePrefs.isCacheEnabled();
				boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
				AudioService playerService = activity.playerService;
				if (playerService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(playerService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, so areSame finds no current track in this playlist.
					AudioItem currentItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String path = item.uri;
							boolean isCurrent = AudioItem.areSame(item, currentItem);
							if (activity.cacheService.containsItem(path))
							{
								// This track is or was cached.
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.downloaded)
								{
									// Verify that the downloaded file still exists.
									if (!(keepCached && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemDownloaded(path, false);
										changed = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A record in the DOWNLOADED state whose flag is false gets
									// the flag set if its file exists, otherwise its state is
									// reset to NONE; either way the row must be redrawn.
									if (keepCached && activity.cacheFileExists(cacheItem.fileName))
										activity.cacheService.setItemDownloaded(path, true);
									else
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued tracks are downloaded, except
								// those that are not cacheable or are live streams.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED)
								{
									// Download queued tracks that can be downloaded.
									if (item.isCacheable() && !item.source.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}

								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!samePlaylist || !isCurrent))
								{
									// This track is marked as playing but is not the one being played.
									activity.cacheService.setItemStatus(path,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mark the track that the player is on.
							if (samePlaylist && isCurrent)
							{
								if (playerService.isPlaying())
								{
									activity.cacheService.setItemStatus(path,
											playerService.isStreaming() ?
													CacheItem.CacheState.STREAMING :
													CacheItem.CacheState.PLAYING);
								}

								else
								{
									if (!playerService.isPaused())
										continue;
									activity.cacheService.setItemStatus(path,
											CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String path = item.uri;
							if (activity.cacheService.containsItem(path))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.downloaded)
								{
									if (keepCached && activity.cacheFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setItemDownloaded(path, false);
								}

								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (keepCached && activity.cacheFileExists(cacheItem.fileName))
										activity.cacheService.setItemDownloaded(path, true);
									else
										activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			// The untyped AsyncTask result is boxed so onPostExecute can cast it back.
			return Boolean.valueOf(changed);
		}
		
		@Override
		protected void onPostExecute(Object results)
		{
			Boolean changed = (Boolean)results;
			// Runs on the UI thread; a cancelled or unchanged scan leaves the list as it is.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
			{
				// The state of one or more cached items changed so update their rows.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onCancelled() {}
	}
	

	// -------------------------------------------------------------------------
	// Local member data

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	static private boolean firstLaunch = true;
	/**
	 * Mirrors the text last put in the title view, even when the view was not found; compared with
	 * the no_track string to decide whether a new now-playing text may replace it, and saved in
	 * the instance state.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; onStop unbinds but leaves this
	 * reference in place.
	 */
	private AudioService playerService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set when the cache service connects and cleared in onStop after unbinding, so onStart binds
	 * it again only when it is not bound.
	 */
	private boolean cacheServiceBound;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppConfig and the share actions use it to
	 * name the app.
	 */
	int appNameId = -1;

	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These track info fields are filled by showTrackInfo or restored in onCreate, and
	 * onPrepareDialog copies them into the dialog; an empty field hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while dialog 3 shows; saved as a parcelable so a
	 * recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Saved under "LastBad7Html" and compared by isDifferentFromLastHtml so a stream server that
	 * gave no info is not asked again.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the track resources describe a playlist the manager can expand; it gates the
	 * saved-playlist load in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh start not opened from the notification; consumed by refreshList or
	 * onServiceConnected, whichever has both the playlist and the service first.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index of a sound
	 * request that is waiting for a permission; -1 means none is waiting.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;
	
	boolean showingTrackInfo;

	/**
	 * refreshPending keeps the refresh item in the options menu; refreshSpinning records that the
	 * spinner was requested before that menu item existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshPending;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	
	private Playlist playlist;

	private CacheSession cacheSession;

	private PlayerType playerType = PlayerType.STREAM;

	/*
	 * Toast that is reused for short duration messages.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyThemeColors; the shuffle and repeat icons use accentColor for an active
	 * mode and secondaryColor for an inactive one.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Looked up again by refreshPlaybackUi and set to null in onStop, so every other user checks
	 * it for null.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Set once bound to the audio service, and while a bind request is pending.
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from issuing a second bindService while one is pending; onStop clears it only
	 * after an established binding is released.
	 */
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	private boolean showShareMenu = true;
	
	// Blinker timer
	private boolean blinkVisible = false;

	/**
	 * Created with the thread that builds the activity, so runnables posted by fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	// Index of the track that should be auto-played when the app starts up.
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Takes the service from the binder, refreshes the controls, then makes the screen and the
		// service share one playlist: the service's copy is adopted when it holds the same
		// playlist, and ours is handed over when the service has none or an empty one. A different
		// non-empty playlist in the service is left playing. Pending auto-play is then started.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service whose get() result is checked for null
			// below before use.
			playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (playerService != null && isPlayingCurrentPlaylist() &&
					playerService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && playerService != null)
			{
				Playlist current = playerService.getPlaylist();
				if (current != null && current.size() != 0)
				{
					// The service is already playing the same playlist, so use its copy.
					if (playlist.isSameAs(current))
					{
						// Adopting the service's instance makes later shuffle changes and
						// current-index moves act on the object the service plays from.
						playlist = current;
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(current);
					}
				} else
				{
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
				}

				// Example: the service is paused on this same playlist, so canStart is false and
				// the paused track is not restarted; paused on another playlist, it is true and
				// this playlist takes over.
				boolean canStart = playerService.isStopped()
						|| (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist()));
				// Play the track that was requested when the activity started, if any.
				if (autoPlayTrack >= 0)
				{
					if (canStart)
						playTrackAt(autoPlayTrack);
					// The request is cleared even when it could not start, so a later reconnection
					// does not replay it.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					if (canStart)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Update the player screen icons.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; playerService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	// Connection to the audio cache service.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Both calls on the cache service run before the sync task starts, so the scan sees
			// the records they leave behind.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio521090_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio521090.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the elapsed time between visible and invisible; nothing happens
			// until setElapsedTimeText has found the view.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runnable to update the progress bar while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Polls the service once a second while it plays and stops reposting as soon as isPlaying
		// is false; refreshPlaybackUi starts it again. A position of -1 means none is known and is
		// shown as 0:00.
		@Override
		public void run()
		{
			if (playerService != null)
			{
				if (seekBar == null)
					return;

				// Update the progress bar.
				int position = playerService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setElapsedTimeText(TimeFormat.format(position));
				} else
				{
					seekBar.setProgress(position);
					setElapsedTimeText("0:00");
				}

				// Update it again in 1 second.
				if (playerService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/*
	 * Returns a "listening to" text describing a track, suitable for sharing.
	 */
	private String describeTrack(AudioItem item)
	{
		// Builds the text inside the listening_to format. Example: title "Intro", no artist, album
		// "Demo", no year gives "Intro (Demo)"; a remote item appends a space and its uri. Without
		// a title the uri alone is used, and with neither the format receives an empty string.
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
							title += ", " + year;
					} else if (haveAlbum)
					{
						title += album;
						if (haveYear)
							title += ", " + year;
					} else if (haveYear)
						title += year;
					title += ")";
				}
				description = title;

				if (item.isRemote())
				{
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			} else
			{
				String path = item.uri;
				if (path != null && path.length() > 0)
					description = item.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Runs a sound request once external storage may be written. Without the permission it either
	 * explains first or asks at once, using the sound code as the request code so
	 * onRequestPermissionsResult knows which sound to set; with it, setAsSound runs now and the
	 * pending values are cleared.
	 */
	private void ensureStorageThenSetSound(int permissionCode, int index)
	{
		pendingPermissionCode = permissionCode;
		pendingItemIndex = index;

		// Writing the sound file needs permission to use external storage.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// Yes asks for the permission with the stored code; No or cancelling drops the
				// pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio521090.this, new String[]{
														"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingPermissionCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{
					"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
			return;
		}

		// We already have permission so continue operation.
		switch (permissionCode)
		{
			// Codes 1, 2 and 3 are the same numbers as the context menu groups for ringtone,
			// notification and alarm.
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	/*
	 * Ask the user to allow changing system settings before setting a sound.
	 */
	private void requestWriteSettingsThenSetSound(int permissionCode, int index)
	{
		// The pending values survive the trip to the system settings screen, where
		// onActivityResult picks them up under request code 50.
		pendingPermissionCode = permissionCode;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package URI must name this app's package for the settings
								// screen to open on this app's entry.
								intent.setData(Uri.parse("package:com.EvleVex"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and how the age limit is applied is
	 * decided by the manager.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		Intent intent = new Intent("com.EvleVex.Audio521090.PlaylistManager.action.LOAD",
				null, this, Audio521090_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521090_playlist.json");
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/*
	 * Fill in the track info fields from the stream server info and show the
	 * track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Called when an info fetch ends, so the task and pending item are dropped first.
		trackInfoTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			// The fields and dialogs are touched only inside the posted runnable, which runs on
			// the UI thread.
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String shoutcast = "";
					// Removes the progress dialog so the info dialog replaces it; dialog 2's views
					// are filled by onPrepareDialog from the fields set here.
					removeDialog(3);
					// TrackInfo2.empty() is compared by identity, so only that exact instance
					// counts as "no info".
					if (info != null && info != TrackInfo2.empty())
					{
						String lineTerm = System.getProperty("line.separator");
						// A song title from the server is shown under the track title, separated
						// by a blank line; the server block lists status, listeners, peak, maximum
						// and bitrate on separate lines.
						trackInfoTitle = (info.getSongTitle().length() > 0)
								? (item.title + lineTerm + lineTerm + info.getSongTitle())
								: item.title;
						shoutcast += getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineTerm;
						shoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lineTerm;
						shoutcast += getString(R.string.metadata_peak_listeners,
								info.peakListeners) + lineTerm;
						shoutcast += getString(R.string.metadata_max_listeners,
								info.maxListeners) + lineTerm;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else
						trackInfoTitle = item.title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so onPrepareDialog hides those sections
					// for this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons.
		new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/*
	 * Show either the play or the pause button.
	 */
	private void updatePlayButtons(boolean playVisible)
	{
		// The pause button is shown only when true is passed and the service is playing this
		// playlist; otherwise the play button shows, for example whenever the service is on
		// another playlist.
		playVisible = (playVisible && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/*
	 * Returns true if the URI is not the last one for which no info was found.
	 */
	private boolean isDifferentFromLastHtml(String uri)
	{
		// A null uri counts as not different, so no remote info is requested for it.
		return uri != null && !uri.equals(lastBadUrl);
	}

	/*
	 * Returns true if the cached file for the given path exists.
	 */
	private boolean cacheFileExists(String path)
	{
		// The argument is a cache file name that the cache service turns into a full path; an
		// empty name, a missing name or an unbound service all give false.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/*
	 * Hand the loaded playlist to the audio service, keeping the track it is playing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service is on another playlist that is not the same as the new one, it returns
		// without handing anything over, so that playlist keeps playing.
		if (playerService != null && newPlaylist != null)
		{
			Playlist nowPlaying = playerService.getPlaylist();
			if (nowPlaying != null)
			{
				Playlist.checkState();
				// When the service's playlist differs from the one shown until now but is the same
				// as the new one, the new playlist's current index is moved to the track the
				// service is playing.
				if (!nowPlaying.matches(playlist))
				{
					if (!nowPlaying.isSameAs(newPlaylist))
						return;

					// Make the track the service is playing the current track of the loaded playlist.
					int nowPlayingIndex = nowPlaying.getCurrentIndex();
					// Example: the service's copy points at index 3 but its current item is at
					// index 5 in the new playlist; indexOf, or indexOfUri as a fallback, finds 5.
					// A result of -1 fails isValidIndex and the current index is left as it was.
					if (nowPlayingIndex == -1 || !AudioItem.areSame(
							nowPlaying.getItem(nowPlayingIndex),
							playerService.getCurrentItem()))
					{
						// The current index does not point to the playing item, so look it up.
						AudioItem nowPlayingItem = playerService.getCurrentItem();
						if (nowPlayingItem != null)
						{
							nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
							if (nowPlayingIndex == -1)
								nowPlayingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
						} else
							nowPlayingIndex = -1;
					}
					if (newPlaylist.isValidIndex(nowPlayingIndex))
						newPlaylist.setCurrentIndex(nowPlayingIndex);
				}

				// Remember the current playback state.
				newPlaylist.playerState = playerService.getState();
			}

			playerService.setPlaylist(newPlaylist);
			playerService.startPosition = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast object is reused and its text replaced, instead of a new toast being made
			// for each message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * Color the player controls using the given color, or the toolbar theme's
	 * color if -1 is passed.
	 */
	private void applyThemeColors(int selected)
	{
		// -1 means take the primary color of the toolbar theme; if that theme attribute is
		// missing, accentColor keeps its previous value.
		if (selected == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				selected = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = selected;
			}
		} else
		{
			accentColor = selected;
		}
		// The secondary color equals the accent unless the toolbar theme provides one derived from
		// the accent.
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
					toolbarTheme), accentColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textv = (TextView)findViewById(R.id.track_title);
		if (textv != null)
			textv.setTextColor(accentColor);
		textv = (TextView)findViewById(R.id.time_current);
		if (textv != null)
			textv.setTextColor(accentColor);
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// The shuffle and repeat mode icons use the secondary color.
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textv = (TextView)findViewById(R.id.time_total);
		if (textv != null)
			textv.setTextColor(accentColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		// Request codes 1 to 3 come from ensureStorageThenSetSound; a grant sets the sound for
		// pendingItemIndex. The pending values are cleared for every request code, granted or not.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// We now have permission. Set the sound.
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// We now have permission. Set the sound.
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// We now have permission. Set the sound.
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Refuses, with a toast, when external storage is not mounted, there is no playlist, the index
	 * is invalid, the track is a live stream, or a ringtone is asked for on a device without a
	 * phone. Otherwise SetRingtoneService does the work with the item, the playlist folder and the
	 * sound type.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					// getSoundTypeName throws for types other than the three RingtoneManager
					// constants, which are the only ones passed here.
					if (item.source.isLiveStream())
					{
						// A live stream cannot be set as a sound.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// There is no reason to set a ringtone without a phone.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else
					{
						// Start a service to set the selected file as the device sound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Update the UI with the time elapsed so far.
	 */
	private void setElapsedTimeText(String text)
	{
		// The view is looked up lazily and cached; if the layout has no time view the text is
		// dropped.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	// Set the specified track index as the playlist's current track and play it.
	private void playTrackAt(int index)
	{
		// The index is not range-checked here; the adapter lookup yields the item to play, and
		// nothing is started when it returns null.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null && playerService != null)
		{
			// The service needs the current playlist before it can play from it.
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
			playerService.setAutoPlay(false);

			// startService delivers the play command with the track index; binding alone would not
			// send it.
			Intent startIntent = new Intent(playerService.getPlayAction(), null,
					this, playerService.getClass());
			startIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing the cached title view makes refreshPlaybackUi replace the title with the
			// service's now-playing text instead of keeping the old one.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				// When not yet bound, the same intent is used to bind, and onServiceConnected
				// refreshes the controls.
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				refreshPlaybackUi();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private String getSoundTypeName(int ringtoneType)
	{
		int soundName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundName = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundName = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				soundName = R.string.alarm_sound;
				break;
			}
			default:
				// Only the ringtone, notification and alarm types have a name; any other type
				// throws.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(soundName);
	}
	
	/*
	 * Update the UI with the specified status text. 
	 */
	private void setTrackTitleText(String text)
	{
		// statusText is stored before the view lookup so the text is kept for saving even when the
		// view is missing.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/*
	 * Expand the playlist from the resources in the background.
	 */
	private void expandPlaylist()
	{
		// Puts a playlist built from the expander's settings into the manager's static holder,
		// then sends EXPAND with the resource array ids. The manager fills the playlist, saves it
		// to the playlist file and answers with PLAYLIST_EXPANDED or ERROR, both of which stop the
		// spinner started here.
		Intent intent = new Intent("com.EvleVex.Audio521090.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio521090_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.id = "Audio521090/playlist_6";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();

		Audio521090_PlaylistManager.setLoadedPlaylist(playlist);

		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio521090_track_files);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio521090_track_titles);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio521090_track_descriptions);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio521090_track_types);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521090_playlist.json");
		intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/*
	 * Show the current playlist in the list, restore the scroll position and
	 * start any pending auto-play.
	 */
	private void refreshList()
	{
		// The first call creates the adapter with this activity as both listeners; later calls
		// swap the playlist into the existing adapter so its scroll state is kept.
		if (recyclerView == null)
			return;

		// Create a new adapter unless we are refreshing an existing playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio521090);
			recyclerView.setAdapter(adapter);
		} else
		{
			// Replace the existing adapter's playlist with the new playlist.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Scrolls to the row stored by saveListPosition, for example after the refresh action
		// saved it before expanding.
		restoreListPosition();
		// The list came after the cache service connected: sync it with the cache now.
		if (cacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
		
		// Without the player service the auto-play request stays pending, and onServiceConnected
		// handles it once bound.
		if (playlist != null && playerService != null)
		{
			// If an autoPlay request is pending, process it now.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(playerService
						.getPlaylist());
				if (playerService.isStopped()
						|| (playerService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}

			// Otherwise start the playlist from the first track if asked to.
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(playerService
						.getPlaylist());
				if (playerService.isStopped()
						|| (playerService.isPaused() && !samePlaylist))
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences(
				"com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
		// fallback is reached only when getPlayerPrefs yields null.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			// Get the current repeat mode.
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (playerService != null)
				repeatMode = playerService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// As in getRepeatMode, the stored value or its SEQUENTIAL default wins whenever
		// preferences exist.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			// Get the current shuffle mode.
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (playerService != null)
				shuffleMode = playerService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null) {
			String name = preferences.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// A stored name that matches no RepeatMode constant makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null) {
			String name = preferences.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored name that matches no ShuffleMode constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		return shuffleMode;
	}

	/*
	 * Scroll the list to the position saved by saveListPosition().
	 */
	private void restoreListPosition()
	{
		// Reads the per-activity preferences, not the player preferences file; with nothing stored
		// the list scrolls to row 0.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/*
	 * Set the repeat mode, save it and show the optional message.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service, the playlist and the icon are updated before the mode is stored, and commit
		// writes synchronously.
		if (playerService != null)
			playerService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/*
	 * Set the shuffle mode, save it and show the optional message.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Our playlist is shuffled first; the service's copy is shuffled as well unless it already
		// has the same order, as when both refer to the same object.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist;
		if (playerService != null)
			servicePlaylist = playerService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// Don't shuffle the same playlist a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/*
	 * Returns true if the audio service is playing the playlist shown.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// Compares with isSameAs, so it is false while the service has no playlist or plays
		// another one.
		return (playerService != null &&
				playlist != null &&
				playlist.isSameAs(playerService.getPlaylist()));
	}

	/*
	 * Returns true if we can write system settings such as changing the ringtone.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Before Android M there is no per-app check, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/*
	 * Returns true unless the device reports that it has no phone.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		final TelephonyManager telephony = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports none.
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasTelephony = false;
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted()
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		else
			return false;
	}

	/*
	 * Show the refresh spinner, or remember to show it once the menu item exists.
	 */
	private void startRefreshSpinner()
	{
		// Before onCreateOptionsMenu has found the refresh item, the request is only remembered
		// and replayed there.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else
			refreshSpinning = true;
	}

	/*
	 * Hide the refresh spinner if it is showing.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/*
	 * Update the seek bar and the other player controls from the audio service.
	 * If the service is not playing this playlist, the seek bar is disabled.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on every call because onStop drops the cached one.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (playerService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (playerService.hasTrack())
				{
					seekBar.setMax(playerService.getDuration());

					// The title is replaced with the now-playing text when no title view is
					// cached, no text is stored, or it shows no_track, so a user-visible error or
					// cleared title is otherwise kept.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(playerService.getNowPlayingText());
					}

					int position = playerService.getCurrentPosition();
					String text;
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
					} else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setElapsedTimeText(text);

					position = playerService.getDuration();
					// A duration of -1 means none is known and shows 0:00, like the elapsed time
					// above.
					text = (position != -1) ?
							TimeFormat.format(position) : "0:00";
					setTotalTimeText(text);

					// Start updating the progress bar if we are playing.
					if (playerService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only while the service plays this
						// playlist; the elapsed text follows the thumb whenever the service
						// exists.
						if (fromUser)
						{
							if (playerService != null)
							{
								if (isPlayingCurrentPlaylist())
									playerService.seekTo(progress);

								String text = TimeFormat.format(progress);
								setElapsedTimeText(text);
							}
						}
					}
				});

				// A paused service makes this false, so the play button shows.
				updatePlayButtons(playerService.isPlaying());
			} else
			{
				// With no playback of this playlist the controls are reset to an idle, disabled
				// state with the no_track title.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				String initialTextTime = "0:00";
				setElapsedTimeText(initialTextTime);
				setTotalTimeText(initialTextTime);

				setTrackTitleText(getString(R.string.no_track));

				// Show the time steadily, since nothing is playing.
				startBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/*
	 * Save the current playlist in the background.
	 */
	private void savePlaylist()
	{
		// The playlist is put in the manager's static holder before the SAVE intent is sent,
		// because the manager saves that holder rather than anything carried in the intent.
		Intent intent = new Intent("com.EvleVex.Audio521090.PlaylistManager.action.SAVE",
				null, this, Audio521090_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521090_playlist.json");
		Audio521090_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/*
	 * Stop blinking the elapsed time and leave it visible.
	 */
	private void startBlinking()
	{
		// Blinking only stops once currentTimeView has been found by setElapsedTimeText. Before
		// that the call does nothing.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// ------------------------------------------------------------------------
	// Base class overrides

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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Color the music controls to match the toolbar.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accent)
	{
		// -1 means the swatch gave no toolbar color, and the controls' background is left as it
		// is; the accent is passed through, where -1 again means derive it from the theme.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout linear = (LinearLayout)findViewById(R.id.music_controls);
			if (linear != null)
				linear.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(accent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio521090_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}
	
	private static String getEventName()
	{
		// Lower-cases "Audio", giving "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system settings screen for writing settings.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingItemIndex != -1)
					ensureStorageThenSetSound(pendingPermissionCode, pendingItemIndex);
			} else
			{
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/*
	 * Play the track that was clicked in the list.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);

		String eventName = getEventName();
		String screenName = getActivityTitleForAnalytics();
	}

	/*
	 * Fill the context menu of a track in the list.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id of each item encodes the action and the item id holds the track position;
		// onContextItemSelected reads both back. The track info item needs a non-null item, and
		// the ringtone item also needs a phone.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// The playlist is handed to the service first so the play command's index refers
				// to this playlist.
				case R.id.play:
				{
					if (playerService != null)
					{
						// The service needs the current playlist before it can play from it.
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;

						Intent intent = new Intent(
								playerService.getPlayAction(), null, this,
								playerService.getClass());
						intent.putExtra("com.EvleVex.extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
						startService(intent);

						String eventName = getEventName();
						String screenName = getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if (playerService != null)
					{
						startService(new Intent(playerService.getPauseAction(),
								null, this, playerService.getClass()));
					}
					break;
				}

				case R.id.stop:
				{
					if (playerService != null)
					{
						startService(new Intent(playerService.getStopAction(), null, this,
								playerService.getClass()));
					}
					break;
				}

				// While the service plays this playlist, previous and next are service commands;
				// otherwise only the playlist's current track moves and the list is redrawn to
				// show it.
				case R.id.prev:
				{
					if (isPlayingCurrentPlaylist())
					{
						Intent startIntent = new Intent(
								playerService.getPrevAction(), null, this,
								playerService.getClass());
						startService(startIntent);
					} else if (playlist != null)
					{
						// Nothing is playing, so just move the current track.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next:
				{
					if (isPlayingCurrentPlaylist())
					{
						Intent startIntent = new Intent(
								playerService.getNextAction(), null, this,
								playerService.getClass());
						startService(startIntent);
					} else if (playlist != null)
					{
						// Nothing is playing, so just move the current track.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
					// toggles between the two.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					else
						applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					break;
				}

				case R.id.indicator_repeat:
				{
					// Cycle from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							applyRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/*
	 * Update the repeat mode icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the
		// accent color, and ALL_TRACKS the plain icon in the accent color; the filter set at the
		// end replaces the one set in the ALL_TRACKS case.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/*
	 * Update the shuffle mode icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE only recolors the button and keeps whichever drawable it already shows.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/*
	 * Handle a click in the context menu of a track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Handles both the track context menu and the per-row action menus; processed is set for
		// each known group so the base class sees only unknown ones.
		boolean processed = false;
		
		int selectedIndex = menuItem.getItemId();
		// The item id is the track position; -1 means no track and nothing is done here.
		if (selectedIndex != -1)
		{
			switch (menuItem.getGroupId())
			{
				// Track info
				case 6:
				{
					processed = true;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null)
						{
							// showDialog(3) shows the progress dialog, and onPrepareDialog then
							// starts fetching info for pendingItem.
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				}
				
				// Set as ringtone
				case 1:
				{
					processed = true;
					if (ringtoneEnabled)
					{
						// Without permission to write settings, the user is first sent to the
						// settings screen and the storage permission step follows in
						// onActivityResult.
						if (canWriteSettings())
							ensureStorageThenSetSound(1, selectedIndex);
						else
							requestWriteSettingsThenSetSound(1, selectedIndex);
					}
					break;
				}

				// Set as notification sound
				case 2:
				{
					processed = true;
					if (notificationEnabled)
					{
						if (canWriteSettings())
							ensureStorageThenSetSound(2, selectedIndex);
						else
							requestWriteSettingsThenSetSound(2, selectedIndex);
					}
					break;
				}
				
				// Set as alarm sound
				case 3:
				{
					processed = true;
					if (alarmEnabled)
					{
						if (canWriteSettings())
							ensureStorageThenSetSound(3, selectedIndex);
						else
							requestWriteSettingsThenSetSound(3, selectedIndex);
					}
					break;
				}

				// Share
				case 4:
				{
					processed = true;
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(selectedIndex);
							if (item != null)
							{
								String description = describeTrack(item);
								// describeTrack wraps its text in the listening_to format, so the
								// app-name message is used only if that result is empty.
								String message = description.length() == 0
										? getString(R.string.listening_to,
										AppConfig.getAppName(this, appNameId)) : description;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}

				// Play from the list or from the icon
				case 14:
				case 15:
				{
					processed = true;
					playTrackAt(selectedIndex);

					String eventName = getEventName();
					String screenName = getActivityTitleForAnalytics();
					break;
				}

				// Pause
				case 16:
				{
					processed = true;
					// Pause and stop act only when the selected row is the current track of the
					// playlist the service is playing.
					if (playerService != null && playlist != null &&
							playlist.isSameAs(playerService.getPlaylist()) &&
							playlist.isCurrentIndex(selectedIndex))
					{
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						startService(new Intent(playerService.getPauseAction(), null, this,
								playerService.getClass()));
					}
					break;
				}

				// Stop
				case 17:
				{
					processed = true;
					if (playerService != null && playlist != null &&
							playlist.isSameAs(playerService.getPlaylist()) &&
							playlist.isCurrentIndex(selectedIndex))
					{
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						startService(new Intent(playerService.getStopAction(), null, this,
								playerService.getClass()));
					}
					break;
				}

				// Restart from the beginning
				case 18:
				{
					processed = true;
					if (playerService != null && playlist != null)
					{
						boolean refresh = false;
						// The current track is moved back to its start in the player; for any
						// track with a bound cache service, its stored progress is reset to 0 as
						// well.
						if (playlist.isSameAs(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(selectedIndex))
						{
							playerService.startPosition = 0;
							playerService.setAutoPlay(false);

							// Move the current track back to its start.
							playerService.seekTo(0);

							if (cacheService != null)
								cacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
							refresh = true;
						} else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
							refresh = true;
						}
						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Download and play
				case 11:
				{
					processed = true;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null && item.isCacheable() && !item.source.isLiveStream())
						{
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the system does not merge it with an earlier one built from an equal
							// intent.
							int autoplayRequestId = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = item.title;

							// Intent that plays the track once it is downloaded.
							Intent autoplayIntent = new Intent(
									"com.EvleVex.audio.action.PLAY", null, this,
									AudioService.class);
							// The PLAY intent carries the track index, playlist id, manager prefix
							// and title, plus a PendingIntent that reloads the saved playlist, so
							// the track can be played after the download even if this activity is
							// gone.
							autoplayIntent.putExtra("com.EvleVex.extra.TRACK_INDEX",
									selectedIndex);
							autoplayIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								autoplayIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID",
										playlist.id);
							autoplayIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
									Audio521090_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								autoplayIntent.putExtra("com.EvleVex.extra.TITLE", title);

							// Pending intent that loads the saved playlist.
							Intent loadIntent = Audio521090_PlaylistManager.createLoadIntent(this,
									"Audio521090_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
									IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
							autoplayIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);

							// FLAG_IMMUTABLE keeps the service that fires these intents from
							// changing their contents.
							PendingIntent autoplayPendingIntent = PendingIntent.getService(
									this, autoplayRequestId, autoplayIntent, PendingIntent.FLAG_IMMUTABLE);

							if (autoplayPendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.enqueueDownload(item.uri, false, true,
											autoplayPendingIntent);
								} else
								{
									// The cache service is not connected, so send it an intent.
									Intent cacheIntent = new Intent(
											"com.EvleVex.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.EvleVex.extra.FROM_URI",
											item.uri);
									cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT",
											autoplayPendingIntent);
									startService(cacheIntent);
								}

								String eventName = getEventName();
								String screenName = getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Download
				case 12:
				{
					processed = true;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null && item.isCacheable() && !item.source.isLiveStream())
						{
							// The download goes through the bound service when there is one,
							// otherwise through a DOWNLOAD intent with autoplay off.
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent(
										"com.EvleVex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.EvleVex.extra.FROM_URI",
										item.uri);
								cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else
							{
								cacheService.download(item.uri);
							}
						}
					}
					break;
				}

				// Cancel download
				case 13:
				{
					processed = true;
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}

				// Delete the cached file
				case 19:
				{
					processed = true;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(selectedIndex);
						if (item != null)
						{
							// Deleting works with or without a binding, through a DELETE intent
							// when unbound.
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent(
										"com.EvleVex.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", item.uri);
								startService(cacheIntent);
							} else
							{
								cacheService.deleteCached(item.uri);
							}
						}
					}
					break;
				}

				default:
					break;
			}
		}

		return processed || super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and list, restores the saved UI state, reads the launch extras, then
		// either requests the saved playlist from the manager or builds the playlist from
		// resources at once. When the manager is already busy, its result arrives later by
		// broadcast once onStart has registered the receivers.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio521090_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady looks it up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is dereferenced without a null check here and in several other methods, so
		// the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppConfig.getAppNameId(this);

		boolean fromNotificationTap = false;
		boolean wasShowingTrackInfo = false;

		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a fetch was running, which counts as showing track info
			// when the load age is chosen below.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				wasShowingTrackInfo = true;

			// Restore the last track info.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restore the status text if there is any.
			statusText = savedInstanceState.getString("StatusText");
			// The title saved with the state is put back before the service reconnects and
			// refreshes it.
			if (statusText != null)
				setTrackTitleText(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotificationTap = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh start that did not come from the notification.
		autoPlayPending = (savedInstanceState == null && !fromNotificationTap);
		
		if (!Audio521090_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio521090_track_types,
					R.array.Audio521090_track_files);

			if (playlistExpandable)
			{
				// Load the saved playlist; it is refreshed once a day unless
				// track info is being shown.
				refreshPending = true;
				// Example: a fresh launch loads with a limit of 86400000 ms; a recreation while
				// track info was shown or fetched passes 0.
				long maxAgeMillis = (!showingTrackInfo && !wasShowingTrackInfo) ?
						86400000L : 0L;
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else
			{
				// Build the playlist from the resources right away.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.id = "Audio521090/playlist_6";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio521090_track_files,
						R.array.Audio521090_track_titles,
						R.array.Audio521090_track_descriptions,
						R.array.Audio521090_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				
				// This playlist is built synchronously from the resource arrays, so refreshList
				// can show it without waiting for a broadcast.
				playlist = resourceExpander.build();

				refreshList();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio521090_track_types,
						R.array.Audio521090_track_files);
				// With saved state, playlistExpandable and refreshPending were already restored
				// above and are kept.
				refreshPending = playlistExpandable;
			}

			if (Audio521090_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Colors come from the toolbar theme until onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for an expandable playlist; a spinner requested before the
		// menu existed is started now.
		if (refreshPending)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpinner();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running info fetch and drops the service reference; unbinding is done in
		// onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}

			case R.id.share:
			{
				String message = "";
				// With a track in the service, the message uses its now-playing text and appends
				// the uri for remote items; otherwise the playlist's current track is described,
				// and the app name is the last fallback.
				if (playerService != null && playerService.hasTrack())
				{
					String nowPlayingText = playerService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, nowPlayingText);
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to,
							AppConfig.getAppName(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				
				processed = true;
				break;
			}
				
			case R.id.refresh:
			{
				// Expand the playlist again.
				saveListPosition();
				expandPlaylist();
				
				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
				
				processed = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// The shuffle items leave processed false, so the base class also receives them.
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (playerService != null)
				{
					startService(new Intent(playerService.getStopAction(), null, this,
							playerService.getClass()));
				}
				processed = true;
				break;
			}
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the scroll position and playback state each time the screen leaves the
		// foreground.
		saveListPosition();
		retainingConfig = false;
	}

	/*
	 * Save the list position and the playback state.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; -1, meaning no row is fully visible, is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// playlist.playerState must be non-null here, because name() is called on
						// it.
						String playerState = playlist.playerState.name();
						editor.putString("playerState", playerState);
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Runs each time a managed dialog is shown: dialog 2 copies the track info fields into its
		// views, and dialog 3 starts the fetch for pendingItem.
		super.onPrepareDialog(dialogId, dialog);

		// Track info dialog
		if (dialogId == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together when the field has
				// text and hidden together when it is empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						
						// Restore the scroll position.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted to the ScrollView so the scroll is applied after this method
							// returns and the dialog is shown.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}

		// Progress dialog while the track info is fetched
		else if (dialogId == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Three fetch paths: live streams ask the stream server, assets are read from the
				// APK, and other items are read from their uri; each stores its task so cancelling
				// the progress dialog can stop it.
				if (item.source.isLiveStream())
				{
					// Live stream: ask the stream server for its info, unless it
					// gave nothing the last time.
					if (isDifferentFromLastHtml(item.uri))
					{
						pendingItem = item;
						// The callback may run off the UI thread, which is why lastBadUrl is
						// volatile and showTrackInfo posts its work.
						RemoteInfoTask.ResultListener callback = new Audio521090_AudioFetchCallback(this, item);

						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
						return;
					}
					// A stream that gave no info last time shows the dialog at once with
					// TrackInfo2.empty(), so no server block appears.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				// Read the track info from the audio file.
				pendingItem = item;
				TrackInfoListener callback = new Audio521090_TrackInfoReady(this, item);

				if (item.isAsset())
				{
					// Assets are stored inside the playlist folder.
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String filename = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
						// empty folder uses "a.mp3" as is.
						String assetPath = (folder != null && !"".equals(folder))
								? folder + "/" + filename : filename;
						assetTask.execute(getAssets().openFd(assetPath));
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (uiHandler != null)
						{
							// When the asset cannot be opened, the fetch state is cleared and the
							// posted fallback takes over from the progress dialog.
							uiHandler.post(new Audio521090_TrackInfoFallback(this, item));
						}
						return;
					}
				}

				StreamInfoTask streamTask = new StreamInfoTask(callback);
				trackInfoTask = streamTask;
				streamTask.execute(item.uri);
				return;
			}

			// No track is pending, so don't leave the progress dialog showing.
			if (uiHandler != null)
			{
				// With no pending item, for example after a recreation without one, the posted
				// error runnable deals with the progress dialog.
				uiHandler.post(new Audio521090_TrackInfoError(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle and repeat modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The radio items are checked from the same mode sources the toolbar icons use, so
				// the menu and icons agree.
				int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For an expandable playlist the manager's status decides what returning to the screen
		// does: EXPANDED expands again, SAVED reloads the file with a one-day limit, other
		// statuses do nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio521090_PlaylistManager.getStatus(this);
			switch (status)
			{
				case EXPANDED:
					expandPlaylist();
					break;

				case SAVED:
					loadPlaylistWithMaxAge(86400000L);
					break;

				default:
					break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is being recreated for a configuration change and cleared again
		// in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		if (pendingItem != null)
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		savedState.putString("LastBad7Html", lastBadUrl);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view so a recreated dialog can scroll
		// back to it.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		// The keys written here are the ones onCreate reads back from savedInstanceState.
		savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedState.putBoolean("NeedRefreshAction", refreshPending);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds the audio and cache services and registers the three receivers; the receiver
		// fields are null after onStop, so registration happens once per start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service unless already bound or binding.
		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true;
			// The bind uses the START action; commands such as play are sent separately through
			// startService.
			Intent startIntent = new Intent("com.EvleVex.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Receive broadcasts from the audio service.
			IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
			filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
			filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
			filter.addAction("com.EvleVex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Receive broadcasts from the ringtone service.
			IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			// Receive broadcasts related to the playlist.
			IntentFilter filter = new IntentFilter("com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EvleVex.Audio521090.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Before the service connects the controls show idle, and onServiceConnected refreshes
		// them again once bound.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Undoes onStart in reverse: saves the playlist unless the manager is busy with it,
		// cancels the cache scan, unbinds both services and unregisters the receivers.
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it.
		if (playlistExpandable && !Audio521090_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are dropped so the next lookups go through findViewById again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view and dialog 3 the progress dialog shown while info is
		// fetched; other ids go to the base class.
		Dialog dialog;
		
		switch(id) {
			// Track info dialog
			case 2:
			{
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlg, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dlg)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			// Progress dialog shown while the track info is fetched
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch, clears pendingItem and removes the dialog,
						// so the next showDialog(3) creates it anew and onPrepareDialog starts a
						// fresh fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
}
