/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast and as a status kept both in a field and in
 * SharedPreferences, so other components can poll it through the static is... helpers. LOAD reads
 * a file through PlaylistLoader, rejects it when it is older than the requested maximum age, and
 * publishes it as the static currentPlaylist. EXPAND and SAVE work on that shared playlist, so a
 * load or a setCurrentPlaylist call must come first. CANCEL is caught on the main thread in
 * onStartCommand, and the worker checks the resulting flags after each step.
 */
package com.EvleVex;

import static com.EvleVex.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.EvleVex.Playlist.PlaylistExpander;
import com.EvleVex.Playlist.PlaylistLoader;
import com.EvleVex.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio409589_PlaylistManager extends IntentService {
	
	/**
	 * With its trailing dot removed, this is also the name of the SharedPreferences file that
	 * putStatus writes and getStatus reads.
	 */
	static final String ACTION_PREFIX = "com.EvleVex.Audio409589.PlaylistManager.";
	static final String LOAD = "com.EvleVex.Audio409589.PlaylistManager.action.LOAD";
	static final String EXPAND = "com.EvleVex.Audio409589.PlaylistManager.action.EXPAND";
	static final String SAVE = "com.EvleVex.Audio409589.PlaylistManager.action.SAVE";
	static final String CANCEL = "com.EvleVex.Audio409589.PlaylistManager.action.CANCEL";
	static final String PLAYLIST_LOADED_BROADCAST = "com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = "com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST = "com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST = "com.EvleVex.Audio409589.PlaylistManager.broadcast.ERROR";
	static final String FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS_PARAM = "com.EvleVex.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** SharedPreferences key of the stored status. */
	static final String STATUS_PREF = "STATUS";
	/**
	 * Used when a LOAD intent has no MAX_AGE extra; 86400000 ms is 24 hours.
	 */
	static final long MAX_AGE_DEFAULT = 86400000L;
	
	public Audio409589_PlaylistManager() {
		super("Audio409589_PlaylistManager");
	}
	
	/** Returns an Intent to load a playlist, sets MAX_AGE parameter to 0; a playlist with
	 *  the provided filename will be loaded even if it's very stale. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio409589_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE, 0l);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader ends cancelled without failing, it returns null and leaves the
	 * status at LOADING for onHandleIntent to resolve. The new loader is stored in the field so
	 * onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMs) {
		playlistLoader = new PlaylistLoader();	
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();	
				playlistLoader.load(this, filename);		
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example with the default maximum of 86400000: a timestamp 90000000 ms before
					// now gives age 90000000, which exceeds it, so the playlist is STALE. A
					// timestamp later than now gives a negative age and is also STALE.
					long playlistAge = now - playlistLoader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeInMs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMs)) {
						setStatus(STALE);
						return null;
					} else {
						Playlist playlist = playlistLoader.getPlaylist(this);
						setStatus(FRESH);
						// AudioService is told before onHandleIntent broadcasts or checks for
						// cancellation, so it can receive a playlist whose request is then
						// reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
				// it apart from a read error.
				setStatus(NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return null;
	}
	
	/** Returns the status as stored in SharedPreferences under "com.EvleVex.Audio409589.PlaylistManager".
	 *  Doesn't check whether the status was set in a currently running PlaylistManager. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as putStatus. A stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio409589_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Writes plist to filename through a new PlaylistLoader. A null playlist, a null or empty
	 * filename, or an IOException ends at ERROR_SAVING with an error broadcast carrying the
	 * filename. Success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		if (plist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Stored in the field while the status is SAVING, so onDestroy leaves this loader's
			// state alone.
			playlistLoader = new PlaylistLoader(plist);		
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds the STATUS extra of this instance's broadcasts. The preference copy is what
	 * the static getStatus and is... helpers read from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		// LocalBroadcastManager delivers only to receivers in this process. broadcaster is set in
		// onCreate, which runs before any intent is handled.
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to getStatus before
				// the following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the name of the status set just before each call; FILENAME and
	 * PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction(ERROR_BROADCAST);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(STATUS_PARAM, status.name());
		if (filename != null)
			errIntent.putExtra(FILENAME, filename);
		if (playlistId != null)
			errIntent.putExtra(PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pstatus = getStatus(context);
		return pstatus == LOADING || pstatus == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pstatus = getStatus(context);
		return pstatus == SAVING || pstatus == EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Runs when the service stops, including after the stopSelf in onStartCommand. A loader is
		// marked cancelled unless a save is under way, and a pending or running expander is
		// cancelled.
		if (status != SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = LoaderState.CANCELLED;
		}	
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/** This method is invoked on the worker thread with a request to process.
	 *  Only one Intent is processed at a time, but the processing happens on
	 *  a worker thread that runs independently from other application logic.
	 *  So, if this code takes a long time, it will hold up other requests to
	 *  the same Service, but it will not hold up anything else.
     *  When all requests have been handled, the Service stops itself. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(LOADING);			
				String filename = intent.getStringExtra(FILENAME);
				// createLoadIntent always passes 0 here, which accepts a playlist of any age.
				long maxAgeInMs = intent.getLongExtra(MAX_AGE, MAX_AGE_DEFAULT);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeInMs);
					// Cancellation is checked before the result, so even a playlist that loaded
					// fresh is reported as CANCELLED_LOADING when CANCEL arrived meanwhile.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {	
							Intent loadIntent = new Intent();
							loadIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = newPlaylist; // this is a static in PlaylistManager
							loadIntent.putExtra(FILENAME, filename);
							loadIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(loadIntent);
						}
						return;
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Reached when no playlist came back without cancellation. The status then tells
				// why: STALE, NOT_FOUND or ERROR_LOADING.
				Intent resultIntent = new Intent();
				resultIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(STATUS_PARAM, status.name());
				resultIntent.putExtra(FILENAME, filename);
				broadcaster.sendBroadcast(resultIntent);
			} else if (EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist ePlaylist = null;
				// Expansion starts from the shared playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist. With none, the request ends as ERROR_EXPANDING with no id.
				ePlaylist = currentPlaylist;
				if (ePlaylist != null) {
					final String playlistId = ePlaylist.id;
					String[] filenames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypeStrings = null;
					
					// Each of the four ids must name a string array resource. A missing extra
					// defaults to 0, which getStringArray cannot resolve and answers with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(FILENAME);
					// Saving needs both the flag and a filename other than the empty string. A
					// null filename passes this test, and savePlaylist then ends at ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(expandedFilename) && 
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, ePlaylist.id);
						return;
					} else if (ePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(ePlaylist.id, ePlaylist.name);
							if (playlistExpander != null) {
								filenames = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypeStrings = res.getStringArray(trackTypesResId);	
								// The expanded playlist keeps the source playlist's folder, owner
								// class, and shuffle and repeat modes.
								playlistExpander.folder = ePlaylist.folder;
								playlistExpander.ownerClassName = ePlaylist.ownerClassName;
								playlistExpander.shuffleMode = ePlaylist.shuffleMode;
								playlistExpander.repeatMode = ePlaylist.repeatMode;
								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					
					// A cancelled expander wins over any result; otherwise a null result means the
					// expansion failed.
					if (playlistExpander != null && playlistExpander.isCancelled()) { 
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {			
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {	
							Intent expandBroadcast = new Intent();
							expandBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;
							expandBroadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandBroadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves whatever the shared playlist holds; savePlaylist reports ERROR_SAVING when
				// it is null or the filename is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			} else if (CANCEL.equals(action)) {
				// handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect at once instead of waiting behind the request the worker is handling. The CANCEL
		// intent still goes to super and later reaches onHandleIntent, which does nothing with it.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED;
			}	
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}	
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Volatile because the main thread reads these in onStartCommand and onDestroy while the
	 * worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by CANCEL on the main thread; LOAD and EXPAND check it on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and is shared through the static
	 * accessors.
	 */
	private static Playlist currentPlaylist = null;
}
