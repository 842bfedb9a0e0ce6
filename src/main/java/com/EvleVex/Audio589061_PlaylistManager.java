/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. onHandleIntent
 * dispatches on the intent action: loading goes through a PlaylistLoader, expanding builds a new
 * playlist from string-array resources with a PlaylistExpander, and saving writes the static
 * current playlist. Every status change is kept both in a volatile field and in private
 * SharedPreferences, so the static helpers can report progress to other components. Cancel
 * requests are caught in onStartCommand on the main thread and flag whichever loader or expander
 * is in flight.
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

/**
 * A service for loading, expanding and saving playlists in the background.
 */
public class Audio589061_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of the static accessors. A successful load or expand
	 * replaces it, and both expand and save read from it, so a load must succeed before either of
	 * those can do anything.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_PREFIX = "com.EvleVex.Audio589061.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.EvleVex.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// SharedPreferences keys
	private static final String STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000, the default freshness limit when a load intent carries no max-age
	 * extra.
	 */
	private static final long MILLISECS_IN_DAY = 86400000;
	
	private static final String PREFS_NAME = "com.EvleVex.Audio589061.PlaylistManager";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by
	 * this same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced for each load or save so a cancel from the main thread reaches the operation
	 * currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Create an Intent for loading the playlist in the background.
	 * @param context Context to create the Intent for.
	 * @param filename Filename of playlist to load.
	 * @return Intent for loading the playlist in the background.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent, so it can only be delivered to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589061_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 loads the playlist regardless of its age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Reads the last persisted status, so it works even when the service is not running; with no
	 * stored key it returns UNKNOWN. A stored string that is not a constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(STATUS)) {
        		status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return status;
	}
	
	public Audio589061_PlaylistManager() {
		super(Audio589061_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Load the playlist. If it's fresh then hand it to the AudioService.
	 * @param filename Filename to load playlist from.
	 * @param maxAgeMilliSecs Max age in milliseconds that the playlist can be and still
	 * considered "fresh". Playlists older than this are considered "stale".
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns null when the file is missing, unreadable, stale, cancelled or failed. Status
		// records which, except on cancel, where it is left unchanged.
		long now;
		long age;
		
		Playlist playlist = null;
		// Assigned before loading so onStartCommand can cancel this loader while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// Playlist might be stale if loader was cancelled or loader failed to
		    	// load the timestamp.
		    	if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
		    	}
				else {
			    	// Example: with maxAgeMilliSecs 86400000 and a timestamp two days old, age is
			    	// about 172800000, which is above the limit, so the status becomes STALE and
			    	// null is returned. A max age of 0 skips the check completely.
			    	age = now - loader.timestamp;
			    	// age < 0 should not happen because timestamp should be in the past.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	// AudioService receives the playlist before any broadcast is sent.
				    	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or an empty or null filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it writes the playlist through a loader and broadcasts PLAYLIST_SAVED
	 * on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the loader field, so a cancel request can mark it cancelled. onDestroy skips
		// cancelling while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
	    	// The playlist was successfully saved, so send broadcast.
	    	broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * These checks read the persisted status, so they report the last recorded step rather than
	 * the live field.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method depends on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Attempt to cancel any current operation.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			// Cancelling is skipped while saving, so a save that has started is left to finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles requests to load, expand or save the playlist and reports the
	 * outcome by local broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Set before validation, so the load counts as in progress from the moment the request
        	// is taken.
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// createLoadIntent always supplies 0, so the one-day default applies only to intents
        	// built elsewhere.
        	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        			MILLISECS_IN_DAY);
        	
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
    		
        	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	    	// Checked after loading, because a cancel can arrive while load() runs. loadPlaylist
	    	// leaves the status unchanged on cancel, so it is set here.
	    	if (cancelled || 
	    			(loader != null && loader.isCancelled()) || 
	    			(expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
			// The status extra tells receivers why: STALE, NOT_FOUND, or ERROR_LOADING (also when
			// the loader failed).
			if (playlist == null) {
		    	// Send a broadcast that the playlist was not loaded.
		    	Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// Carries the reason loadPlaylist recorded.
		    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	
	    		broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
		    	broadcastPlaylistLoaded(playlist, filename);
			}
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist expandedPlaylist = null;
        	// Expansion always starts from the playlist held in the static field.
        	Playlist originalPlaylist = getCurrentPlaylist();
        	if (originalPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = originalPlaylist.id;
        	String[] files;
        	String[] titles;
        	String[] descriptions;
        	String[] trackTypes;
        	// A missing extra gives resource id 0, and getStringArray(0) throws
        	// Resources.NotFoundException.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpanding = false;
        	// A null filename still reads the flag, because "".equals(null) is false. If saving is
        	// requested, savePlaylist then rejects the null name with ERROR_SAVING.
        	if (!"".equals(filename)) {
        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	}
        	
        	// Catches a cancel that arrived before expansion began.
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, originalPlaylist.id);
        		return;
        	}
        	// Expand the playlist.
        	else if (originalPlaylist != null) {
            	Resources resources = this.getResources();
                if (resources != null) {
	            	expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
	            	if (expander != null) {
		                files = resources.getStringArray(filesResId);
		            	titles = resources.getStringArray(titlesResId);
		            	descriptions = resources.getStringArray(descriptionsResId);
		                trackTypes = resources.getStringArray(trackTypesResId);
		            	// Carries the original playlist's settings over into the expanded one.
		            	expander.folder = originalPlaylist.folder;
		            	expander.ownerClassName = originalPlaylist.ownerClassName;
		            	expander.shuffleMode = originalPlaylist.shuffleMode;
		            	expander.repeatMode = originalPlaylist.repeatMode;
		
		            	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        		}
                }
        	}
            
            // Catches a cancel that arrived while tracks were being added or the playlist was
            // being built.
            if ((expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	}
            
            if (expandedPlaylist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
	            	// The playlist was successfully expanded, so send a broadcast.
	            	Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Replaced before the broadcast, so receivers that call getCurrentPlaylist see
		    		// the expanded playlist.
		    		setCurrentPlaylist(expandedPlaylist);
		        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        	broadcastManager.sendBroadcast(broadcastIntent);
				}

				
				// Saving happens only after the expanded playlist has become current, and it
				// writes that same object.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
            }
            else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
            }

        }
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// Saves whatever playlist was last loaded or expanded. If there is none, savePlaylist
        	// reports ERROR_SAVING.
        	Playlist originalPlaylist = getCurrentPlaylist();
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(originalPlaylist, filename);

        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }
	}
	
	/**
	 * Keeps the in-memory field and the persisted value in step, so getStatus and broadcastError
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
		
	}

	/**
	 * Also makes the loaded playlist the current one. That is what expand and save later use.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
	    	// Send a broadcast that the playlist was loaded.
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		setCurrentPlaylist(playlist);
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	
	    	broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
    	// Send a broadcast that the playlist was saved.
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra is whatever setStatus last recorded, so callers must set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
    	// Send a broadcast that there has been an error.
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
	   		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
	   		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so getStatus from another component sees the new
    			// value once setStatus returns.
    			editor.commit();
    		}
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches an operation
		// already running on the worker thread instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf with no id stops the service regardless of queued requests, which triggers
			// onDestroy.
			stopSelf();
		}
		
		// The cancel intent is still queued, so it also reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
