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
 * Runs each intent one at a time on a worker thread. The status is also written to
 * SharedPreferences, so the static is* methods can read it from any component, even when no
 * instance exists.
 */
public class Audio408079_PlaylistManager extends IntentService {

	//
	// Action sent by the client to tell the PlaylistManager to load a playlist.
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	//
	// Action sent by the client to tell the PlaylistManager to expand the current
	// playlist.
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	//
	// Action sent by the client to tell the PlaylistManager to save the current playlist.
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	//
	// Action sent by the client to tell the PlaylistManager to cancel its current tasks.
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	//
	// Broadcast action sent to local listeners when a playlist has loaded (but not expanded).
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	//
	// Broadcast action sent to local listeners when a playlist has not loaded.
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	//
	// Broadcast action sent to local listeners when a playlist has been successfully expanded.
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	//
	// Broadcast action sent to local listeners when a playlist has been successfully saved.
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	//
	// Sent when an error occurs in the playlist manager
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	
	
	//------------------------------------------------------------------------
	//
	// Extras passed in the intent

	//
	// The name of the playlist file
	static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
	
	// A status code returned when something goes wrong
	static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
	
	//
	// The maximum age of a cached playlist before it expires
	static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	//
	// Identifies a playlist
	static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	
	//
	// Resource ids of arrays that defined the partial content of playlist files
	static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	//
	// A maximum age of zero disables the age check of a cached playlist
	static final long ALWAYS = 0;

	//
	// Default maximum age of the cached playlist
	static final long HOURS_24 = 86400000;
	
	//
	// Flags passed into the Service
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	// The current status of the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Keeps track of the current playlist 
	private static Playlist currentPlaylist = null;
	
	// Loads and saves playlist files.
	private volatile Playlist.PlaylistLoader loader;
	
	// Expands the current playlist from resource arrays.
	private volatile Playlist.PlaylistExpander expander;
	
	// Set when a cancel action arrives.
	private volatile boolean cancelled;
	
	// Broadcasts messages to local listeners
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name is used for the worker thread. Android creates the service through this no-argument
	 * constructor.
	 */
	public Audio408079_PlaylistManager() {
		super("Audio408079_PlaylistManager");
	}

