/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is ACTION_PREFIX plus
 * "broadcast.<EVENT>". Every status change goes through setStatus, which also writes the status
 * name to private shared preferences, so readStatus and the static is* queries can read it from
 * any context. A load puts its result in the static sharedPlaylist. An expand uses that playlist
 * as its input and replaces it, and a save writes whatever it holds, so both depend on an earlier
 * load. A CANCEL intent is acted on at once in onStartCommand on the main thread, which flags the
 * worker's loader or expander.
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

/**
 * An {@link IntentService} for managing playlists.
 * <p>
 * Handles the following asynchronous actions:
 * <ul>
 * <li>loading of a playlist from storage;</li>
 * <li>expansion of a basic playlist with track data from resources;</li>
 * <li>saving of a playlist to storage.</li>
 * </ul>
 */
public class Audio409679_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast actions are built by appending to this prefix, for example ACTION_PREFIX +
	 * "broadcast" + EXTRA_SEPARATOR + "ERROR" gives
	 * "com.EvleVex.Audio409679.PlaylistManager.broadcast.ERROR". Receivers must
	 * register for that exact string.
	 */
	static final String ACTION_PREFIX = "com.EvleVex.Audio409679.PlaylistManager.";
	/**
	 * Joins "broadcast" to the event name in broadcast actions. The extra keys below use a
	 * different prefix from ACTION_PREFIX, so use these constants rather than building the keys.
	 */
	static final String EXTRA_SEPARATOR = ".";
	
	/**
	 * Matched exactly with equals() in onHandleIntent and onStartCommand, so any other action
	 * string is ignored.
	 */
	static final String ACTION_LOAD = "com.EvleVex.Audio409679.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.EvleVex.Audio409679.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.EvleVex.Audio409679.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.EvleVex.Audio409679.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file where KEY_STATUS holds a PlaylistStatus constant name, written by
	 * persistStatus and parsed by readStatus.
	 */
	static final String PREFERENCES_NAME = "com.EvleVex.Audio409679.PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives a single service instance within the process. It is written by a
	 * successful load or expand and by setSharedPlaylist, and read as the input of expand and
	 * save.
	 */
	private static Playlist sharedPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these fields in onHandleIntent while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the persisted status; broadcastError reads it, so setStatus must run
	 * before an error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned in onCreate, which the system calls before any intent reaches onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio409679_PlaylistManager () {
		super( "Audio409679_PlaylistManager" );
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it requires maxAgeMillis > 0),
	 * so the file loads however old it is. Without this extra, onHandleIntent would default to one
	 * day.
	 */
	static Intent createLoadIntent ( Context context, String filename ) {
		Intent intent = new Intent( Audio409679_PlaylistManager.ACTION_LOAD,
				null, context, Audio409679_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Returns the loaded playlist only when the load neither failed nor was cancelled and the file
	 * is not stale. Otherwise it returns null with status STALE, ERROR_LOADING, NOT_FOUND or,
	 * after a cancel, still LOADING.
	 */
	private Playlist loadPlaylist ( String filename, long maxAgeMillis ) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if ( playlistLoader != null ) {
			PlaylistStatus statusCode;
			try {
				// Taken before load() so that age is measured against the moment loading began.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load( this, filename );
				if ( !playlistLoader.isCancelled() && !playlistLoader.isFailed() ) {
					long deltaMillis = nowMillis - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, delta exceeds the limit and the result is STALE. A negative delta
					// (timestamp in the future) is also treated as stale.
					if ( maxAgeMillis > 0 && ( deltaMillis < 0 || deltaMillis > maxAgeMillis ) ) {
						setStatus( PlaylistStatus.STALE );
						return playlist;
					}
					playlist = playlistLoader.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded( playlist );
				} else if ( playlistLoader.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				return playlist;
			} catch ( FileNotFoundException fnfe ) {
				statusCode = PlaylistStatus.NOT_FOUND;
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				statusCode = PlaylistStatus.ERROR_LOADING;
			}
			setStatus( statusCode );
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus ( ContextWrapper wrapper ) {
	
		PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
	
		SharedPreferences prefs = wrapper.getSharedPreferences( PREFERENCES_NAME,
				Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( KEY_STATUS ) ) {
			statusCode = PlaylistStatus.valueOf( prefs.getString( KEY_STATUS,
					PlaylistStatus.UNKNOWN.name() ));
		}
	
		return statusCode;
	}
	
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}
	
	/**
	 * Stores the playlist shared with clients.
	 */
	static void setSharedPlaylist ( Playlist p ) {
		sharedPlaylist = p;
	}

	/**
	 * Helper method to save the specified playlist
	 * to the provided file location.  This does all
	 * the dirty work for the {@code IOException}-catching 
	 * and {@code PlaylistStatus.ERROR_SAVING} code blocks.
	 * <p>
	 * If an error occurs during saving, or if no playlist is present
	 * or no file to save to is provided, then an error
	 * intent will be broadcasted to inform activities an error occurred.
	 */
	private void savePlaylist ( Playlist playlist, String filename ) {
		// A filename counts as empty when it is null or "".
		boolean sourceIsEmpty = playlist == null,
				outputIsEmpty = filename == null || "".equals( filename );		
		if ( !sourceIsEmpty && !outputIsEmpty ) {
			setStatus( PlaylistStatus.SAVING );
			playlistLoader = new Playlist.PlaylistLoader( playlist );
			if ( playlistLoader == null ) {
				return;
			}
			try {
				playlistLoader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				// The SAVED status is persisted before receivers hear of the save.
				broadcastPlaylistSaved( filename );
				return;
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
			}
		}
		// Reached for a null playlist, an empty filename or an IOException. The error broadcast
		// carries ERROR_SAVING, because broadcastError reads the status field set just above.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Updates memory first, then preferences, so this instance and any context calling readStatus
	 * agree.
	 */
	private void setStatus ( PlaylistStatus statusCode ) {
		status = statusCode;
		persistStatus( KEY_STATUS, status );
	}
	
	private void broadcastPlaylistSaved ( String filename ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_PREFIX + "broadcast"
				+ EXTRA_SEPARATOR + "PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void persistStatus ( String key, PlaylistStatus statusCode ) {
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( key, statusCode.name() );
				// commit() writes synchronously, so readStatus from another context sees the new
				// value once setStatus returns.
				editor.commit();	
			}
		}
	}
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must check for
	 * missing extras.
	 */
	private void broadcastError ( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_PREFIX + "broadcast"
				+ EXTRA_SEPARATOR + "ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
	
	static Playlist getSharedPlaylist () {
		return sharedPlaylist;
	}
	
	static boolean isExpanding ( ContextWrapper wrapper ) {
		return readStatus( wrapper ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading ( ContextWrapper wrapper ) {
		PlaylistStatus statusCode = readStatus( wrapper );
		return statusCode == PlaylistStatus.LOADING
				|| statusCode == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving ( ContextWrapper wrapper ) {
		PlaylistStatus statusCode = readStatus( wrapper );
		return statusCode == PlaylistStatus.SAVING 
				|| statusCode == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}
	
	/**
	 * Invoked by the system when the service is destroyed.
	 */
	@Override
	public void onDestroy () {
		// The loader is not flagged while SAVING, so a write in progress is not marked cancelled
		// when the service is destroyed.
		if ( status != PlaylistStatus.SAVING && playlistLoader != null
				&& ( playlistLoader.isRunning() || playlistLoader.isPending() ) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null
				&& ( playlistExpander.isRunning()
				|| playlistExpander.isPending() ) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent ( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				
				// Set before the filename is checked, so status readers see LOADING at once; every
				// branch below later replaces it.
				setStatus( PlaylistStatus.LOADING );
				
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
						86400000L ); 
				Playlist loadedPlaylist = null;
				
				boolean filenameEmpty = filename == null || "".equals( filename );
				if ( !filenameEmpty ) {
					loadedPlaylist = loadPlaylist( filename, maxAgeMillis );
				}
				
				// A cancel can arrive from onStartCommand while loadPlaylist runs, so the flag and
				// both workers are checked only after it returns.
				boolean stopped = cancelled
						||  ( playlistLoader != null && playlistLoader.isCancelled() )
						|| ( playlistExpander != null && playlistExpander.isCancelled() );
				
				// An empty filename is checked before cancellation, so it reports ERROR_LOADING
				// even if a cancel also arrived.
				if ( filenameEmpty ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				} else if ( stopped ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				if ( loadedPlaylist != null ) {
					if ( loadedPlaylist != null ) {
						Intent i = new Intent();
						i.setAction( ACTION_PREFIX + "broadcast"
								+ EXTRA_SEPARATOR + "PLAYLIST_LOADED" );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						// Stored before sending, so a receiver calling getSharedPlaylist gets the
						// new playlist.
						sharedPlaylist = loadedPlaylist;
						i.putExtra( EXTRA_FILENAME, filename );
						i.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
						broadcastManager.sendBroadcast( i );
					}
				} else {
					Intent i = new Intent();
					i.setAction( ACTION_PREFIX + "broadcast"
							+ EXTRA_SEPARATOR + "PLAYLIST_NOT_LOADED" );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra( EXTRA_STATUS, status.name() );
					i.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( i );
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				
				setStatus( PlaylistStatus.EXPANDING );
				
				// the shared playlist is the basic playlist to expand
				Playlist basicPlaylist = sharedPlaylist;			
				Playlist playlist = null;
				
				if ( basicPlaylist != null ) {
				
					String pId = basicPlaylist.id;
					
					// A missing resource id extra reads as 0.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					
					// save the playlist after it has been expanded?
					boolean saveAfterExpanding = !"".equals( filename )
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					
					// Checked before any resources are read, so a cancel that is already pending
					// skips building altogether.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, basicPlaylist.id );
						return;
					}
					
					if ( basicPlaylist != null ) {
						Resources res = getResources();					
						if ( res != null ) {
							// create a new playlist expander
							playlistExpander =
									new Playlist.PlaylistExpander(
											basicPlaylist.id,
											basicPlaylist.name );
							if ( playlistExpander != null ) {
								
								String[] files = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descriptionsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );
								
								Playlist.PlaylistExpander expander = playlistExpander;
								// Copies folder, owner, shuffle and repeat settings, so the
								// expanded playlist keeps the basic playlist's settings alongside
								// the new tracks.
								expander.folder = basicPlaylist.folder;
								expander.ownerClassName = basicPlaylist.ownerClassName;
								expander.shuffleMode = basicPlaylist.shuffleMode;
								expander.repeatMode = basicPlaylist.repeatMode;
								playlist = expander
										.addTracks( files, titles, descriptions, trackTypes )
										.build();
							
							}						
						}
					}
					
					// A cancel during building takes priority, even if build() returned a
					// playlist.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, pId );
						return;
					} else if ( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( playlist );
						if ( playlist != null ) {
							Intent i = new Intent();
							i.setAction( ACTION_PREFIX + "broadcast"
									+ EXTRA_SEPARATOR + "PLAYLIST_EXPANDED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaces the basic playlist, so a later SAVE writes the expanded
							// one.
							sharedPlaylist = playlist;
							i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( i );
						}
						if ( saveAfterExpanding ) {
							// Runs synchronously on the same worker thread after PLAYLIST_EXPANDED
							// is sent, and reports its outcome in its own broadcast.
							savePlaylist( playlist, filename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, pId );
					}
				} else {
					// Nothing has been loaded, so the error carries neither a filename nor an id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				
				setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				Playlist p = sharedPlaylist;
				savePlaylist( p, filename );
				
			} else if ( ACTION_CANCEL.equals( action ) ) {
				
				// cancelling is handled in onStartCommand
				
			}
		}
	}
	
	@Override
	public int onStartCommand ( Intent intent, int flags, int startId ) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent handles queued intents in turn, so the cancel can reach a task already
		// running. The cancel intent is still passed to super and queued, and onHandleIntent then
		// ignores it.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {		
			cancelled = true;
			if ( playlistLoader != null ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
	
}
