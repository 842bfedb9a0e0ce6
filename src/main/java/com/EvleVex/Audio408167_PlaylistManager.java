/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action. Each step records a PlaylistStatus in a volatile field and also
 * in private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers. Outcomes go out as local broadcasts carrying the filename, playlist id or status name.
 * A loaded or expanded playlist becomes the static currentPlaylist, which later expand and save
 * requests take as their input, and is also handed to AudioService. Cancel intents are caught in
 * onStartCommand, ahead of the queue, so they can stop the loader or expander that is running.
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

public class Audio408167_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the last status under the key "STATUS"; service
	 * instances write it and the static readers read it.
	 */
	private static final String SHARED_PREFS = "com.EvleVex.Audio408167.PlaylistManager"; 
	
	// actions -------------------------------------------------------------------------------------
	private static final String ACTION_PREFIX = "com.EvleVex.Audio408167.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// extras ---------------------------------------------------------------------------------------
	public static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
	/**
	 * createLoadIntent sets this to 0, which turns off the staleness check; when the extra is
	 * absent, onHandleIntent falls back to 86400000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
	/**
	 * These four extras hold ids of string-array resources that an expand request reads; any extra
	 * that is absent reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the expand intent's filename is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	// broadcasts ---------------------------------------------------------------------------------------
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they stay inside
	 * this app.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read it while
	 * onHandleIntent on the worker thread replaces it; loads and saves both store their loader
	 * here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Volatile for the same reason as loader; it holds the expander of the latest expand request
	 * and is read by cancel handling.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// ---------------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Audio408167_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age test in loadPlaylist, because that test needs maxage > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ---------------------------------------------------------------------------------------------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and can be reached through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Only a cancel intent assigns this, and it only ever sets it to true, so intents queued after
	 * a cancel in the same instance also see it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Every status change goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a reader calling readStatus right after this
				// call sees the new value.
				editor.commit();
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist result = null;
		
		// The loader is stored in the field so a cancel arriving on the main thread can mark it
		// CANCELLED while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from the start of the request, so time spent in load() does
				// not count.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// When the loader was cancelled, neither branch runs, so the status stays as it
				// was set before this call.
				if (!(loader.isCancelled() || loader.isFailed())) {
					long filestamp = loader.timestamp;
					long age = now - filestamp;
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	
	/**
	 * Each call ends with exactly one broadcast: saved on success, or an error with ERROR_SAVING
	 * when the playlist is null, the filename is null or empty, or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		
			// The saving loader replaces the field; onDestroy leaves it running while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (saved) {
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		ContextWrapper context = c;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Each of these helpers reads the persisted status, not the instance field, so it works from
	 * any component with a ContextWrapper.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		boolean result = false;
		PlaylistStatus status = readStatus(c);
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		boolean result = false;
		PlaylistStatus status = readStatus(c);
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		boolean result = false;
		PlaylistStatus status = readStatus(c);
		result = status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	// ---------------------------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// ---------------------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// ---------------------------------------------------------------------------------------------
	public Audio408167_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio408167_PlaylistManager");
	}
	
	// ---------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent is handled, and every broadcast path
		// needs it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	// ---------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while the worker may still be busy, so cancelling
		// here reaches the loader or expander at once instead of after the queued work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super; onHandleIntent later reaches it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// ---------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// ---------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent is dropped without touching the status.
    	if (intent == null) {
        	return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default here is one day, while createLoadIntent passes 0 and so disables the age
            // check.
            final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
            	Playlist playlist = loadPlaylist(filename, maxage);
            	// Any of the three cancel signals turns the result into CANCELLED_LOADING; the
            	// expander checked here is whichever one an earlier expand request left behind.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
            	}
            	if (playlist != null) {
            		if (playlist != null) {
                    	Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        bi.putExtra(EXTRA_FILENAME, filename);
                        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bi);
                    } 
            	} else {
            		Intent bi = new Intent();
        			bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			bi.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
        			// when the loader was cancelled.
        			bi.putExtra(EXTRA_STATUS, status.name());
        			bi.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(bi);
            	}
            } else {
            	// A missing or empty filename is reported as ERROR_LOADING without trying a load.
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expansion builds on whatever currentPlaylist holds; if nothing has been loaded or
        	// set, the request ends as ERROR_EXPANDING with neither a filename nor an id.
        	Playlist base = currentPlaylist;
        	if (base != null) {
        		String baseid = base.id;
            	int filesid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descsid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackstypesid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename still passes this test, because "".equals(null) is false;
            	// savePlaylist then reports ERROR_SAVING.
            	boolean savepls = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist expanded = null; 
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, base.id);
            		return;
            	} else {
            		if (base != null) {
                		Resources res = this.getResources();
                		if (res != null) {
                			// The expander takes the base id and name, and the next lines copy
                			// folder, owner class, shuffle and repeat modes, so the expanded
                			// playlist keeps the base's settings.
                			expander = new Playlist.PlaylistExpander(base.id, base.name);
                			if (expander != null) {
                				String[] files = res.getStringArray(filesid);
                    			String[] titles = res.getStringArray(titlesid);
                    			String[] descs = res.getStringArray(descsid);
                    			String[] tracktypes = res.getStringArray(trackstypesid);
                    			
                    			expander.folder = base.folder;
                    			expander.ownerClassName = base.ownerClassName;
                    			expander.shuffleMode = base.shuffleMode;
                    			expander.repeatMode = base.repeatMode;
                    			
                    			// The four arrays are passed in the order files, titles,
                    			// descriptions, track types.
                    			Playlist p = expander.addTracks(files, titles, descs, tracktypes).build();
                    			expanded = p;
                    		}
                		}
                	}
            	}
            	
            	// A cancel that arrives while the expander is building discards its result, even
            	// when the build produced a playlist.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, baseid);
    				return;
            	}
            	
            	if (expanded != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the expanded playlist.
            		AudioService.onPlaylistExpanded(expanded);
            		if (expanded != null) {
                    	Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the base so that a later save or expand uses the expanded
                        // playlist.
                        currentPlaylist = expanded;
                        bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(bi);
                    }
            		
            		if (savepls) {
            			// Saves the expanded playlist directly; savePlaylist then sends its own
            			// saved or error broadcast after the expanded one.
            			savePlaylist(expanded, filename);
            		}
            		
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, baseid);
                }
            	
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// Save always writes the static currentPlaylist; a null playlist ends as ERROR_SAVING.
        	Playlist playlist = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancellation is handled in onStartCommand
        }
    }
    
    // ---------------------------------------------------------------------------------------------
    private void broadcastSaved(String filename) {
    	Intent bi = new Intent();
        bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

	// ---------------------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
	    Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bi);
	}
}
