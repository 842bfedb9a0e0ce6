/*
 * Shows a fixed audio playlist with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound audio service. On start it binds the audio and cache services
 * and registers local broadcast receivers. Playlist loading and expansion run in a separate
 * playlist manager service that reports back through broadcasts; the list is then rebuilt,
 * reconciled with the playback service and saved. Shuffle and repeat modes persist in shared
 * preferences and are applied to both the on-screen playlist and the service's playlist. A long
 * press on a track offers track info dialogs, sharing, cache actions, and setting the track as
 * ringtone, notification or alarm sound after the needed permissions.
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
 * Listens for clicks on the control-bar buttons and, through the adapter's two listener
 * interfaces, for row taps and row long-presses, so list interaction ends up in playTrack or in
 * the context menu built and handled further down.
 */
@SuppressWarnings("WeakerAccess")
public class Audio550309 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener	{

	private static boolean isFirstRun = true;

    /**
     * The base activity calls this to inflate the screen; onCreate later uses R.id.recycler from
     * it without a null check, so audio_main must contain that view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stays -1 until onCreate resolves it through AppConfig; the share actions use it to fall back
     * to the app name when there is no track text.
     */
    int appNameId = -1;
	@Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550309_activity_title);
    }

    /**
     * One checker is shared by every instance of this class; isParentReachable passes it this
     * activity and the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
		return true;
	} 

    // Sound type and track index waiting for a permission to be granted
    private int pendingType = -1;
    /**
     * A value of -1 in either field means nothing is pending. They are filled together before any
     * prompt and cleared together on refusal, on cancel or once a result has been handled, because
     * the permission and settings callbacks only receive a request code and must read the track
     * index from here.
     */
    private int pendingTrackIndex = -1;

    /**
     * In-process broadcast manager; all three receivers are registered on it in onStart and
     * removed in onStop, so only broadcasts sent through the same local manager reach them.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Last palette colour reported to onToolbarSwatchReady, painted as the background of the music
	 * controls.
	 */
	private int toolbarSwatch;
	/**
	 * Tint for play, pause, previous, next and the time and title text; these starting values are
	 * overwritten by applyThemeColors at the end of onCreate and again whenever a toolbar swatch
	 * arrives.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
	 * it from primaryColor.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Non-null only while registered, which lets onStart skip registering twice and onStop know
	 * there is something to unregister; the audio and playlist receivers follow the same pattern.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * These four switches decide which long-press entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting on a selection.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
	 * it removes the item.
	 */
	private boolean showShareAction = true;
	private Toast toast = null;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Registered in onStart for the two result actions of SetRingtoneService, so it only hears
	 * them while the activity is between onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

	
	private PlaylistManagerReceiver playlistManagerReceiver;	
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or the unbind in
	 * onStop; playTrack checks it to decide between binding and just refreshing the controls.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before each bindService so onStart does not issue a second bind while one is still
	 * connecting; it is reset only in onStop, together with the unbind.
	 */
	private boolean bindingPending = false;
	/**
	 * Null until the first connection and again after onDestroy; it is not cleared on disconnect,
	 * so code here checks it for null rather than relying on serviceBound.
	 */
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference to the running service; the checks that follow allow
			// for that reference yielding null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
									
			updateControls();

			// If the service is paused on this same playlist, the blinking time display that
			// signals a pause is resumed.
			if ((audioService != null) && isPlayingPlaylist()
				&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				// Start blinking as we are paused
				if (blinkTimer != null) blinkTimer.start();
			}

			// Reconciles the two playlists: when the service already holds a non-empty list equal
			// to ours, the service's object is adopted so this screen sees its current index and
			// state; when the service has nothing, our list is handed to it. A different non-empty
			// list is left untouched, so whatever the service is playing keeps playing.
			if ((currentPlaylist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (currentPlaylist.isSameAs(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						// Resetting the start position and disabling autoplay makes adopting the
						// list a pure handover that does not itself start playback.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Get the service to play the playlist we have
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-start is allowed only when nothing would be interrupted: the service is
				// stopped, or paused on some other list. For example, if the service is paused on
				// this same playlist, canStart is false and the requested track is dropped,
				// leaving the paused position intact.
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()));
				// A track index from the launching intent wins over playFirstOnLoad; both flags
				// are cleared whether or not playback started, so the request fires at most once.
				// refreshList runs the same check, and whichever of the connection or the list
				// load finds both service and playlist present acts on it.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;					
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad) {
					if (canStart) {
						playTrack(0);
					}
					playFirstOnLoad = false;
				}			
			}		

			// Redraws both indicators now that getShuffleMode and getRepeatMode can also fall back
			// on the connected service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}


		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old object until the
			// next connection or onDestroy.
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Same binder pattern as the audio service: the cache service object is taken from the
			// binder's reference.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first, then mergeAndDelete is given this screen's
			// own cache file name; the sync task starts only after both calls, so it reads the
			// selected file's records.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio550309_cache.dat");
			// Each connection starts a fresh sync; refreshList starts another when the list
			// arrives later, and onStop cancels the running one.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio550309.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};	
    private CacheSession cacheSession;

    /**
     * Track whose info the progress dialog (id 3) should fetch. It is set when the user picks
     * Track info, cleared once the fetch reports or is cancelled, and saved in the instance state
     * so a recreated activity knows a fetch was underway.
     */
    AudioItem trackInfoItem;
	/**
	 * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Content of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * URL of the last stream whose info fetch failed with error code -1 or -3. A stream with the
	 * same URL is not fetched again and opens with empty info instead; the value survives
	 * recreation through the saved state.
	 */
	volatile String lastBadUrl;   
	
	// We show blinking if we are paused, at the current playing time
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			 if (timeCurrentView!=null) {
				// Shows the view when blinkVisible is true and then flips the flag, so successive
				// timer ticks alternate visible and invisible; hideBlink stops the timer and
				// forces the view back to visible.
				timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			 }
	    }
	});	
	private boolean blinkVisible;
		
	/**
	 * Constructed with the activity on the main thread, so runnables posted here run on that
	 * thread, where the track info callbacks update the dialogs and the fields they show.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;
	
	// Playlist

	private boolean playlistExpandable;
	private boolean playFirstOnLoad;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu has kept the refresh item; while it is null a refresh request
	 * is only remembered in progressWhenReady and replayed when the menu is built.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;


	/**
	 * Whether the menu keeps the refresh item at all; set from playlistExpandable and carried
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
	 * only when it is set, and it is saved so a recreated activity reopens with the same info.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist on screen. It may be a separate object from the service's playlist even when
	 * isSameAs holds, which is why modes, state and current index are copied between them in
	 * several places.
	 */
	private Playlist currentPlaylist;

    // GUI Elements

    private SeekBar seekBar;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing; several checks
	 * compare it with the no_track string to decide whether the title should be replaced.
	 */
	private String statusText;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	//
	// Helpers 
	//
	
	private SharedPreferences getPrefs() {
		// A named file that holds the shuffle and repeat modes and is shared with any code opening
		// the same name; the list position uses getPreferences instead, which is private to this
		// activity class.
		return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// An unset key gives the SEQUENTIAL default, so the playlist and service fallbacks in
		// getShuffleMode are reached only when prefs itself is null; a stored string that names no
		// constant makes valueOf throw.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Same pattern as the shuffle mode, with OFF as the default.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// Sources in order: saved preference, then the on-screen playlist, then the service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = currentPlaylist != null ? currentPlaylist.shuffleMode
					: audioService != null ? audioService.getShuffleMode()
							: Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// Sources in order: saved preference, then the on-screen playlist, then the service, then
		// OFF.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode
					: audioService != null ? audioService.getRepeatMode()
							: Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private void restoreListPosition() {
		// Restore list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top row when no position was ever saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is -1 when no row is completely on screen, for example
			// with an empty list, so that case is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
                        // Alongside the scroll position, the playlist's player state and current
                        // track index are stored when a playlist exists.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the share text for an item as its title plus a bracket of whichever of album, artist
	 * and year are present, joined by commas. For title "Song", no album, artist "Ann" and year
	 * "1999" this gives "Song (Ann, 1999)"; a remote item then gets a space and its URI appended.
	 * With no title the URI alone is used, and a null item leaves the text empty before it is put
	 * into the listening_to format.
	 */
	private String getNowPlayingText(AudioItem item) {
		int resId = R.string.listening_to;
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String date = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0) ;
				boolean hasDate = (date != null && date.length() > 0);
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasDate)
							title += ", " + date;
					}
					else if (hasArtist) {
						title += artist;
						if (hasDate)
							title += ", " + date;
					}
					else if (hasDate)
						title += date;
					title += ")";
				}
				
				if (item.isRemote()) {
					nowPlayingText = (title.length() > 0) ? title + " " : title;
					nowPlayingText += item.uri;
				}
				else
					nowPlayingText = title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				nowPlayingText = item.uri;
			}
		}
		
		return getString(resId, nowPlayingText);
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as available; a read-only mount and every other state return
	 * false.
	 */
	private static boolean isExternalStorageMounted() {
    	boolean mExternalStorageAvailable = false;
    	String state = Environment.getExternalStorageState();

    	if (Environment.MEDIA_MOUNTED.equals(state))
    	    mExternalStorageAvailable = true;
    	else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
    	    mExternalStorageAvailable = false;
    	else
    	    mExternalStorageAvailable = false;
    	
    	return mExternalStorageAvailable;
	}
	
	private boolean hasPhone() {
		TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE reports no phone; in that case setSound refuses ringtones and the
		// context menu hides the ringtone entry.
		return (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); // treat missing info as having a phone 
	}
	
	/**
	 * Expands the refresh item's action view if the menu already exists; otherwise records the
	 * request in progressWhenReady so onCreateOptionsMenu can start it once the item is found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Cleared in both cases so a later menu rebuild does not restart the animation.
		progressWhenReady = false;
	}
	
	/**
	 * Hands the current playlist to the manager through its static setter before starting it with
	 * the SAVE action; the file name is the same one used for loading and expanding.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.EvleVex.Audio550309.PlaylistManager.action.SAVE",
				null, 
				this, 
				Audio550309_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550309_playlist.json");
		Audio550309_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Reconciles the cache service's per-item records with the files on disk and with what the
	 * audio service is playing, off the main thread. It returns true when any record changed, so
	 * onPostExecute can redraw the list. The task reaches the activity's fields through the
	 * activity reference set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio550309 activity;
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean refreshList = false;
			// Without a playlist or a cache service there is nothing to reconcile and the task
			// returns false.
			if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
				final boolean cachingEnabled = CachePrefs.isCacheEnabled();
				final boolean autocacheEnabled = CachePrefs.isAutoDownloadEnabled();
				
				final AudioService audioService = activity.audioService;
				if (audioService != null) {

					boolean isPlaying = activity.currentPlaylist.isSameAs(audioService.getPlaylist());
					// When the service holds a different list, no item of ours can be the playing
					// one, so isPlaying gates every playing-state update below.
					AudioItem playingItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					
					// Checking isCancelled on each item lets the cancel in onStop end the loop
					// between items.
					for (int i = 0, count = activity.currentPlaylist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String sourcePath = item.uri;
							boolean playing = AudioItem.areSame(item, playingItem);

							if (activity.audioCacheService.containsItem(sourcePath)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourcePath);
								// A downloaded item whose file is gone, or any downloaded item
								// once caching is disabled, loses its downloaded flag.
								if (cacheItem.downloaded) {
									if (!cachingEnabled
											|| (activity.audioCacheService == null)
											|| (cacheItem.fileName == null)
											|| (cacheItem.fileName.length() <= 0)
											|| (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())){
										// has been deleted
										activity.audioCacheService.setItemDownloaded(sourcePath, false);
										refreshList = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Does it exist?
									if (!cachingEnabled
										|| (activity.audioCacheService == null)
										|| (cacheItem.fileName == null)
										|| (cacheItem.fileName.length() <= 0)
										|| (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())){
										// has been deleted
										activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemDownloaded(sourcePath, true);											
									}
									// A DOWNLOADED state becomes the downloaded flag when the file
									// exists and is reset to NONE when it does not; either outcome
									// changes the record, so the list is always refreshed.
									refreshList = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items start downloading, except
								// items that can't be cached and live streams.
								if (autocacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.source.isLiveStream())
										activity.audioCacheService.download(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)){
									// A record still saying PLAYING or STREAMING for an item that
									// is not the service's current track is stale and is set to
									// STOPPED.
									if (!isPlaying || !playing) {
										// Playing state but we're not playing anything
										activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.STOPPED);
										refreshList = true;
									}
								}
							}
							// This runs whether or not the item had a record: the service's
							// current item gets STREAMING or PLAYING while audio plays and PAUSED
							// while paused; a stopped service leaves it unchanged.
							if (isPlaying && playing) {
								// Current item is this one
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.STREAMING);
									else 
										activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.PLAYING);
									refreshList = true;
								}
								else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.PAUSED);
									refreshList = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the disk checks run; playing states are left
					// as they are.
					for (int i = 0, count = activity.currentPlaylist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String sourcePath = item.uri;
							if (activity.audioCacheService.containsItem(sourcePath)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourcePath);
								if (cacheItem.downloaded) {
									// has been deleted
									if (!cachingEnabled
											|| (activity.audioCacheService == null)
											|| (cacheItem.fileName == null)
											|| (cacheItem.fileName.length() <= 0)
											|| (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())){
										activity.audioCacheService.setItemDownloaded(sourcePath, false);											
										refreshList = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!cachingEnabled
											|| (activity.audioCacheService == null)
											|| (cacheItem.fileName == null)
											|| (cacheItem.fileName.length() <= 0)
											|| (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())){
										activity.audioCacheService.setItemStatus(sourcePath, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setItemDownloaded(sourcePath, true);											
									}
									refreshList = true;
								}
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return refreshList;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread; the adapter is redrawn only when a record changed and the
			// task was not cancelled meanwhile.
			if (!isCancelled() && (result) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}		
		
		@Override
		protected void onCancelled() {
		}
	}

    private CacheSyncTask cacheSyncTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
    }
	
	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. Controls
	 * are live only when the service holds this screen's playlist; otherwise everything is reset
	 * to zero and the no_track title. The seek bar is looked up on each call because onStop drops
	 * the cached reference.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's range is the track duration, so progress values are playback
					// positions in the same unit the service reports.
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when no title view is cached or the title still
					// reads no_track; playTrack clears trackTitleView so a newly started track
					// always gets its title.
					if ((trackTitleView == null)
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getCurrentPosition();							
					// A position or duration of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);								
						setTimeCurrent(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);		
						setTimeCurrent("0:00");
					}							

					int total = audioService.getDuration();													
					setTimeTotal(total != -1 ? TimeFormat.format(total) : "0:00");
					
					// While playing, progressRunnable takes over the updates once a second.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);								
				}
				else {
					seekBar.setProgress(0);		
				}

				// Only user drags seek, and only when this playlist is the one in the service;
				// otherwise a drag just moves the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist())
								audioService.seekTo(value);
							setTimeCurrent(TimeFormat.format(value));
						}
					}				
				});

				setPlayPauseVisible(audioService.isPlaying());					
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));					
				hideBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}			
	}
	
	/**
	 * Stops the pause blink and leaves the current time visible, since the timer may have stopped
	 * on an invisible tick.
	 */
	private void hideBlink() {
		if (blinkTimer!=null && timeCurrentView!=null) {
			blinkTimer.stop();
			// Make sure current time is visible
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Polls the service position once a second; it stops rescheduling itself as soon as the
	 * service is no longer playing, and updateControls starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition(); 
					if (position != -1) {
						seekBar.setProgress(position);
						
						setTimeCurrent(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);		
						setTimeCurrent("0:00");
					}							
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);								
				}
			}
		}
	};

	/**
	 * True when the service holds a playlist equal to ours, whether or not audio is actually
	 * playing; it gates seeking, prev/next routing, the pause button and every service broadcast.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (currentPlaylist != null)
                && currentPlaylist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Applies the mode to the on-screen list and to the service's list, redraws the indicator,
	 * saves the mode so getShuffleMode prefers it from then on, and shows the toast when one is
	 * given; menu selections pass null and stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			// The service's list gets the mode directly on its playlist object, whereas repeat
			// mode goes through the service's setter.
			servicePlaylist.shuffleMode = mode;
			
			// Shuffle the service's playlist too, unless it has the same tracks as ours
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true))
					servicePlaylist.shuffle();				
			}
		}

		updateShuffleIcon(mode);			
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
		 	if (editor != null) {
		 	    editor.putString("PLAYLIST_MODE", mode.name());
		 	    editor.commit();
		 	}	
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0)){
			showToast(toastMessage);
		}
	}
	
	/**
	 * Same sequence as setShuffleMode, for repeat: service, on-screen list, indicator, saved
	 * preference, then the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;
		
		updateRepeatIcon(mode);			
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
		 	if (editor != null) {
		 	    editor.putString("REPEAT_MODE", mode.name());
		 	    editor.commit();
		 	}	
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}
	
	// Reuses a single toast so that quick changes replace each other
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Yes and No share one listener, which tells them apart by its which argument; dismissing with
	 * back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, clickListener)
			.setNegativeButton(android.R.string.no, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * SEQUENTIAL draws the shuffle icon in the accent tint; SHUFFLE keeps the current drawable and
	 * tints it with primaryColor, marking the mode as on.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL :
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			
			case SHUFFLE :
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default :
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}			
	}
	
	/**
	 * ALL_TRACKS and ONE_TRACK use primaryColor, with ONE_TRACK switching to the single-repeat
	 * icon; OFF and anything else use the plain repeat icon in the accent tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case ALL_TRACKS :
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK : 
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			
			case OFF :
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default : 
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}			
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws, and
	 * setSound is only called with the three handled types.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}
	
	// type is the context menu group: 1 = ringtone, 2 = notification, 3 = alarm
	private void setSoundWithPermission(int type, int index) {
		// The request is recorded first because the rationale dialog and the system permission
		// prompt report back asynchronously. With storage permission already granted the sound is
		// set at once and the pending state cleared; for example type 2 with index 5 ends in
		// setSound(5, TYPE_NOTIFICATION).
		pendingType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the user first confirms in a dialog; Yes requests the
			// permission, while No or cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	switch (which){
					    	case DialogInterface.BUTTON_POSITIVE: //yes button
					    		ActivityCompat.requestPermissions(Audio550309.this,
					    			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    			pendingType);
					    		break;
					    	case DialogInterface.BUTTON_NEGATIVE: //no button
					    	default :
								pendingType = -1;
								pendingTrackIndex = -1;
					    		break;
					    	}
					    }
					},
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);				
			}
		} 
		else {
			switch (type) {
			case 1: setSound(index, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setSound(index, RingtoneManager.TYPE_ALARM); break;
			default: break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * False for a null URL and for the URL that last failed, so the caller skips fetching that
	 * stream again.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null) && (!html.equals(lastBadUrl));
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * systems need the runtime check.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		
		return canWrite;
	}

	/**
	 * Records the request and asks the user to open the system write-settings screen for this
	 * package under request code 50; onActivityResult picks it up from there. No or cancel clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingType = type;
		pendingTrackIndex = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE: //yes button
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.EvleVex"));
						startActivityForResult(intent, 50); // request code 50
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE: //no button
					default :
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Returning from the write-settings screen: if writing is now allowed and a request is
	 * pending, the flow continues into setSoundWithPermission for the storage step; otherwise the
	 * request is dropped. Every result is also passed on to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50 : {
				// WRITE_SETTINGS?
				if (canWriteSettings()) {
					if ((pendingType != -1) && (pendingTrackIndex != -1)) {
						setSoundWithPermission(pendingType, pendingTrackIndex);
					}
				}
				else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default : {
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}	
	
	/**
	 * Checks, in order, external storage, playlist, valid index, not a live stream, and for
	 * ringtones a phone; each failure ends in a long toast naming the problem. Otherwise
	 * SetRingtoneService is started with the item, the playlist folder and the type, and reports
	 * back through the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setSound(int index, int type) {
    	if (isExternalStorageMounted()) {
    		if (currentPlaylist != null) {
    		
	    		AudioItem item = currentPlaylist.isValidIndex(index) ? (currentPlaylist.getItem(index)) : null;
	    		if (item != null) {
	    			if (item.source.isLiveStream()) { // Streaming
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    			}
	    			else {  
	    				// Notification and alarm sounds are allowed without a phone; only
	    				// ringtones need one.
	    				if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
	    					Intent intent = new Intent(this, SetRingtoneService.class);
	    					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
				    		intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				    		intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
				    		startService(intent);
	    				}
	    				else {
	    					Toast.makeText(Audio550309.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				}

	    			}
	    		}
	    		else {
					Toast.makeText(Audio550309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
    		}
    		else {
				Toast.makeText(Audio550309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else {
			Toast.makeText(Audio550309.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Starts the given track through the service. The index is set on our playlist and the item is
	 * looked up through the adapter, so indexes refer to the list as shown. The playlist is handed
	 * over without autoplay, then the play action carries the track index. Nothing is sent while
	 * audioService is null or the adapter has no item there.
	 */
	private void playTrack(int trackIndex) {
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackIndex);	
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		
		if (item != null) {					
			if (audioService != null) {		
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());				
				intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Dropping the cached title view makes updateControls refresh the title for the
				// new track.
				trackTitleView = null;
				
				// When not bound, the same play intent is used to bind and onServiceConnected
				// refreshes the controls; when bound, they are refreshed now.
				if (!serviceBound) {
					bindingPending = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
					updateControls();
			}
		}	
	}
	
	/**
	 * Asks the playlist manager to rebuild the list from the track resource arrays and save it. A
	 * fresh playlist carrying id, load mode, current modes and owner class is published through
	 * the static setter before the service starts. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
				
		Intent intent = new Intent(
			"com.EvleVex.Audio550309.PlaylistManager.action.EXPAND",
			null, 
			getApplicationContext(), 
			Audio550309_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio550309/playlist_9";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		Audio550309_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550309_track_files);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550309_track_titles);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550309_track_descriptions);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550309_track_types);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550309_playlist.json");
		intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Shows currentPlaylist: the adapter is created on the first call and only given the new
	 * playlist afterwards, then the saved scroll position is restored. It also runs the one-time
	 * autoplay check shared with onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this, 
				this, 
				currentPlaylist, 
				R.layout.audio_list_row_audio550309
			);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreListPosition();
		// The list came after the cache service connected: sync it with the cache now.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
		
		if ((currentPlaylist != null) && (audioService != null)) {				
			// Same rule as in onServiceConnected: start only if the service is stopped or paused
			// on a different list, then clear both flags so the request fires once.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;					
				playFirstOnLoad = false;
			} 
			else {
				if (!playFirstOnLoad)
					return;

				boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);

				playFirstOnLoad = false;
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void finishConfiguringPlaylistAfterLoad(Playlist playlist) {
		// Acts only when the service has a playlist. If that list does not already match
		// currentPlaylist but is the same list as the newly loaded one, the current index is
		// carried over: the service's own index is kept if it still points at the service's
		// current item, otherwise that item is searched in the new list by item and then by URI. A
		// stale index 3 whose item changed, with the item found at 5, sets index 5.
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(currentPlaylist)) {
					// A different list in the service is left alone and the new playlist is not
					// handed to it.
					if (!servicePlaylist.isSameAs(playlist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1)
								index = playlist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The player state is copied whether or not the index needed recovery, then the
				// service is given the new list.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	//
	// Helper classes
	//
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before currentPlaylist is replaced, so it compares the service against
				// the list that was on screen; a service with no playlist also counts.
				final boolean servicePlaying =
					(audioService != null) && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(currentPlaylist));

				// The modes are read before the swap too: when no preference is saved they fall
				// back to the old list's modes, which then override whatever the loaded list
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist list = Audio550309_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					currentPlaylist = list;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					finishConfiguringPlaylistAfterLoad(currentPlaylist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the loaded path saves here; the request sent by expandPlaylist already
					// carries SAVE_AFTER_EXPANDING.
					savePlaylist();

                    if (servicePlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
					updateControls();

					// As in onServiceConnected, a paused service on this list restarts the blink.
					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Start blinking as we are paused
                        if (blinkTimer!=null) blinkTimer.start();
                    }
				}
			}
			else if ("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist yet: expand it from the resources
				expandPlaylist();
			}
			else if ("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded lists follow the same steps as loaded ones, without the save, the
				// controls refresh and the blink check.
				final boolean servicePlaying =
                    (audioService != null) && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist list = Audio550309_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					currentPlaylist = list;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					finishConfiguringPlaylistAfterLoad(currentPlaylist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (servicePlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}

				// Stops the animation started by expandPlaylist even when no list came back.
				stopRefreshAnimation();
			}
			else if ("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.EvleVex.Audio550309.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra holds a PlaylistStatus name; only an expansion error has a
					// visible effect, ending the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch (status) {
					case ERROR_EXPANDING :
						stopRefreshAnimation();
						break;
					default :
						break;											
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the audio service's broadcasts in the controls. Every action is ignored unless the
	 * service holds this screen's playlist, so playback of another list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {							
			String action = intent.getAction();
			
			if (!isPlayingPlaylist())
				return;
			
			if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.EvleVex.extra.STATE");
				intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				// Each state sets the play/pause buttons and the blink: Stopped resets time and
				// title, Playing refreshes everything through updateControls, Paused starts the
				// blink, and Preparing shows the new title with the time at zero.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					case Stopped: {
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						setPlayPauseVisible(false);	
						hideBlink();
						// Stopped blanks the title unless it already reads no_track.
						if ((statusText != null) 
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(""); // reset playing text
						}
						break;
					}

					case Playing: {

						updateControls();

						setPlayPauseVisible(true);
						hideBlink();
						break;
					}
				
					case Paused: {
						setPlayPauseVisible(false);
						
						// Blink time, to indicate we're paused
						if (blinkTimer!=null) blinkTimer.start();
						break;
					}


					case Preparing: {						
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);	
						hideBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					}

					default :
						break;				
					}
					
				// After any state change the list is redrawn so rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();					
			}
			else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service reports the position directly, so the bar and label move without
					// waiting for progressRunnable.
					int seekPosition = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; otherwise, while the service is stopped and the
				// title is not no_track, the title is blanked instead, matching the Stopped
				// handling above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null) {
					if ((audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) 
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);					
			}
			else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	//
	// Overrides
	//

	@Override
	public void onBackPressed() 	{
		super.onBackPressed();	
	}
	
	/**
	 * Request codes 1, 2 and 3 are the sound groups passed by setSoundWithPermission; when the
	 * grant arrives the matching sound is set for the pending track. Any other code goes to the
	 * superclass. The pending state is cleared afterwards in every case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
					
			default: {
		        super.onRequestPermissionsResult(requestCode,  permissions, grantResults);

			}
		}

		pendingType = -1;
		pendingTrackIndex = -1;			
	}    	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before anything else because onStart registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550309_activity_title);
		
    	// Stub for media controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout rather than
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
	    	View stubView = stub.inflate();
	        if (stubView == null)
	        	stub.setVisibility(View.GONE);
		}   	

		// The buttons are fetched only if not yet cached; every control click goes to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);		

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);		

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);			
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);	
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		// Fixed size lets RecyclerView skip re-measuring itself when rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
			
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppConfig.getAppNameId(this);

        // True when a track info dialog was showing or a fetch was in progress before recreation;
        // in that case the playlist load below asks for a maximum age of 0 instead of one day.
        boolean connExpected;
		if (savedInstanceState!=null) {
			connExpected = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = connExpected;
			// Restores the last failing stream URL so it is not fetched again.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
					
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				connExpected = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);			
			
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title here also restores statusText, which updateControls compares
			// with no_track before replacing it.
			if (statusText != null)
				setTrackTitle(statusText);

			// Restores the refresh-menu state so a refresh still in progress keeps animating once
			// the menu is rebuilt.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			connExpected = false;

        // The launching intent may name a track to start automatically once both the playlist and
        // the service are ready.
        Intent intent = getIntent();
        if (intent!=null) {
        	// Where we start
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

		playFirstOnLoad = false;
		
		// When the manager is idle, an expandable list is requested from it and arrives later
		// through PlaylistManagerReceiver, while a fixed list is built from the resource arrays
		// right here and shown at once. While the manager is still loading or expanding, this
		// screen waits for its broadcast, showing the refresh animation if it is expanding.
		if (!Audio550309_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, 
				R.array.Audio550309_track_types, 
				R.array.Audio550309_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// Reload from disk if older than one day, unless track info is being restored
                loadPlaylistFromService((!showingTrackInfo && !connExpected) ? (60 * 60 * 24 * 1000L) : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = null;
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio550309/playlist_9";
				Playlist.PlaylistExpander tracks = expander
					.fromResources(
						this,
						R.array.Audio550309_track_files,
						R.array.Audio550309_track_titles,
						R.array.Audio550309_track_descriptions,
						R.array.Audio550309_track_types)
				;			
				// The fixed list gets the same id, load mode, modes and owner as one made by
				// expandPlaylist.
				tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();

				currentPlaylist = tracks.build();
				
				refreshList();
			}
		}
		else {
			// Without saved state the expandable flag is recomputed; with saved state the restored
			// values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio550309_track_types, 
					R.array.Audio550309_track_files);
				needRefresh = playlistExpandable;
			}			
			
			if (Audio550309_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
				
		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);			
		
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();

		// -1 selects the theme-derived colours, since no palette swatch exists yet.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs: 2 shows track info and clears showingTrackInfo on OK or
	 * cancel; 3 is an indeterminate progress dialog whose cancel stops the fetch. Their contents
	 * and the fetch itself are set up in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: // Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: { // Progress
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						// Removing the dialog discards it, so the next showDialog(3) creates and
						// prepares a new one.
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
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists depend on the manager. After EXPANDED the list is expanded again;
		// after SAVED it is reloaded if the saved copy is more than a day old; other states do
		// nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio550309_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromService(1000 * 60 * 60 * 24);  // 1 day, in milliseconds
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();	

		playerType = PodcastPreferences.getPlayerType(this);

    	// Binding is skipped while a connection exists or one is still pending.
    	if (!serviceBound && !bindingPending) {
    		bindingPending = true;

			Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);  
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    	}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop nulls
		// the fields after unregistering, so repeated starts do not register twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
			filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
			filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
			filter.addAction("com.EvleVex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			// Register the receiver
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);

			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new SetRingtoneReceiver();
			// Register the receiver
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);

			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_LOADED");     // Playlist object found: loaded from file or expanded
			filter.addAction("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");      // Playlist not found on disk: need to expand (populate) with files stored in raw resources
			filter.addAction("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_SAVED");           // Playlist saved to disk (info only)
			filter.addAction("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");        // Playlist expanded from resources (and saved to disk) 
			filter.addAction("com.EvleVex.Audio550309.PlaylistManager.broadcast.ERROR");                    // An error occurred while loading, saving, or expanding
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			// Register the playlistManagerReceiver
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}	
		}
		
		// Draws the controls from whatever is known now; onServiceConnected redraws them once the
		// service arrives.
		updateControls();			
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position, player state and track index whenever the screen leaves the
		// foreground.
		saveListPosition();
		
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is busy saving or expanding.
		if (playlistExpandable && !Audio550309_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// The sync task is cancelled before the cache service is unbound; its loop checks
		// isCancelled on each item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
            bindingPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so the next updateControls or setTrackTitle looks them up
		// afresh.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch still running and drops the references held for it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Share is pinned or removed per showShareAction. The refresh item is kept only when
	 * needRefresh holds, and a refresh requested before the menu existed is started now that the
	 * item is known; otherwise the reference is cleared so the animation calls do nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {		
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {	
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);	
				}
			}					    	
	    }	    
	    else
	    	menu.removeItem(R.id.share);
	    
	    // Enable or disable the Refresh(ing) button
	    if (needRefresh) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (progressWhenReady)
	    		startRefreshAnimation();
	    }
	    else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    // The base class's three-argument overload finishes the menu.
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}	
	
	
	/**
	 * Prepares the managed dialogs each time they are shown. For 2 it fills the track info view
	 * from the trackInfo fields; for 3 it starts the info fetch whose result later opens dialog 2.
	 */
	@Override		
	protected void onPrepareDialog(int id, Dialog dialog) {		
		super.onPrepareDialog(id, dialog);		
		switch (id) {
		case 2: // Track info 			
			if (showingTrackInfo) {	
				if (trackInfoView != null) {	
					TextView textView = null;

					// Title
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					// Each section below shows its heading, divider and text only when the value
					// is non-empty and hides all three otherwise; the title always shows, with a
					// placeholder when empty.
					if (textView != null)
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
										
					// Artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					
					// Album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

					// Year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

					// SHOUTcast
					
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					
					// Description
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the new text has been laid
								// out, restoring the offset saved in onSaveInstanceState.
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);					
					}
				}
			}
			break;
		case 3: // Progress 
			AudioItem infoItem = trackInfoItem;
			if (infoItem != null) {

				// See if we're getting info for a live stream
				if (infoItem.source.isLiveStream()) {

					// A source equal to lastBadUrl is not fetched again; the dialog opens with
					// empty info instead.
					if (isDifferentFromLastHtml(infoItem.uri)) {
						
						// Live streams are queried remotely for their stats; the result goes to
						// showTrackInfo.
						final AudioItem item = infoItem;
						trackInfoItem = item;
						RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {

							@Override
							public void onResult(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only these two error codes mark the URL as bad; other failures
								// leave it eligible for another try.
								if ((errorCode == -3) || (errorCode == -1))
									lastBadUrl = url;
							}
							
						});
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(infoItem, TrackInfo2.empty());
				}
				else {
					// Files get their tags read instead: assets through a file descriptor,
					// anything else through the URI.
					final AudioItem item = infoItem;
					trackInfoItem = item;
					TrackInfoListener callback = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							// The fetch is finished here, so its references are cleared before the
							// dialog swap is posted to the main thread.
							trackInfoTask = null;
							trackInfoItem = null;
							// The file's tags fill artist, album and year, which a stream's stats lack.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);// Progress
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										// A null result yields empty artist, album and year, so
										// the dialog hides those sections.
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
						
					};
					if (item.isAsset()) { // a file in the assets folder
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;

						try {
							// Assets are opened under the playlist folder when one is set; with
							// folder "audio" and URI "a.mp3" the path is "audio/a.mp3".
							String filePath = item.uri;
							String audioFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
							if ((audioFolder != null) && !"".equals(audioFolder))
								filePath = audioFolder + "/" + filePath;
							
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							
							// If the asset cannot be opened, the fetch state is cleared and
							// TrackInfoFallback is posted instead.
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new TrackInfoFallback(this, item));
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null) {
				// Reached when dialog 3 is shown with no track selected; an error toast is posted.
				handler.post(new TrackInfoErrorToast(this));
			}
			break;
		}
	}
	
	/**
	 * What dialog 2 shows. They are written on the main thread just before showDialog(2) and saved
	 * in the instance state, so a recreated activity redraws the same info.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;	
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info text, captured only while the dialog is showing and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Turns a stream result into dialog fields on the main thread. With stats, the title gains two
	 * line breaks and the current song title when one is reported, and the stats block lists
	 * online status, current and unique listeners, peak and maximum listeners and bitrate. Without
	 * them only the item title and description are shown. Artist, album and year are always blank
	 * here.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
			    @Override
			    public void run() {
			
			    	// The progress dialog is removed first so the info dialog replaces it.
			    	removeDialog(3);// Progress			
	
					// Prepare the info
			    	
			    	String shoutcastInfo = "";
					
					// A null result, or one identical to TrackInfo2.empty(), counts as having no
					// stats.
					if ((info != null) && (info != TrackInfo2.empty())) {
			    		String lineSeparator = System.getProperty("line.separator");
											
			    		trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;
			    		
		    			String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
		    			statusText += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
		    			statusText += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
		    			statusText += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
		    			statusText += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		    			
						shoutcastInfo = statusText;
					}
					else {
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcastInfo;		    				    		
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
	
	//     
	// Playback Controls
	//		
	
	@Override
	public void onClick(View v) {
		// Dispatches the control-bar buttons. Play hands our playlist to the service and starts at
		// its current index, or 0 without a playlist; pause and stop just send the service action.
		// Prev and next go to the service only when it holds our list; otherwise they move our
		// current index and redraw, or toast when there is no playlist.
		if (v != null) {		
			int id = v.getId();
			if (id == R.id.play) {
				
				if (audioService != null) {		
					// Play from the playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.EvleVex.extra.TRACK_INDEX",
							currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {		
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());			
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {		
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());			
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent2 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());			
					startService(intent2);
				}
				// When not playing, just move the current track
				else if (currentPlaylist != null) {
					currentPlaylist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent2 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());			
					startService(intent2);
				}
				// When not playing, just move the current track
				else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();					
					}						
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
				// to OFF, announcing the new mode.
				switch (repeatMode) {
				case OFF : 
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS : 
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default :
					break;
				}
			}
		}
	}  
	
	/**
	 * Looked up once and cached; onStop does not clear this one.
	 */
	private TextView getTimeCurrentView() {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		return timeCurrentView;
	}
	
	private void setTimeCurrent(String s) {
		TextView textView = getTimeCurrentView();
		if (textView != null)
			textView.setText(s);
	}
	
	private TextView getTimeTotalView() {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		return timeTotalView;
	}
	
	private void setTimeTotal(String s) {
		TextView textView = getTimeTotalView();
		if (textView != null) 
			textView.setText(s);
	}		
	
	/**
	 * Cached like the time views, but onStop and playTrack clear it, forcing a fresh lookup.
	 */
	private TextView getTrackTitleView() {
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		return trackTitleView;
	}			
	 
	private void setTrackTitle(String s) {
		// statusText is updated even when the view is missing, so the saved state and the no_track
		// checks still see the latest title.
		statusText = s;
		TextView textView = getTrackTitleView();
		if (textView != null)
			textView.setText(s);
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when visible is requested and this
	 * screen's playlist is the service's, play in every other case.
	 */
	private void setPlayPauseVisible(boolean visible) {
		boolean playPauseVisible = visible && isPlayingPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {			
			if (playPauseVisible)
				playButton.setVisibility(View.GONE);
			else 
				playButton.setVisibility(View.VISIBLE);
		}			
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {			
			if (playPauseVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else 
				pauseButton.setVisibility(View.GONE);
		}			
	}		
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks whichever shuffle submenu entry matches getShuffleMode each time the menu opens.
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
	    		if (modeItem != null)
					modeItem.setChecked(true);	
			}
		}
		
		// repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Repeat defaults to the off entry and moves to the single or all entry for
				// ONE_TRACK or ALL_TRACKS.
				int menuItemId = R.id.repeat_mode_off;

				switch(getRepeatMode()) {
				case ONE_TRACK : {menuItemId = R.id.repeat_mode_single; break;}
				case ALL_TRACKS : {menuItemId = R.id.repeat_mode_all; break;}
				default : break;
				}
				
				MenuItem modeItem = subMenu.findItem(menuItemId);
	    		if (modeItem != null)
					modeItem.setChecked(true);	
			}
		}
		
		return super.onPrepareOptionsMenu(menu);		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items set result; anything left false falls through to the superclass, including
        // the two shuffle items, which change the mode without setting it.
        boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {		
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());			
				startService(intent);
			}
			result = true;
			break;
		case R.id.share:
			// Share text comes from the service when it has a track: listening_to with the title
			// unless that is no_track, plus the URI for a remote item. Otherwise the playlist's
			// current item is described; if the text is still empty the app name is shared.
			String nowPlayingText = "";			
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, title);
				
				AudioItem item2 = audioService.getCurrentItem();
				if ((item2 != null) && item2.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item2.uri;
				}
			}
			else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)){
				nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentItem());
			}
			
			if (nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId)) ;							
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        	startActivity(intent);
			result = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio550309.this, R.string.no_current_track, Toast.LENGTH_LONG).show();												
			result = true;
			break;
		case R.id.repeat_mode_all :
			// The repeat items act only with a playlist loaded; without one they fall through to
			// the superclass.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off :
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single :
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.shuffle_mode_off :
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on :
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			case R.id.refresh : {
				// The scroll position is saved before the rebuild so it can be restored when the
				// expanded list is shown.
				saveListPosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
		        result = true;
			} break;
		}
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
    }
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; 
	}

	// 
	// Long click
	//
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		// Menu entries encode their action in the group id and the track index in the item id;
		// onContextItemSelected decodes both with the same group numbers.
		final int groupNone = 0;
		final int groupRingtone = 1;
		final int groupNotification = 2;
		final int groupAlarm = 3;
		final int groupShare = 4;
		final int groupTrackInfo = 6;

		if ((currentPlaylist != null)
			&& currentPlaylist.isValidIndex(itemIndex)) {
			final AudioItem item = currentPlaylist.getItem(itemIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);				
				// Track info is offered only when the item exists; the header falls back to a
				// generic title otherwise.
				contextMenu.add(groupTrackInfo, itemIndex, groupNone, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtone needs both its switch and a phone; the other entries depend only on their
			// switches.
			if (ringtoneEnabled && hasPhone())
				contextMenu.add(groupRingtone, itemIndex, groupNone, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
	  	  		contextMenu.add(groupNotification, itemIndex, groupNone, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
	  	  		contextMenu.add(groupAlarm, itemIndex, groupNone, R.string.audio_context_menu_alarm_sound); 

			if (shareEnabled)
	            contextMenu.add(groupShare, itemIndex, groupNone, R.string.audio_context_menu_share);	
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		// The item id is the track index; -1 goes straight to the superclass.
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();	
			final int groupRingtone = 1;
			final int groupNotification = 2;
			final int groupAlarm = 3;
			final int groupShare = 4;
			final int groupTrackInfo = 6;
			
	        switch (groupId) {
	        // Track info stores the item and opens the progress dialog, whose preparation starts
	        // the fetch.
	        case groupTrackInfo : 
	        	if (currentPlaylist != null) {				    
				    AudioItem audioItem = currentPlaylist.getItem(itemId);
				    if (audioItem != null) {				    
						trackInfoItem = audioItem;
						showDialog(3);
				    }
	        	}
	        	break;
	        	
	        // The sound groups first need write-settings access, then storage permission; each
	        // step that must ask the user stores the pending request and resumes the chain from
	        // its callback.
	        case groupRingtone :
	        	if (ringtoneEnabled) {
	        		// See if we can write system ringtone settings
	        		if (canWriteSettings())
	        			setSoundWithPermission(groupRingtone, itemId);
	        		else
	        			requestWriteSettingsPermission(groupRingtone, itemId);
	        	}
	        	break;

	        case groupNotification :
	        	if (notificationEnabled) {
	        		if (canWriteSettings())
	        			setSoundWithPermission(groupNotification, itemId);
	        		else
	        			requestWriteSettingsPermission(groupNotification, itemId);
	        	}
	        	break;

	        case groupAlarm :
	        	if (alarmEnabled) {
	        		if (canWriteSettings())
	        			setSoundWithPermission(groupAlarm, itemId);
	        		else
	        			requestWriteSettingsPermission(groupAlarm, itemId);
	        	}
	        	break;
	        	
			// Shares the item's now-playing text, or the app name when that text is empty, as
			// plain text; a missing item or playlist gives a toast instead.
			case groupShare: {
				if (shareEnabled) {
					Intent intent = null;
					// Track name
					if (currentPlaylist != null) {				    
					    AudioItem audioItem = currentPlaylist.getItem(itemId);
					    if (audioItem != null) {				    
							String nowPlayingText = getNowPlayingText(audioItem);
	
				    		if (nowPlayingText.length() == 0)
				    			nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId)) ;							
				    		
							intent = new Intent(Intent.ACTION_SEND);		
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					    }
					    else
						   Toast.makeText(Audio550309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();   					    
					}
				    else {
						   Toast.makeText(Audio550309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();   	
				    }
					
				    if (intent != null)
			        	startActivity(intent);
				}
				break;
			}    

	    	// Download and play: builds the play intent the download should fire, with track
	    	// index, playlist id, manager preferences name, title and a pending intent that
	    	// reloads the playlist, and wraps it in an immutable PendingIntent. Fresh request
	    	// codes from IdGenerator keep these PendingIntents from matching and replacing each
	    	// other. The bound cache service queues the download with it; when unbound, a DOWNLOAD
	    	// action with autoplay is started instead.
	    	case 11: { // Download and play
	        	if (currentPlaylist != null) {				    
				    AudioItem audioItem = currentPlaylist.getItem(itemId);
		            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
	                    int requestCode = IdGenerator.next();
	                    Playlist playlist = currentPlaylist;
	                    String title = audioItem.title;

	                    Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
	                    playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
	                    playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
	                    if (playlist != null)
	                    	playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", playlist.id);
	                    playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
	                    		Audio550309_PlaylistManager.getPrefsName());
	                    if ((title != null) && !title.isEmpty())
	                    	playIntent.putExtra("com.EvleVex.extra.TITLE", title);
	                    Intent loadIntent = Audio550309_PlaylistManager.createLoadIntent(this, "Audio550309_playlist.json");
	                    playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
	                    		PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

	                    PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
	                    if (intent != null) {  
                            if (audioCacheService != null)
                            	audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
                            else {
              					Intent i = new Intent ("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              					i.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
              					i.putExtra("com.EvleVex.extra.AUTOPLAY", true);
              					i.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", intent);
              					startService(i);  
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                    	}
                    	else // Couldn't play 
							 Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();   	
		            }		                	
	        	}
	            break;
	    	}
	    	
	    	// Download only: the bound service downloads directly, otherwise a DOWNLOAD action
	    	// without autoplay is started. Uncacheable items and live streams are ignored.
	    	case 12 : // Download
	        	if (currentPlaylist != null) {				    
				    AudioItem audioItem = currentPlaylist.getItem(itemId);
		            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
	                    if (audioCacheService != null)
	                    	audioCacheService.download(audioItem.uri);
	                    else {
	                		Intent i = new Intent ("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                		i.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
	                		i.putExtra("com.EvleVex.extra.AUTOPLAY", false);
	                		startService(i);              	                    		
	                    }
		            }
	        	}
	            break;

	    	// Cancelling needs the bound cache service; without it nothing happens.
	    	case 13 : // Cancel download
	            if ((currentPlaylist != null) && (audioCacheService != null)) {
				    AudioItem audioItem = currentPlaylist.getItem(itemId);
				    if (audioItem != null)
				    	audioCacheService.cancelDownload(audioItem.uri);
	            }
	            break;
	            
	    	// Both play entries go through playTrack, as a row tap does.
	    	case 14 :        			    		    			
			case 15 : // Play
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;
					
	    	// Pause and stop act only when the selected row is the current track of the list the
	    	// service holds; other rows are ignored.
	    	case 16 : { // Pause
				if ((audioService != null) && (currentPlaylist != null)
						&& currentPlaylist.isSameAs(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				
					Intent intentPause = new Intent(audioService.getPauseAction(), null, Audio550309.this, audioService.getClass());			
					startService(intentPause);     	
				}
	        	break;
	        }	        
	        
			case 17 : { // Stop
				if ((audioService != null) && (currentPlaylist != null)
						&& currentPlaylist.isSameAs(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				
					Intent intentStop = new Intent(audioService.getStopAction(), null, Audio550309.this, audioService.getClass());			
					startService(intentStop);     	
				}
        		break;
			}    			            
        	
	    	// Reset progress: for the track now in the service it also seeks to 0; in both cases
	    	// the cached progress is set to 0 when the cache service is bound, and the list is
	    	// redrawn when something changed. Nothing happens without the audio service.
	    	case 18 : // Reset progress
	            if ((audioService != null) && (currentPlaylist != null)) {
					boolean refreshList = false;

					if (currentPlaylist.isSameAs(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
						refreshList = true;
					}
					else if (audioCacheService != null) {
    			    	audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
    			    	refreshList = true;
	                }
	        	
					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}					                	
				}
	            break;
	            
	    	// Deletes the cached copy through the bound service, or with a DELETE action when
	    	// unbound.
	    	case 19 : // Delete from cache				    		
	        	if (currentPlaylist != null) {				    
				    AudioItem audioItem = currentPlaylist.getItem(itemId);
		            if (audioItem != null) {				            
		                if (audioCacheService != null)
		                	audioCacheService.deleteCached(audioItem.uri);
		                else {
		              		Intent i = new Intent ("com.EvleVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		              		i.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
		              		startService(i);              	                    		
		                }
		            }
	        	}
	    		break;

	    	default:
	    		return super.onContextItemSelected(item);
	        }
	        // Every handled group reports the selection as consumed.
	        return true;
		}
        return super.onContextItemSelected(item);            
	}	

	@Override
	public final void onItemClick(int position) {
    	// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
    	if (position < 0)
    		return;

		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}	
	
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int swatchTextColor) {
		// -1 means no swatch: the background is left unchanged, but the icons are still
		// recoloured.
		if (paletteColor != -1) {
			toolbarSwatch = paletteColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatch);
		}
		
		applyThemeColors(swatchTextColor);
	}
	
	/**
	 * Picks primaryColor from the toolbar theme when passed -1, or uses the swatch text colour.
	 * accentColor starts equal to it and is replaced by the theme's secondary colour for that
	 * primary when the toolbar theme attribute resolves. Playback buttons and texts get
	 * primaryColor, shuffle and repeat get accentColor; updateShuffleIcon and updateRepeatIcon
	 * later retint those two by mode.
	 */
	private void applyThemeColors(int swatchTextColor) {
		if (swatchTextColor == -1) { // custom
			int palette = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (palette != 0)
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, palette));				
		}
		else
			primaryColor = swatchTextColor;
		accentColor = primaryColor;
		int palette = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (palette != 0) {
			Context themeId = ThemeUtils.getThemedContext(this, palette);
			accentColor = ThemeUtils.getSecondaryColor(themeId, primaryColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView!=null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); 
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView!=null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);		
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Stores the info fetch, the last failing URL, the dialog state and contents, the refresh
	 * flags and the title so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save info we're currently showing
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is written.
		if (showingTrackInfo) {	
			if (trackInfoView != null) {	
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);			
				}
			}								
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Asks the manager to load the saved list from the named file, passing the maximum acceptable
	 * age in milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromService(long maxAgeMilliseconds) {
        Intent intent = new Intent(
			"com.EvleVex.Audio550309.PlaylistManager.action.LOAD",
			null,
			Audio550309.this,
			Audio550309_PlaylistManager.class);

        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550309_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent); 		
	}
	
}
