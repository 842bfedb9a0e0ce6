/*
 * Runs playlist jobs in the background: it loads a playlist file, expands the current playlist
 * with tracks from string-array resources, and saves it. Each request arrives as an intent and is
 * handled one at a time on the IntentService worker thread. A CANCEL intent is handled on the main
 * thread in onStartCommand, where it flags the loader and expander. Progress is saved as a status
 * in shared preferences, so other components can query it through the static methods. Results go
 * out as local broadcasts. The playlist last loaded or expanded sits in a static field that EXPAND
 * and SAVE read, so one of them must first make a playlist current.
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

public class Audioplayer_1582287479_55d3f797f2_PlaylistManager extends IntentService {	
	
	/**
	 * Action strings are built on packagePrefix and pick the branch in onHandleIntent, while
	 * extras use the shorter extraPrefix, so callers should build intents from these constants.
	 */
	static final String
		packagePrefix	= "com.EvleVex.Audioplayer_1582287479_55d3f797f2.PlaylistManager",
		extraPrefix		= "com.EvleVex.PlaylistManager",
		LOAD			= packagePrefix + ".action.LOAD",
		EXPAND			= packagePrefix + ".action.EXPAND",
		SAVE			= packagePrefix + ".action.SAVE",
		CANCEL			= packagePrefix + ".action.CANCEL",
		FILENAME		= extraPrefix + ".extra.FILENAME",
		FILES_RES_ID	= extraPrefix + ".extra.FILES_RES_ID",
		TITLES_RES_ID	= extraPrefix + ".extra.TITLES_RES_ID",
		DESCRIPTIONS_RES_ID = extraPrefix + ".extra.DESCRIPTIONS_RES_ID",
		TRACK_TYPES_RES_ID = extraPrefix +".extra.TRACK_TYPES_RES_ID",
		SAVE_AFTER_EXPANDING = extraPrefix + ".extra.SAVE_AFTER_EXPANDING",
		MAX_AGE = extraPrefix + ".extra.MAX_AGE_MILLISECS";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with this app's
	 * local manager see them. STATUS carries a PlaylistStatus name.
	 */
	static final String
		broadcastPrefix		= packagePrefix + ".broadcast.", 
		PLAYLIST_ID			= extraPrefix + ".extra.PLAYLIST_ID",
		PLAYLIST_LOADED 	= broadcastPrefix + "PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED	= broadcastPrefix + "PLAYLIST_NOT_LOADED",
		PLAYLIST_EXPANDED 	= broadcastPrefix + "PLAYLIST_EXPANDED",
		PLAYLIST_SAVED 		= broadcastPrefix + "PLAYLIST_SAVED",
		ERROR 				= broadcastPrefix + "ERROR",
		STATUS 				= extraPrefix + ".extra.STATUS";	

	/**
	 * Static so it outlives each service instance: EXPAND and SAVE read the playlist an earlier
	 * LOAD or EXPAND left here. It is written on the worker thread and read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so later LOAD and EXPAND jobs in this
	 * instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1582287479_55d3f797f2_PlaylistManager() {
		super("Audioplayer_1582287479_55d3f797f2_PlaylistManager");
	}
	
	/**
	 * MAX_AGE 0 means loadPlaylist applies no age limit. An intent built without MAX_AGE gets the
	 * one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1582287479_55d3f797f2_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE, 0L); //0 == no limit
		return intent;
	}	
	
	/**
	 * Reads the file through a fresh PlaylistLoader kept in the loader field, so onStartCommand
	 * can cancel it mid-read. It returns null when the read was cancelled, failed, missing or
	 * stale, and the saved status tells these apart. A cancelled read sets no status here and
	 * leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.loader.load(this,filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {	
					
					//If maxAge is 0 or less, then no limit is checked.
					//If the timestamp is in the future, then something is wrong. Just take the file as stale and 
					//move on.
					long age = (now - this.loader.timestamp);									
					// Example: now 10000 and timestamp 4000 give age 6000, which is stale with
					// maxAge 5000 and accepted with 0. A timestamp of 12000 gives age -2000, which
					// is stale unless maxAge is 0 or less.
					if (maxAge <= 0L || age >= 0L && age <= maxAge) {
						//Ok, playlist is not stale - continue loading it.
						playlist = this.loader.getPlaylist(this);
						// AudioService hears of the playlist here, before onHandleIntent makes it
						// current and broadcasts it.
						this.setStatus(PlaylistStatus.FRESH);
						
						//Playlist successfully loaded. Notify the service.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						//Stale file
						this.setStatus(PlaylistStatus.STALE);
					}	
				} else if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		
		return playlist;
		
	}
	
	/**
	 * Reads the status last written by setStatus, so any component can check progress without
	 * binding to the service. It returns UNKNOWN when nothing is saved yet. A stored name that
	 * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(packagePrefix, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
		
	}

	/**
	 * Adds the trailing dot so callers can append a suffix directly.
	 */
	public static String getPackagePrefix() {
		return packagePrefix + ".";
	}

	/**
	 * Lets other code make a playlist current for EXPAND and SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist current) {
		Audioplayer_1582287479_55d3f797f2_PlaylistManager.currentPlaylist = current;
	}	
	
	/*
	 * Saves the playlist to the given file and broadcasts the result.
	 */	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast carrying that filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field while the status is SAVING; onDestroy checks that status
			// and leaves a save in progress alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Returning here keeps the error status and broadcast below for the failure paths
				// only.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Keeps the in-memory copy for broadcasts and onDestroy, and persists the name so getStatus
	 * sees it from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
		
	}

	private void broadcastSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME,filename);
		this.broadcaster.sendBroadcast(intent);
		
	}

	/**
	 * commit writes synchronously on the worker thread, so the new status is stored before the
	 * broadcast that follows.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs  = this.getSharedPreferences(packagePrefix, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}		
		}
	}

	/**
	 * Receivers get the current status name to tell which step failed. The filename and playlist
	 * ID are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, this.status.name());
		if(filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
		
	}	

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1582287479_55d3f797f2_PlaylistManager.currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper caller) {
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {	
		super.onCreate();
		
		// Created before any intent is handled; every broadcast method relies on it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}	
	
	/**
	 * Marks a pending or running loader as cancelled and cancels a live expander, so the job that
	 * owns them reports the cancellation.
	 */
	@Override
	public void onDestroy() {
		//The loader is not cancelled while saving.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * Runs on the worker thread one intent at a time in arrival order, so a SAVE or EXPAND queued
	 * after a LOAD sees the playlist that LOAD made current.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (LOAD.equals(action)) {
	        	this.setStatus(PlaylistStatus.LOADING);	
	        	final String filename = intent.getStringExtra(FILENAME);
	        	// A missing MAX_AGE defaults to 86400000 ms.
	        	final long maxAge = intent.getLongExtra(MAX_AGE, 86400000L); //one day
	        	
	        	Playlist playlist;
	        	if (filename != null && !"".equals(filename)) {
	        		playlist = loadPlaylist(filename, maxAge);
	        	} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
	        	}
				
				// Checked before the result, so a cancel that arrives after a successful read
				// still reports CANCELLED_LOADING. By then AudioService has already been told of
				// the playlist, but it does not become current.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						//Playlist successfully read from disk.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1582287479_55d3f797f2_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(FILENAME,filename);
						broadcast.putExtra(PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);			
					
					
					}
				} else {
					//No playlist was loaded: the file was stale, missing or could not be read.
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers the reason loadPlaylist recorded, such as STALE or
					// NOT_FOUND.
					broadcast.putExtra(STATUS, status.name());
					broadcast.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);				
					
				}
				
	        	
	        } else if (EXPAND.equals(action)) {
	        	Playlist playlist;
	        	String playlistId = null;
	        	
	        	this.setStatus(PlaylistStatus.EXPANDING);	        	
	        	// The local copy gives the whole expand one snapshot, even if setCurrentPlaylist
	        	// runs meanwhile.
	        	Playlist currentPlaylist = Audioplayer_1582287479_55d3f797f2_PlaylistManager.currentPlaylist;
	        	if (currentPlaylist != null) {
	        		playlistId = currentPlaylist.id;
	        		
	        		//Read the extras
	        		final int filesResId = intent.getIntExtra(FILES_RES_ID, 0); //0 = not a valid resource ID
	        		final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
	        		final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(FILENAME);
	        		// An empty filename turns saving off, and the flag is false when the extra is
	        		// absent.
	        		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	        		
	    			// A CANCEL seen before the expand starts ends it here, with the playlist ID in
	    			// the error broadcast.
	    			if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						playlist = null;
						return;
	        			  
	        		} else if (currentPlaylist != null) {
	        			//expand 
	        			Resources res = getResources();
	        			if (res != null) {
	        				// Stored in the field before use, so onStartCommand or onDestroy can
	        				// cancel it while addTracks runs.
	        				this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.name);
	        				if(this.expander != null) {
	        					String[] filenames = res.getStringArray(filesResId);
	        					String[] titles = res.getStringArray(titlesResId);
	        					String[] descriptions = res.getStringArray(descriptionsResId);
	        					String[] trackTypes = res.getStringArray(trackTypesResId);
	        					
	        					//Retain some items from the old playlist to be used in creating the new one.
	        					expander.folder = currentPlaylist.folder;
	        					expander.ownerClassName = currentPlaylist.ownerClassName;
	        					expander.shuffleMode = currentPlaylist.shuffleMode;
	        					expander.repeatMode = currentPlaylist.repeatMode;
	        					
	        					//Expand
	        					playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
	        					
	        				} else {
	        					playlist = null;
	        				}	
	        			} else {
	        				playlist = null;
	        			}	
	        		} else {
	        			playlist = null;
	        		}
	        		
		        	// A cancel during addTracks wins over any playlist that build returned.
		        	if (this.expander != null && this.expander.isCancelled()) {
		        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		this.broadcastError(null, playlistId);
		        		
		        	} else if (playlist != null) { 
		        		this.setStatus(PlaylistStatus.EXPANDED);
		        		
		        		//Notify AudioService that this playlist was expanded.
						AudioService.onPlaylistExpanded(playlist);
						
						//Make the expanded playlist current and broadcast it.
						if (playlist != null) {	
		        			Intent broadcast = new Intent();
		        			broadcast.setAction(PLAYLIST_EXPANDED);
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Replacing the static field lets later EXPAND or SAVE jobs work on
		        			// the expanded list.
		        			Audioplayer_1582287479_55d3f797f2_PlaylistManager.currentPlaylist = playlist;
		        			broadcast.putExtra(PLAYLIST_ID, playlist.id);
		        			broadcaster.sendBroadcast(broadcast);	        				        	
		        		}
						
		        		// Saving reuses the loader field and replaces EXPANDED with SAVED or
		        		// ERROR_SAVING, each with its own broadcast sent after PLAYLIST_EXPANDED.
		        		if (saveAfterExpanding) {
		        			this.savePlaylist(playlist, filename);	
		        		}
		        	} else {
		        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		this.broadcastError(null, playlistId);
		        		
		        	}
	        	} else {
	        		//No playlist has been loaded yet.
	        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		this.broadcastError(null, null);	        		
	        	}	
	        	
	        	
	        } else if (SAVE.equals(action)) {
	        	// savePlaylist sets SAVING again. A null current playlist or a missing filename
	        	// ends in ERROR_SAVING.
	        	this.setStatus(PlaylistStatus.SAVING);	
	        	this.savePlaylist(Audioplayer_1582287479_55d3f797f2_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME));
	        	
	        } else if(CANCEL.equals(action)) {
	        	//Handled in onStartCommand.
	        }	
	        
	    }
	}	
	
	


	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while a job is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				this.cancelled = true;
				
				//Cancel the workers
				if (this.loader !=  null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// Leads to onDestroy, which repeats the cancellation for a loader or expander that
				// is still active.
				this.stopSelf();
			}
			
		}
		// The CANCEL intent still goes to the superclass and is queued; onHandleIntent does no
		// work for it.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
