/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intent actions, and reports each outcome through local broadcasts. Each status change
 * goes both into a volatile field and into private shared preferences under the key "STATUS", so
 * the static query methods can read progress from any context. A loaded or expanded playlist is
 * kept in a static field that later EXPAND and SAVE requests read, so those only have something to
 * work on after a load has succeeded. Cancel requests are handled in onStartCommand on the main
 * thread, and the worker checks the resulting flags after loading or expanding.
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

public class Audio550309_PlaylistManager extends IntentService {
	
	/**
	 * Set only by a CANCEL action and never reset on this instance; volatile because the main
	 * thread writes it and the worker thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it to report why a step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker creates these objects while onStartCommand and onDestroy read
	 * and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager mgr = null;
	
	/**
	 * Static so that it outlives a single service instance and carries a playlist from a LOAD to
	 * later EXPAND or SAVE requests.
	 */
	static private Playlist currentPlaylist;

	public Audio550309_PlaylistManager() {
		super("Audio550309_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.EvleVex.Audio550309.PlaylistManager.action.LOAD", null, context,
				Audio550309_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which only applies
		// when the value is above 0; the 24-hour default in onHandleIntent applies only when this
		// extra is absent.
		long maxAge = 0;
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
	}
	
	/**
	 * Returns null on every failure, and the status records why. If the loader failed without
	 * throwing, the status is ERROR_LOADING; if it is cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// The time is taken before the load so that the file age is measured from when the
			// request started.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// Example: currentTime 10000 and timestamp 4000 give fileAge 6000, so a maximum of
			// 5000 marks it STALE; a negative age, meaning a timestamp after the start time, is
			// also treated as stale.
			long fileAge = currentTime - playlistLoader.timestamp;
			if (maxAgeMillis > 0 &&
					(fileAge < 0 || fileAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent sends its broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; because the value lives in preferences, it
	 * reflects the last recorded step even when no request is running.
	 */
	static PlaylistStatus getStatus(ContextWrapper app) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = app.getSharedPreferences("com.EvleVex.Audio550309.PlaylistManager",
				Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	/**
	 * Returns the preferences name followed by a dot, while the reads and writes in this class use
	 * the name without the dot.
	 */
	public static String getPrefsName() {
		return "com.EvleVex.Audio550309.PlaylistManager"
				+ "." ;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it moves
	 * through SAVING to SAVED and a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if the save
	 * throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced by one that wraps the playlist, and because the status is SAVING,
		// onDestroy leaves it alone.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
		// mgr is assigned in onCreate, so this relies on the service having been created first.
		mgr.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.EvleVex.Audio550309.PlaylistManager.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The STATUS extra reads the field, so each caller sets the status before calling this
		// method, and every call in this class does.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		mgr.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is updated first, and then the value is persisted for the static readers.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.EvleVex.Audio550309.PlaylistManager",
				Context.MODE_PRIVATE);
	    if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
				editor.putString(key, status.name());
		        // commit writes synchronously, so the stored status is current before the next
		        // step runs.
		        editor.commit();
			}
	    }
	}
	
	static boolean isExpanding(ContextWrapper app) {
		return getStatus(app) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mgr = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, which lets an in-progress save finish when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
		// instead of waiting behind the running request; the intent is still passed to super and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.EvleVex.Audio550309.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.EvleVex.Audio550309.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
			// it right away.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24L*3600*1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any cancellation overrides the load result, replacing whatever status loadPlaylist
			// set with CANCELLED_LOADING.
			if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent revisedIntent = new Intent();
						revisedIntent
								.setAction("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_LOADED");
						revisedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers calling
						// getCurrentPlaylist see the new one.
						Audio550309_PlaylistManager.setCurrentPlaylist(playlist);
						revisedIntent
								.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
						revisedIntent
								.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						mgr.sendBroadcast(revisedIntent);
					}
					return;
				}
				Intent revisedIntent = new Intent();
				revisedIntent
						.setAction("com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				revisedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here tells receivers why the load failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				revisedIntent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
				revisedIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
				mgr.sendBroadcast(revisedIntent);
				return;
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
		} else if ("com.EvleVex.Audio550309.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Audio550309_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				String playlistId = playlist.id;
				int filesRes = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRes = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsRes = intent
						.getIntExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesRes = intent
						.getIntExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
				// A null filename passes this check because only the empty string is excluded;
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				Playlist expandedPlaylist = null;
				// Checks for a cancel that arrived before expansion started, so no work is done.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] pFiles = res.getStringArray(filesRes);
							String[] pTitles = res.getStringArray(titlesRes);
							String[] pDescriptions = res.getStringArray(descriptionsRes);
							String[] pTrackTypes = res.getStringArray(trackTypesRes);

							// Copies folder, owner, shuffle and repeat settings from the current
							// playlist, so that the expanded playlist keeps them alongside the
							// tracks read from the resource arrays.
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.folder = playlist.folder;
							expander.ownerClassName = playlist.ownerClassName;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							
							expandedPlaylist = expander.addTracks(pFiles, pTitles, pDescriptions, pTrackTypes).build();
						}
					}
				}
				// A cancel that arrives during expansion takes precedence over a playlist that was
				// built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order matters: AudioService is notified, then the current playlist is
					// replaced and broadcast, and only then does the optional save move the status
					// on from EXPANDED to SAVING and SAVED.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(
								"com.EvleVex.Audio550309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio550309_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						mgr.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}	
			} else {
				// Reached when no playlist has been loaded or expanded yet.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;				
			}
		} else if ("com.EvleVex.Audio550309.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist ends in ERROR_SAVING.
			Playlist playlist = Audio550309_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.EvleVex.Audio550309.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
}
