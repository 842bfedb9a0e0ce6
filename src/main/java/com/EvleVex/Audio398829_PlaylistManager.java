/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * phase is recorded as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so other components can query it through readStatus and the isLoading,
 * isExpanding and isSaving helpers even when no service instance exists. Results go out through
 * LocalBroadcastManager: a loaded or expanded playlist is kept in the static currentPlaylist and
 * only its id is broadcast, while failures send BROADCAST_ERROR or BROADCAST_PLAYLIST_NOT_LOADED
 * with the status name. An expand or save job reads currentPlaylist, so it needs a prior load or
 * setCurrentPlaylist. Cancellation arrives on the main thread in onStartCommand and sets flags
 * that the worker checks after each long step.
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

//------------------------------------------------------------------------------------------------
// -- PlaylistManager supports running load operations (and subsequent expanding/saving operations)
// using IntentService in a background thread.
//------------------------------------------------------------------------------------------------
public class Audio398829_PlaylistManager extends IntentService {
// ---- constants ----
	static final String ACTION_LOAD            = "com.EvleVex.Audio398829.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND          = "com.EvleVex.Audio398829.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE            = "com.EvleVex.Audio398829.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL          = "com.EvleVex.Audio398829.PlaylistManager.action.CANCEL";

	/**
	 * The four *_RES_ID extras name string-array resources that an expand job reads; each defaults
	 * to 0 when absent.
	 */
	static final String EXTRA_STATUS          = "com.EvleVex.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME        = "com.EvleVex.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID    = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID   = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID     = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * getActionPrefix returns a constant literal, so calling it during static initialization is
	 * fine; all five broadcast actions share that prefix.
	 */
	static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * The status lives under this preferences file and key so it outlasts the service instance and
	 * can be read from any ContextWrapper.
	 */
	static final String STORE_PREFS_NAME = "com.EvleVex.Audio398829.PlaylistManager";
	static final String STORE_PREFS_STATUS = "STATUS";
	// ---- constants ----

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * The same field holds the loader for a load and for a save, which is why onDestroy checks
	 * status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Shared by every instance and by callers through the static accessors; expand replaces it
	 * with the expanded playlist.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
	/**
	 * Each of these helpers reads the persisted status, so it reflects the last setStatus call by
	 * any instance.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) { 
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	static boolean isSaving(ContextWrapper context) { 
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.EvleVex.Audio398829.PlaylistManager.";
	}

	public Audio398829_PlaylistManager() {
		super("Audio398829_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper below uses this manager, so none of them may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel any load/expand operation in progress -
		// a save operation in progress is not cancelled here.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status is, unlike the loader above.
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a loader
		// or expander that the worker thread is still running.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// cancel any operation in progress so we can finish in a timely fashion.
				if(playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// max age 0 means do not check age
				// default max age is 1 day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				
				// A missing or empty filename stops the job before any loader is created and
				// reports ERROR_LOADING.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) { // check for cancellation -
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					// let everyone know we were cancelled.
					broadcastError(filename, null);
					return;
				}
				
				if(loadedPlaylist != null) {
					if(loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist; // the playlist stays in memory, the broadcast only carries its id -
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null result means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING, and
					// that name is sent here as EXTRA_STATUS.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a later reassignment of currentPlaylist does not change the
				// playlist this job expands.
				final Playlist pl = currentPlaylist;

				if(pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				boolean save = false;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only by the boolean extra; a null filename passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}
				
				// A cancel that arrived before this job started ends it before any resources are
				// read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// let everyone know we were cancelled.
					broadcastError(null, pl.id);
					return;
				}
				else if(pl != null) {
					Resources res = getResources();
					if(res != null) {
						// Stored in the field rather than a local so onStartCommand and onDestroy
						// can cancel it while tracks are being added.
						expander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if(expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copied from the source playlist so the expanded one keeps its
							// folder, owner class and shuffle and repeat modes.
							expander.folder = pl.folder;
							expander.ownerClassName = pl.ownerClassName;
							expander.shuffleMode = pl.shuffleMode;
							expander.repeatMode = pl.repeatMode;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if(expander != null && expander.isCancelled()) { // check for cancellation -
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// let everyone know we were cancelled.
					broadcastError(null, pl.id);
					return;
				}
				
				if(expandedPlaylist != null) { 
					setStatus(PlaylistStatus.EXPANDED);
					
					// notify the audio service -
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist; // the playlist stays in memory, the broadcast only carries its id -
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// let everyone know there was an error - 
					broadcastError(null, pl.id);
					
					// if expanding failed, we will not save the playlist.
					return;
				}

				// save the expanded playlist -
				if(save)
					savePlaylist(expandedPlaylist, filename);
			}
			else if(ACTION_SAVE.equals(action)) {
				// If nothing has been loaded or expanded, pl is null and savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand.
			}
		}
	}
		
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * fresh; every other outcome returns null and, except on cancellation, leaves a matching
	 * status.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				// now is read before load, so the time spent loading is not added to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if(playlistStore.isCancelled()) {
					// cancelled - nothing is returned
				}
				else if(playlistStore.isFailed()) {
					// a failed load is reported as a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					final long playlistAge = now - playlistStore.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
					// maxAge and the status becomes STALE; a timestamp in the future gives a
					// negative age and is also STALE; maxAge 0 skips both tests.
					if(maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
					
						loadedPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before the caller sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return loadedPlaylist;
	}
		
	/**
	 * Any path that does not reach the successful return falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if(pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore and setting SAVING first means onDestroy will not cancel
			// this save.
			playlistStore = new Playlist.PlaylistLoader(pl);
			if(playlistStore != null) {
				try {
					playlistStore.save(this, filename);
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
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the final status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Updates the field for this instance's broadcasts and the preferences for the static readers.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		storeStatus(STORE_PREFS_STATUS, status);
	}
	
	private void storeStatus(final String prefsKey, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(STORE_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString(prefsKey, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after setStatus returns sees the new value.
				e.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(STORE_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STORE_PREFS_STATUS)) {
			String name = prefs.getString(STORE_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	/**
	 * Builds an explicit intent for this service with max age 0L, so the load it starts skips the
	 * staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio398829_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
