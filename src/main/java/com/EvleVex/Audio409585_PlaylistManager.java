/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reports each
 * outcome as a local broadcast, and records its progress as a PlaylistStatus in shared
 * preferences. LOAD reads a file through Playlist.PlaylistLoader, rejects it if it is too old, and
 * stores the result in the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources and can then save it. SAVE writes
 * currentPlaylist to a file. CANCEL is handled on the main thread, before queueing, by setting a
 * flag and cancelling the live loader or expander, which onHandleIntent checks afterwards.
 */
package com.EvleVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio409585_PlaylistManager extends IntentService {
	/**
	 * Actions are built from getActionPrefix when the class initializes, and they are sent through
	 * LocalBroadcastManager, so only receivers in this process see them.
	 */
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";

	/**
	 * The prefix without its trailing dot, "com.EvleVex.Audio409585.PlaylistManager".
	 * The static readers and setStatus must use this same file name.
	 */
	static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.'));
	private static final String PREF_KEY_STATUS = "STATUS";

	// one day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Returns "com.EvleVex.Audio409585.PlaylistManager." with a trailing dot. It uses only
	 * literals, so the static field initializers above can call it even though it is declared
	 * after them.
	 */
	public static String getActionPrefix() {
		String appPackage = "com.EvleVex";
		String audioId = "Audio409585";
		String managerName = "PlaylistManager";
		return appPackage + "." + audioId + "." + managerName + ".";
	}
	
	/**
	 * This is static so it outlives each service instance. It is written by
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist, and it is read by
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only CANCEL sets this, and nothing in this class clears it. Once it is set, later LOAD and
	 * EXPAND intents in the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * broadcastError and broadcastPlaylistNotLoaded send this value's name as EXTRA_STATUS, so
	 * setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio409585_PlaylistManager() {
		super("Audio409585_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is doing the save, so it is not marked cancelled here. The
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so CANCEL can reach an
		// operation still running in onHandleIntent. The intent still goes to super and is queued,
		// but no branch of onHandleIntent matches it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist expandedPlaylist = null;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day when the extra is absent. createLoadIntent passes 0,
				// which turns off the age check in loadPlaylist.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation is checked even when a playlist came back, so a cancelled load
					// is never published. The expander check covers a cancel during an earlier
					// EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This is reached when loadPlaylist returned null without a cancel, and the
				// broadcast carries the status it left, such as STALE, NOT_FOUND or ERROR_LOADING.
				broadcastPlaylistNotLoaded(filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot keeps the base fixed even if the static field changes during
				// expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String base_playlist_id = playlist.id;
				
				final int res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int res_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int res_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String playlist_file = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename keeps the flag as sent, but
				// savePlaylist then rejects null and reports ERROR_SAVING.
				final boolean save_after_expansion = 
					"".equals(playlist_file) ? 
					false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// A local method lets each early exit yield null. A cancel seen at its start sets
				// CANCELLED_EXPANDING and broadcasts, and the check that follows returns without
				// broadcasting again.
				expandedPlaylist = new Object() {
					Playlist expand() {
						Resources resources;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, base_playlist_id);
							return null;
						}
						if ((resources = getResources()) == null) 
							return null;
						// The expander is stored in the field before building, so a CANCEL
						// arriving on the main thread can reach it.
						if ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) == null) 
							return null;
						String[] files = resources.getStringArray(res_files);
						String[] titles = resources.getStringArray(res_titles);
						String[] descriptions = resources.getStringArray(res_descriptions);
						String[] track_types = resources.getStringArray(res_track_types);
						// The id and name come from the constructor. These copies carry the base
						// playlist's folder, owner class, shuffle and repeat modes into the
						// result.
						expander.folder = playlist.folder;
						expander.ownerClassName = playlist.ownerClassName;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						return expander.addTracks(files, titles, descriptions, track_types).build();
					}
					
				}.expand();
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					return;
				}
				
				// This catches a cancel that arrived while addTracks or build was running.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base_playlist_id);
					return;
				}
				// The order is: status EXPANDED, notify AudioService, broadcast (which also
				// replaces currentPlaylist), then the optional save. After a save, the persisted
				// status becomes SAVED or ERROR_SAVING.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist, base_playlist_id);
					if (save_after_expansion) {
						savePlaylist(expandedPlaylist, playlist_file);
					}
					return;
				}
				// This is reached when getResources or build returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, base_playlist_id);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds now, which may be the result of an
				// earlier LOAD or EXPAND, or a playlist set through setCurrentPlaylist.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers tell failures
	 * apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String base_playlist_id) {
		Intent intent;
		(intent = new Intent()).setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (base_playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, base_playlist_id);
		}
		broadcastManager.sendBroadcast(intent);

	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent;
		(intent = new Intent()).setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}
	
	/**
	 * Besides broadcasting, this makes the playlist the shared currentPlaylist. Unlike the error
	 * broadcasts, it sends no status extra.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent;
			(intent = new Intent()).setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}

	}
	
	/**
	 * The broadcast carries only the new playlist's id. The base id passed in is not sent.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist, String base_playlist_id) {
		if (playlist != null) {
			Intent intent;
			(intent = new Intent()).setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}

	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one that wraps the playlist. Because status is SAVING,
			// onDestroy leaves it running.
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent;
		(intent = new Intent()).setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * now is captured before load, so age is measured from when loading began. For example, a
	 * timestamp 90,000,000 ms earlier against the 86,400,000 ms default gives STALE, and a future
	 * timestamp (age below 0) is also STALE. A max of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing status, leaving onHandleIntent to
				// set CANCELLED_LOADING.
				if(loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - loader.timestamp;
				if (max_age_millisecs > 0 && (age < 0L || age > max_age_millisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The status is kept in memory for broadcasts and also persisted, so static readers in other
	 * components can see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously on the worker thread, so the value is stored before the next
		// step or broadcast.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 disables the staleness check, so a saved playlist loads regardless of its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio409585_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These read the persisted status, so any ContextWrapper can query progress without an
	 * instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status;
		return (status = getStatus(c)) == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status;
		return (status = getStatus(c)) == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status;
		return (status = getStatus(c)) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = (PlaylistStatus.UNKNOWN);
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && (prefs.contains(PREF_KEY_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, status.name()));
		}
		return status;
	}
	
	/**
	 * Lets other code choose the base for a later EXPAND or the target of a later SAVE.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
