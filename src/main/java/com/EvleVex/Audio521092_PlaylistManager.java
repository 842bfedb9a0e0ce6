/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so components that miss a broadcast can poll readStatus
 * and the is* helpers instead. A static playlist links the actions: a successful load or expand
 * stores its result there, and expand and save take their input from it, so something must load or
 * set it first. Cancel intents are handled on the main thread in onStartCommand, which flags the
 * service and marks the active loader or expander cancelled; the worker checks this once the load
 * or build returns.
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

public class Audio521092_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; broadcastError also copies it into its broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent, and nothing in this class clears it, so any later load or
	 * expand handled by this instance ends as cancelled; save does not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can reach the
	 * loader or expander the worker is currently using and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
		
	/**
	 * Static, so it outlives each service instance; it is the input for expand and save and is
	 * replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	public static final String KEY_PREFIX = "com.EvleVex.Audio521092.PlaylistManager.";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_KEY_PREFIX = "com.EvleVex.PlaylistManager.";
	
	/**
	 * SharedPreferences file holding the last status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.EvleVex.Audio521092.PlaylistManager";
	
	public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
	/**
	 * A value of 0 or less turns the stale check off; if the extra is missing, onHandleIntent uses
	 * DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
	
	public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	
	// 24 hours
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	
	
	
	public Audio521092_PlaylistManager() {
		// Name given to the worker thread on which onHandleIntent runs.
		super( "Audio521092_PlaylistManager" );
	}


	/**
	 * Explicit intent for ACTION_LOAD; a max age of 0 makes loadPlaylist accept the file however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		
		final Intent intent = new Intent( ACTION_LOAD, null, context, Audio521092_PlaylistManager.class );
    	intent.putExtra( EXTRA_FILENAME, filename );
    	intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
    	
    	return intent;
	}
	
    
    /**
     * Returns null if the playlist is stale, missing, unreadable, cancelled or failed. A failed
     * load sets ERROR_LOADING; a cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		
    	Playlist newPlaylist = null;
    	
    	// Stored in the field before load() starts, so a cancel arriving mid-load can change its
    	// state.
    	loader = new Playlist.PlaylistLoader();
    	if ( loader != null ) {
    		try {
    			// Taken before the load, so the age is measured from when loading began.
    			final long now = System.currentTimeMillis();
    			
    			loader.load( this, filename );
    			
    			if ( !loader.isCancelled() && !loader.isFailed() ) {
    				// Stale check (if requested)
    				final long age = now - loader.timestamp;
    				// The age must lie in [0, maxAgeMillis], so a timestamp later than now counts
    				// as stale; e.g. maxAge 86,400,000 and a file saved 25 hours ago gives age
    				// 90,000,000, which means STALE and a null result.
    				if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) ) {        				                				             				
    					newPlaylist = loader.getPlaylist( this );
    					this.setStatus( PlaylistStatus.FRESH );
    					
    				    // AudioService learns of the playlist here, before onHandleIntent stores
    				    // it in currentPlaylist and broadcasts it.
    				    AudioService.onPlaylistLoaded( newPlaylist );
    				}
    				else {
    					// Playlist is stale
    					this.setStatus( PlaylistStatus.STALE );
    				}
    			}
    			else if ( loader.isFailed() ) {
    				this.setStatus( PlaylistStatus.ERROR_LOADING );
    			}
    		}
    		catch( FileNotFoundException e ) {
    			// Caught before IOException, its superclass; in the other order a missing file
    			// would be reported as ERROR_LOADING.
    			this.setStatus( PlaylistStatus.NOT_FOUND );
    		}
    		catch( IOException e ) {
    			e.printStackTrace();
    			this.setStatus( PlaylistStatus.ERROR_LOADING );
    		}	
		}
		
		return newPlaylist; 
	}
    
       
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not an enum constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			if ( prefs.contains( "STATUS" ) ) {
				status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		
		return status;
	}
	
	static public String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	/**
	 * Lets callers supply the playlist that the next expand or save will use.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; success returns early, so the shared error path below runs only on failure.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		                        		
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			
			setStatus( PlaylistStatus.SAVING );
			
        	// Replacing the field lets onDestroy see this loader; it leaves it uncancelled while
        	// the status is SAVING.
        	loader = new Playlist.PlaylistLoader( playlist );
        	
        	if ( loader == null ) {
        		return;
        	}
        	try {
        		loader.save( this, filename );                    	
        		setStatus( PlaylistStatus.SAVED );
        		
        		broadcastPlaylistSaved( filename );
				return;
        	}
        	catch( IOException e ) {
        		e.printStackTrace();            		
        	}
		}
		
		// Reached on invalid arguments or when save() throws IOException.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	
	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		// In case the UI is not created to receive updates we
		// save the status to SharedPreferences and read it when 
		// the UI is created or resumed
		saveStatusPref( "STATUS", status );
	}
	
	private void broadcastPlaylistSaved( String filename ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );				
		intent.putExtra( EXTRA_FILENAME, filename );				
		broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * commit() writes synchronously on the calling thread; its boolean result is not checked.
	 */
	private void saveStatusPref( String key, PlaylistStatus status ) {
		
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();				
			if ( prefsEditor != null ) {
				prefsEditor.putString( key, status.name() );
				prefsEditor.commit();
			}
		}		
	}
	
	/**
	 * Sends the current status, so callers must set the specific error or cancel status before
	 * calling.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );				
		intent.putExtra( EXTRA_STATUS, status.name() );
		// If filename was passed to service we include it in the broadcast
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		// If playlist id was passed to service we include it in the broadcast
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	/**
	 * Reads the stored status rather than the field, so it works without a running service
	 * instance.
	 */
	static boolean isExpanding( ContextWrapper applicationContext ) {	
		boolean isExpanding = false;
		
		PlaylistStatus status = readStatus( applicationContext );
		if ( status == PlaylistStatus.EXPANDING ) {
			isExpanding = true;
		}
		
		return isExpanding;
    }
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading( ContextWrapper applicationContext ) {
		boolean isLoading = false;
        	
		PlaylistStatus status = readStatus( applicationContext );
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) {
			isLoading = true;
		}               	
    	
		return isLoading;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand may end with a save when saveAfterExpanding
	 * is set.
	 */
	static boolean isSaving( ContextWrapper applicationContext ) {
		boolean isSaving = false;
        	
		PlaylistStatus status = readStatus( applicationContext );
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) {
			isSaving = true;
		}               	
    	
		return isSaving;
	}
	
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled; every broadcast helper depends on it being
		// non-null.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish, and a running or pending loader is cancelled by
		// setting its state directly; the expander is cancelled whatever the status.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isRunning() || loader.isPending() ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
	
		if ( intent != null ) {
			final String action = intent.getAction();			
			if ( ACTION_LOAD.equals( action ) ) {
				
				// LOADING is stored before the filename is checked, so pollers see the work start
				// even if it fails at once.
				setStatus( PlaylistStatus.LOADING );
				
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
						        		
        		if ( filename == null || "".equals( filename ) ) {
        			
        			this.setStatus( PlaylistStatus.ERROR_LOADING );
        			broadcastError( filename, null );
        			return;
        		}
        									
				final Playlist playlist = loadPlaylist( filename, maxAgeMillis );
				// If we've just been cancelled or the loader or expander was cancelled we finish here
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );						
					return;
				}
				
				// Put new playlist into broadcast Intent and broadcast it
				if ( playlist != null ) {
					if ( playlist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Updated before sending, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );				
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );				
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( broadcastIntent );
				}  
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				
				setStatus( PlaylistStatus.EXPANDING );
				
				// A local snapshot, so a setCurrentPlaylist call during the build does not change
				// the source.
				final Playlist sourcePlaylist = currentPlaylist;
				
        		if ( sourcePlaylist == null ) {
        			setStatus( PlaylistStatus.ERROR_EXPANDING );
        			broadcastError( null, null );
        			return; 
        		}
        		
        		final String playlistId = sourcePlaylist.id;
										
        		// Each ID defaults to 0; getStringArray below throws Resources.NotFoundException
        		// for that ID, so each of the four extras is needed.
        		final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );									
        		final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
        		final int descrResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
        		final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
        		final String filename = intent.getStringExtra( EXTRA_FILENAME );
        		// A missing filename is null, not "", so it still passes this test; savePlaylist
        		// then rejects it with ERROR_SAVING.
        		final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );        		
        		
        		Playlist expandedPlaylist = null;
        		
        		if ( cancelled ) {
        			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        			broadcastError( null, sourcePlaylist.id );
        			return;
        		}
        		else {
	        		final Resources resources = this.getResources();         		
	    			if ( resources != null ) {        				
	       														
	    				// Assigned to the field before the tracks are added, so a cancel during
	    				// the build can reach it.
	    				this.expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );
	    				if ( this.expander != null ) {        									       										
	    					
	    					final String[] files = resources.getStringArray( filesResId );
	    					final String[] titles = resources.getStringArray( titlesResID );
	    					final String[] descriptions = resources.getStringArray( descrResID );
	    					final String[] trackTypes = resources.getStringArray( trackTypesResID );        					
	    					
	    					final Playlist.PlaylistExpander playlistExpander = this.expander;
	    					// Copies the source's folder, owner, shuffle and repeat settings so
	    					// the expanded playlist keeps them.
	    					playlistExpander.folder = sourcePlaylist.folder;
	    					playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
	    					playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
	    					playlistExpander.repeatMode = sourcePlaylist.repeatMode;
	    					
	    					expandedPlaylist = playlistExpander.addTracks( files, 
	    							titles, 
	    							descriptions, 
	    							trackTypes )
	    						.build();
	    				}        						
	    			}
        		}
    			
    			// If we've just been cancelled we finish here
				if ( this.expander != null && this.expander.isCancelled() ) {
					
                	// The expander was cancelled during the build; playlistId was read from the
                	// source before it started.
                	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                	broadcastError( null, playlistId );
                	return;
				}
				
				if ( expandedPlaylist != null ) {
        			setStatus( PlaylistStatus.EXPANDED );					        				
        			// AudioService is told before the broadcast and before any save.
        			AudioService.onPlaylistExpanded( expandedPlaylist );
        			
        			// Put new playlist into service broadcast and broadcast it
        			if ( expandedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Replacing currentPlaylist means a later save intent writes the expanded
						// playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );						
						broadcastManager.sendBroadcast( broadcastIntent );	
        			}
        			        			
					if ( saveAfterExpanding ) {
						// The save runs within the same intent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist( expandedPlaylist, filename );
					}
				}
				else {
        			setStatus( PlaylistStatus.ERROR_EXPANDING );        			
        			broadcastError( null, playlistId );
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				// savePlaylist also sets SAVING; a null currentPlaylist ends in ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( currentPlaylist, filename );
			}		
			else if ( ACTION_CANCEL.equals( action ) ) {
				// Cancel action is handled by onStartCommand()
			}
		}
	}

	
	/**
	 * Runs on the main thread as each start arrives, before the intent is queued, so a cancel
	 * takes effect while the worker is busy; super still queues the cancel intent, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		if ( intent != null ) {
			final String action = intent.getAction();	
			if ( ACTION_CANCEL.equals( action ) ) {
				
				cancelled = true;
				
				// Cancel any active loader or expander
				if ( loader != null ) {
					// Unlike onDestroy, this marks the loader cancelled even when it is saving.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}        			
				if ( expander != null ) {
					expander.cancel();
				}
										        
		        stopSelf();		        						
			}		
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
	
	
}
