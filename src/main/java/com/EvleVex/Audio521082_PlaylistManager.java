/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in the field and in
 * SharedPreferences, so the static helpers readStatus, isLoading and isBusy can report progress
 * from any context. Outcomes go out as local broadcasts, with the status name attached on failure.
 * The static currentPlaylist, set by a successful load, expansion or setCurrentPlaylist, is the
 * input to EXPAND and SAVE, so one of these must come first.
 */
package com.EvleVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521082_PlaylistManager extends IntentService {

	/**
	 * Local broadcasts. LOADED carries the filename and playlist ID, NOT_LOADED the filename and
	 * status, EXPANDED the new ID, SAVED the filename, and ERROR the status plus whichever of
	 * filename and ID is known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.EvleVex.Audio521082.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_ERROR =
			"com.EvleVex.Audio521082.PlaylistManager.broadcast.ERROR";

	/**
	 * Handled in onHandleIntent. CANCEL is also intercepted in onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD =
			"com.EvleVex.Audio521082.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.EvleVex.Audio521082.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.EvleVex.Audio521082.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.EvleVex.Audio521082.PlaylistManager.action.CANCEL";

	/**
	 * The extra keys use a shorter prefix than the actions, so getPackagePrefix does not match
	 * them.
	 */
	private static final String EXTRA_FILENAME =
			"com.EvleVex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.EvleVex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread. cancelled is only ever set to true, so after a CANCEL every later
	 * LOAD or EXPAND on this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value persisted by setStatus. broadcastError and the NOT_LOADED broadcast read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio521082_PlaylistManager() {
		super("Audio521082_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521082_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the header read is cancelled or fails, or the file is stale, missing or
	 * unreadable. The recorded status tells these apart, except a cancelled header read,
	 * which leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with the default limit of 86400000 ms and a timestamp 3600000 ms
					// before currentTime, the age is 3600000 and the playlist is fresh. A
					// timestamp later than currentTime gives a negative age, which counts as stale
					// unless the limit is 0 or less.
					long ageMilliSeconds = currentTime - loader.timestamp;
					if (maxAgeMilliSeconds <= 0 || (
							ageMilliSeconds >= 0 &&
							ageMilliSeconds <= maxAgeMilliSeconds)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads what setStatus persisted, so a caller needs only a context, not a service instance.
	 * Returns UNKNOWN when nothing was stored. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.EvleVex.Audio521082.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys.
	 */
	public static String getPackagePrefix() {
		return "com.EvleVex.Audio521082.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio521082_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in loader so that onDestroy sees it. onDestroy leaves it alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences("com.EvleVex.Audio521082.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously. Every caller of setStatus runs on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which phase failed. A null filename or ID is left out of the
	 * intent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here and in isBusy, so both return true during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cut short. A load or expansion that is running or pending is
		// flagged cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && 
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		} 

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoading is true for the whole read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSeconds = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
				// Cancellation takes precedence over a loaded result. CANCEL, a cancelled loader,
				// or a cancelled expander left from an earlier EXPAND all give CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) { 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {

					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intent2);
					}
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist set, such as STALE or NOT_FOUND.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent2);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist != null) {
				// Captured here so the error broadcasts below name the playlist being expanded.
				String playlistID = playlist.id;
				Playlist expandedPlaylist = null;
				// An absent resource ID extra reads as 0, which names no resource.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty filename turns saving off. A null one leaves the extra in effect, and a
				// save with it ends in ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// Checked before any resources are read, so an earlier cancel skips the expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = 
									resources.getStringArray(descriptionsResID);
							String[] trackTypes = 
									resources.getStringArray(trackTypesResID);
							// The built playlist keeps the folder, owner and shuffle and repeat
							// modes of the one it replaces.
							expander.folder = playlist.folder;
							expander.ownerClassName = playlist.ownerClassName;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expandedPlaylist = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that lands during addTracks or build wins over a built playlist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(intent2);
					}
					// Saving replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING, and
					// sends its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				// With no current playlist, the error broadcast carries neither filename nor ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist stores SAVING again, or ERROR_SAVING when the playlist or filename is
			// missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel expanding
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still reaches super.onStartCommand, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