	/*
	 * Helper method to create an Intent for loading a playlist for the given
	 * Context and filename.
	 */
	static Intent buildLoadIntent(Context context, String urlOfPlaylist) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio408079_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, urlOfPlaylist);
		// ALWAYS turns off the staleness check, so loads built here never end as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ALWAYS);
		return intent;
	}
	
	/*
	 * Loads the playlist file and rejects it as stale when it is older than
	 * maxAgeMilliseconds.
	 */
	private Playlist loadPlaylist(String urlOfPlaylist, long maxAgeMilliseconds) {
		// Returns null when the load is cancelled, fails, is stale, finds no file or hits an
		// IOException. A loader failure sets ERROR_LOADING; cancellation leaves the status as is.
		Playlist result = null;
    	// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
    	loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		try {
			long startTime = System.currentTimeMillis();
			loader.load(this, urlOfPlaylist);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// Age is measured from when this load started. For example, a file modified 1,800,000
			// ms before start is within HOURS_24. A negative age, meaning a timestamp after the
			// start, counts as stale whenever maxAge > 0.
			long timeElapsedSinceLoad = startTime - loader.timestamp;
			if (maxAgeMilliseconds > 0 && (timeElapsedSinceLoad < 0 || timeElapsedSinceLoad > maxAgeMilliseconds)) {
				result = null;
				setStatus(PlaylistStatus.STALE);
				return result;	
			}
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/*
	 * Returns the status of a playlist, based on settings that have been stored in 
	 * SharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences =
    			context.getSharedPreferences("com.EvleVex.Audio408079.PlaylistManager", Context.MODE_PRIVATE);
    	// Returns UNKNOWN until a status has been stored. valueOf throws for a stored name that is
    	// not an enum constant, so renaming a PlaylistStatus constant breaks values already saved.
    	if (sharedPreferences != null && sharedPreferences.contains("STATUS")) { 
    		result = PlaylistStatus.valueOf(
    			sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    	}
		return result;
	}	

	
	/*
	 * Prefix used to build the action and broadcast names
	 */
    public static String getActionPrefix() {
    	// The static action constants are built from this, so it must not depend on instance
    	// state.
    	return "com.EvleVex.Audio408079.PlaylistManager.";
    }
    
    /*
     * Sets the current playlist (without any qualifiers)
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
    	// Static, so it outlives each service instance and is shared with every caller in the
    	// process.
    	currentPlaylist = aPlaylist;
    }

    /*
     * Saves the given playlist using the given filename.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
    	// Starts as true, so a null playlist, a null or empty filename, or an IOException all end
    	// in ERROR_SAVING.
    	boolean error = true;
		if (aPlaylist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(aPlaylist);
	    	if (loader == null) {
	    		return;
	        }
	    	try {
				loader.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// broadcastError reads the status field, so the status must be set before calling it.
    		broadcastError(filename, null);
    	}	 
    }
    
    /*
     * Updates the status field and writes the new setting to SharedPreferences
     */
    private void setStatus(PlaylistStatus aStatus) {
    	status = aStatus;
    	putStatus("STATUS", aStatus);
    }
    
    /*
     * Broadcasts a message to listening clients telling them that the playlist
     * was saved to disk.
     */
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /*
     * Saves a status setting using SharedPreferences
     */
    private void putStatus(String key, PlaylistStatus aStatus) {
    	SharedPreferences settings = getSharedPreferences(
    			"com.EvleVex.Audio408079.PlaylistManager", Context.MODE_PRIVATE);
    	if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString(key, aStatus.name());
	    		// commit() writes synchronously, so getStatus sees the new value as soon as this
	    		// returns.
	    		editor.commit();
	    	}
        }
    }
    
    /*
     * Broadcast an error status to local listeners
     */
    private void broadcastError(String fileName, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	// Null values are left out of the intent, so receivers must check whether these extras are
    	// present.
    	if (fileName != null) {
    		intent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
 
	/*
	 * Returns a complete or partial version of the current playlist, depending
	 * on whether it has been expanded or not.  May return null.  It is up to
	 * the caller to handle this case. 
	 */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/*
	 * Returns true if the playlist is expanding, false otherwise.
	 */
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus result = getStatus(context);
		return result == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Returns true if the playlist is loading or expanding, false otherwise.
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = getStatus(context);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	/*
	 * Returns true if the playlist is being saved or expanded, false otherwise.
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = getStatus(context);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, so a running save
		// continues through destroy.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to HOURS_24 when the extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, HOURS_24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked even when a playlist was read, and it takes
					// precedence over the loaded result.
					if (cancelled || (loader != null && loader.isCancelled()) ||
        				(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
	            	    	Intent intent2 = new Intent();
		            	    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
	    					intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = result;
					        intent2.putExtra(EXTRA_FILENAME, filename);
					        intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
					        broadcastManager.sendBroadcast(intent2);		        
						}
					} else {
            	    	Intent intent2 = new Intent();
	            	    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					intent2.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status tells receivers why the load failed, for example STALE,
				        // NOT_FOUND or ERROR_LOADING.
				        intent2.putExtra(EXTRA_STATUS, status.name());
				        intent2.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(intent2);		        
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources = null;
				Playlist result = null;
				// Snapshot of the static field, so a reassignment during expansion does not change
				// which playlist is expanded.
				Playlist workingPlaylist = currentPlaylist; 
				if (workingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expansion, so error broadcasts name the playlist that was being
				// expanded.
				String oldPlaylistId = workingPlaylist.id;
				// All four ids are needed. A missing extra gives 0, and getStringArray throws
				// Resources.NotFoundException for that id, which is not caught here.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (workingPlaylist != null) {
					resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// These fields are not passed to the constructor, so they are copied
							// over before expand.
							expander.folder = workingPlaylist.folder;
							expander.ownerClassName = workingPlaylist.ownerClassName;
							expander.shuffleMode = workingPlaylist.shuffleMode;
							expander.repeatMode = workingPlaylist.repeatMode;
							result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancellation takes precedence over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
        	    		Intent intent2 = new Intent();
        	    	    intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
				        intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
				        broadcastManager.sendBroadcast(intent2);		        
					}
					// The save runs after the EXPANDED broadcast, so listeners get EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set even when there is no current playlist; savePlaylist then reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = currentPlaylist; 
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because onHandleIntent would only see it
		// after the running intent finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even with intents still queued.
			// onDestroy then cancels the loader and expander.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
