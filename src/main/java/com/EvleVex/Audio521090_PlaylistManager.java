/*
 * Loads a saved playlist from a file, adds tracks read from string-array resources to the
 * currently loaded playlist, or saves that playlist, and reports each outcome as a local
 * broadcast. Work intents are handled one at a time on the IntentService worker thread in
 * onHandleIntent. A cancel intent is acted on at once in onStartCommand by flagging the shared
 * loader and expander, so the job that is running can notice the cancel and stop. The loaded
 * playlist is kept in a static field, so a later expand or save, or other code using the static
 * accessors, works on the result of an earlier load. Each status set through setStatus is also
 * written to private shared preferences, so the static status queries can answer from any context
 * after the service has stopped.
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

public class Audio521090_PlaylistManager extends IntentService {
    
    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast below can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. A successful load or expand sets it, and
     * so does setLoadedPlaylist. The expand and save paths read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while
     * onHandleIntent uses it on the worker thread. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The last status passed to setStatus. Error and not-loaded broadcasts put its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so a later load or expand
     * handled by the same instance also reports as cancelled.
     */
    private volatile boolean cancelled;
    
    public Audio521090_PlaylistManager() {
        super("Audio521090_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can take
     * effect while another intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) {
            		// The loader's state is written directly, while the expander is told through
            		// cancel().
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander that is still pending or running.
                stopSelf();                
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Runs on the single worker thread, one queued intent at a time, and branches on the action:
     * LOAD, EXPAND or SAVE.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
    			// createLoadIntent passes 0 instead, which turns the age check in loadPlaylist
    			// off.
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			final Playlist p = loadPlaylist(filename, maxAge);
    			// Checked after loading returns, because a cancel may arrive while the load runs.
    			// A cancel turns even a successful load into CANCELLED_LOADING and leaves
    			// loadedPlaylist unchanged.
    			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			if (p != null) {
    				if (p != null) {
    					final Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Only a successful load that was not cancelled replaces the static loaded
    					// playlist.
    					loadedPlaylist = p;
    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
    					broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			} else {
    				// A null playlist without a cancel means the file was not found, was stale or
    				// failed to load. The status that loadPlaylist set goes into the broadcast, so
    				// receivers can tell these cases apart.
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expanding needs a playlist that was loaded or installed earlier; without one the
    			// job fails with ERROR_EXPANDING.
    			final Playlist pl = loadedPlaylist;
    			if (pl == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			Playlist p = null;
    			final String id = pl.id;
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The save flag is read only when the filename is not empty. A null filename still
    			// lets the flag through, and savePlaylist then rejects it with ERROR_SAVING.
    			final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
    			} else {
    				final Resources resources = getResources();
    				if (resources != null) {
    					// The new expander copies the loaded playlist's id, name, folder, owner
    					// class, shuffle mode and repeat mode, so the built playlist keeps these
    					// settings and gains the tracks from the four resource arrays.
    					playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
    					if (playlistExpander != null) {
    						final String[] filesStringArray = resources.getStringArray(filesResId);
    						final String[] titlesStringArray = resources.getStringArray(titlesResId);
    						final String[] descriptionsStringArray = resources.getStringArray(descriptionsResId);
    						final String[] trackTypesStringArray = resources.getStringArray(trackTypesResId);
	            			playlistExpander.folder = pl.folder;
	            			playlistExpander.ownerClassName = pl.ownerClassName;
	            			playlistExpander.shuffleMode = pl.shuffleMode;
	            			playlistExpander.repeatMode = pl.repeatMode;
	            			p = playlistExpander.addTracks(filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray).build();
    					}
    				}
    			}
    			// A cancel that happened during addTracks or build takes priority over any result.
    			if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
    			} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// notify AudioService
					AudioService.onPlaylistExpanded(p);
    				if (p != null) {
        				final Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The expanded playlist replaces the loaded one, so a later save writes
        				// the added tracks too.
        				loadedPlaylist = p;
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        				broadcastManager.sendBroadcast(broadcastIntent);
    				}
    				if (saveAfterExpanding) {
    					savePlaylist(p, filename);
    				}
    			} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever playlist is currently loaded. savePlaylist reports ERROR_SAVING
    			// if none is loaded or the filename is null or empty.
    			savePlaylist(loadedPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// handled in onStartCommand()
    		}
    	}
    }
    
    /**
     * Writes the playlist through a new loader, which also becomes the loader that onDestroy
     * inspects. Because the status is SAVING while the write runs, onDestroy does not cancel it.
     * Success ends in SAVED and a saved broadcast, and an IOException ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			boolean error = false;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);				
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
			if (error) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);								
			}
		}
    }
    
    /**
     * Returns the loaded playlist, or null in four cases. The file is missing (NOT_FOUND), it is
     * older than maxAge (STALE), or it failed or could not be read (ERROR_LOADING). When the load
     * was cancelled, the status stays LOADING and the caller reports the cancel.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
    	Playlist p = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		boolean error = false;
    		try {
    			// The time is taken before reading, so the time spent loading does not count
    			// toward the file's age.
    			long millisecs = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
	    			long age = millisecs - playlistLoader.timestamp;
	    			// Example: with maxAge 86,400,000, a file saved 90,000,000 ms earlier is
	    			// stale. A timestamp in the future gives a negative age and is also treated as
	    			// stale. A maxAge of 0 or less skips the check.
	    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    				setStatus(PlaylistStatus.STALE);
	    				return null;
	    			}
    				p = playlistLoader.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
    				// notify AudioService
    				AudioService.onPlaylistLoaded(p);
    			} else if (playlistLoader.isFailed()) {
    				error = true;
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			error = true;
    		}
    		if (error) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return p;    	
    }
    
    /**
     * Keeps the in-memory status and the stored preference in step, so the static queries see the
     * same value the service broadcasts.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
    	saveStatus(PREF_STATUS, value);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);    	
    }
    
    /**
     * Every error broadcast carries the current status name, which is why callers set the status
     * first. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String expandingPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandingPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);    	
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker thread
				// moves on to the next step.
				editor.commit();
			}
		}    	
    }
    
    /**
     * Builds a load intent with a maximum age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio521090_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Reads the value stored by saveStatus, and falls back to UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
    }
    
    /**
     * These checks read the stored status, so they answer even when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	final PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Installs a playlist for a later expand or save without loading it from a file.
     */
    static void setLoadedPlaylist(final Playlist p) {
    	loadedPlaylist = p;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * A loader that is still pending or running is cancelled unless a save is in progress, which
     * lets a save finish. An expander that is still pending or running is cancelled as well.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Action strings that onStartCommand and onHandleIntent compare against. Of these, only the
     * load action has a builder in this class.
     */
    private static final String ACTION_LOAD = "com.EvleVex.Audio521090.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.EvleVex.Audio521090.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.EvleVex.Audio521090.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.EvleVex.Audio521090.PlaylistManager.action.CANCEL";
    /**
     * Extra keys shared with callers in the package.
     */
    static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Actions of the local broadcasts sent to report results and errors.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.EvleVex.Audio521090.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.EvleVex.Audio521090.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the preferences file and the key under which setStatus stores the status name.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.EvleVex.Audio521090.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Returns the prefix shared by the action and broadcast strings above.
     */
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_PREFIX = "com.EvleVex.Audio521090.PlaylistManager.";

}
