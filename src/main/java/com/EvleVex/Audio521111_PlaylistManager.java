/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts whose extras
 * carry the status name, file name or playlist id. Every status change goes through setStatus,
 * which keeps it in a volatile field and also commits it to private shared preferences, so
 * readStatus and the static is... helpers can query it without a service instance. A successfully
 * loaded or expanded playlist is kept in the static currentPlaylist, which expand and save then
 * read, so both need a prior load or setCurrentPlaylist. Cancel requests are acted on in
 * onStartCommand, which flags the running loader and expander.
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

public class Audio521111_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.EvleVex.Audio521111.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.EvleVex.PlaylistManager.";

	public static final String 
			ACTION_LOAD   = ACTION_PREFIX + "action.LOAD",
			ACTION_SAVE   = ACTION_PREFIX + "action.SAVE",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
			
			BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

	public static final String
			EXTRA_FILENAME                  = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			EXTRA_STATUS                    = EXTRA_PREFIX + "extra.STATUS",
			EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Drops the trailing dot of ACTION_PREFIX to name the preferences file that saveStatus and
	 * readStatus share.
	 */
	private static final String PLAYLIST_MANAGER = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String
			SHARED_PREFS_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so the playlist outlives this service instance, which an IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in a field, not a local, so onStartCommand and onDestroy can mark a running load as
	 * cancelled; savePlaylist reuses the same field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	public Audio521111_PlaylistManager() {
		super("Audio521111_PlaylistManager");
	}
	
	/**
	 * A maxAge of 0 makes loadPlaylist skip its staleness test, which only runs when maxAge > 0.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio521111_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore age
		return i;
	}
	
	/**
	 * Runs on the main thread, so a cancel reaches a load or expansion already running on the
	 * worker; the cancel intent is still passed to super and queued, and onHandleIntent then does
	 * nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId); 
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while SAVING, so a save in progress is not marked cancelled when
	 * the service shuts down.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a playlist older than one day (24 × 60 × 60 × 1000 = 86400000
				// ms) is treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Any of the three cancel flags wins over the load result, so a cancelled load
					// is reported as CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra(EXTRA_STATUS, status.name());
						notifyIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(notifyIntent);
					} else if (playlist != null) {
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						notifyIntent.putExtra(EXTRA_FILENAME, fileName);
						notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(notifyIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExp = false;
				Playlist playlist = null;
				// Copies the static field once, so a setCurrentPlaylist call during expansion
				// cannot change the source part way through.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {
					String playlistId = sourcePlaylist.id;
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four array ids.
					int	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off, but a null name does not: with the flag set,
					// savePlaylist gets null and reports ERROR_SAVING.
					saveAfterExp = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
						
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander takes the source playlist's folder, owner and modes
								// before the resource arrays are applied.
								expander.folder = sourcePlaylist.folder;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is tested before the null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(notifyIntent);
						}
						
						// Saving moves the status from EXPANDED on to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExp)
							savePlaylist(playlist, fileName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty name
				// ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the playlist is stale, not found, unreadable, or failed or cancelled
	 * after open. A failure sets ERROR_LOADING; a cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String loadFileName, long maxAge) {
		Playlist newPlaylist = null;
	
		// Stored in the field before load starts, so a cancel arriving during the load can reach
		// it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// The time is taken before loading, so age counts from the request. Example:
				// maxAge 86400000 and a timestamp 25 hours back gives an age of 90000000, which is
				// over maxAge, so the result is STALE; a timestamp in the future gives a negative
				// age and is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, loadFileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}
					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A load that was cancelled without failing returns null here and sets no new
				// status.
				return newPlaylist;
			} catch (FileNotFoundException ex) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached from a catch; FileNotFoundException is caught first because it is a
			// subclass of IOException and would otherwise be reported as ERROR_LOADING.
			setStatus(newStatus);
		}
		
		return newPlaylist;
	}
	
	/**
	 * Every change is persisted at once, so readStatus in other components sees the same value as
	 * the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREFS_STATUS, status);
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; because the status is
			// already SAVING, onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the matching broadcast goes out.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Without the key the result stays UNKNOWN; a stored name that is not a PlaylistStatus
			// constant makes valueOf throw IllegalArgumentException.
			if (sharedPreferences.contains(SHARED_PREFS_STATUS))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(notifyIntent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			notifyIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(notifyIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context whether or
	 * not the service is running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
}
