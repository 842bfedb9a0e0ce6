/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time by its action string in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any context. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save then read, so those actions need an earlier load
 * or setCurrentPlaylist. Cancel requests are seen in onStartCommand, which flags the running
 * loader or expander.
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

public class Audio521085_PlaylistManager extends IntentService {

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used only when a load intent lacks the
	 * max-age extra; createLoadIntent always passes 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	/**
	 * Also handed out by getActionPrefix, and the broadcast names are built on it, so changing it
	 * changes every action and broadcast string.
	 */
	private static final String ACTION_PREFIX = "com.EvleVex.Audio521085.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = "com.EvleVex.PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * These four spell out the same strings that EXTRA_PREFIX plus the suffix would give.
	 */
	private static final String EXTRA_FILES_RES_ID ="com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID ="com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID ="com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID ="com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Name of the SharedPreferences file that holds the persisted status under the PLAYLIST_STATUS
	 * key.
	 */
	private static final String PERSISTENT_PREFIX = "com.EvleVex.Audio521085.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Mirrors the last value written by setStatus and supplies the status name in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent and never cleared in this class, so it affects every intent this
	 * instance handles afterwards.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by all instances and outlives any one run of the service within the
	 * process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager lbm;
	
  
	public Audio521085_PlaylistManager() {
		super("Audio521085_PlaylistManager");		
	}
	
	/**
	 * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist skip the
	 * staleness check.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521085_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns the loaded playlist or null, and sets the status on every path except a cancel,
     * leaving the caller to check the cancel signals.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	try {
    		// Kept in the field rather than a local so a cancel intent arriving on the main thread
    		// can mark this loader cancelled mid-load.
    		loader = new Playlist.PlaylistLoader();
    		if (loader == null)
    			return playlist;
    		
    		// Taken before loading so the time spent reading the file does not count toward the
    		// playlist's age.
    		long now = System.currentTimeMillis();
    		
    		loader.load(Audio521085_PlaylistManager.this, filename);
    		
    		// This returns null. A failure sets ERROR_LOADING; a cancel leaves the status as the
    		// caller set it. The caller checks the cancel flags next.
    		if (loader.isFailed())
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		if (loader.isCancelled() || loader.isFailed())
    			return playlist;
    		
    		// Age of the loaded data relative to the time taken above.
    		long age = now - loader.timestamp;
    		
    		// With maxAgeMillis 86400000 and a timestamp 25 hours old, age is 90000000, which
    		// exceeds the limit, so the status becomes STALE and null is returned; a negative age
    		// from a future timestamp is treated as stale too.
    		if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				// the playlist file is too old
				setStatus(PlaylistStatus.STALE);
				return playlist;
    		}
    		
			playlist = loader.getPlaylist(Audio521085_PlaylistManager.this);    		
    		// FRESH is stored before AudioService is told, so code reacting to that call already
    		// sees the new status.
    		setStatus(PlaylistStatus.FRESH);
    		AudioService.onPlaylistLoaded(playlist);

    	}
    	catch (FileNotFoundException fnfe) {
	    	setStatus(PlaylistStatus.NOT_FOUND);
		} 
    	catch (IOException e) {
			e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
		} 
    	
    	return playlist;        
    }
    
    /**
     * Reads the persisted status, so it reflects the last step written even after the service has
     * stopped; a missing key gives UNKNOWN, and a stored name that is not a PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PERSISTENT_PREFIX, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
    		String state = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(state);
    	}
    	return status;
    }
    
	public static String getActionPrefix() {
		return Audio521085_PlaylistManager.ACTION_PREFIX;
	}
    
    /**
     * An unsynchronized static write, read by the expand and save actions and by
     * getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio521085_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast, otherwise writes through a loader and reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
	 		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field; while the status is SAVING, onDestroy leaves this loader
		// running instead of cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;		
		}

		try {
			loader.save(Audio521085_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
	 		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PLAYLIST_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		lbm.sendBroadcast(intent);
	}
	
    private void putStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PERSISTENT_PREFIX, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes synchronously before returning, which is acceptable here because
    			// this runs on the worker thread.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Carries the current status name so receivers can tell which step failed; null filename or id
     * extras are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {    	
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME,  filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		lbm.sendBroadcast(intent);	
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so they stay true until another status is written.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;    	
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;    	
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;    	
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		lbm = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in the middle of a save is spared so the file write is not cut off; loads and
		// expansions still running or pending are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
        	expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored.
		if (intent == null)
			return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written before validation so even a rejected request ends with a definite
			// status.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)){
		 		setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}			
	    	Playlist playlist = loadPlaylist(filename, maxAge);
	    	// Any of the three cancel signals wins over the load result, so a returned playlist is
	    	// then not stored or broadcast.
	    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;		
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The playlist is stored before the broadcast so receivers calling
			    	// getCurrentPlaylist get the new one.
			    	Audio521085_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					lbm.sendBroadcast(broadcastIntent);	
				}
			}
			else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				lbm.sendBroadcast(broadcastIntent);	
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever the last load or setCurrentPlaylist stored.
			final Playlist playlist = Audio521085_PlaylistManager.currentPlaylist;
			
			if (playlist == null) {
		 		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;
			
			// A missing resource id extra yields 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving; a null filename still follows the extra and then
			// makes savePlaylist report ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(expandedFilename) ? false : 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, playlist.id);
		    	return;
			}
			else if (playlist != null) {
				final Resources resources = getResources();			
				if (resources != null) {
			 		// Kept in the field so a cancel can reach it; the new playlist keeps the
			 		// source id, name, folder, owner class, shuffle and repeat modes and gets its
			 		// tracks from the four parallel resource arrays.
			 		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			 		if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.folder = playlist.folder;
						expander.ownerClassName = playlist.ownerClassName;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			 		}
				}
			}
						
			// A cancel that arrived while tracks were being built discards the expanded playlist.
			if (expander  != null && expander.isCancelled()) {
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
		    	// Order here: EXPANDED status, AudioService notified, playlist stored, broadcast
		    	// sent, then the optional save, which moves the status on to SAVING and SAVED or
		    	// ERROR_SAVING.
		    	setStatus(PlaylistStatus.EXPANDED);
		    	AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	Audio521085_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					lbm.sendBroadcast(broadcastIntent);	
				}
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, expandedFilename);
			}
			else {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again unless its arguments are rejected.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audio521085_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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

}
