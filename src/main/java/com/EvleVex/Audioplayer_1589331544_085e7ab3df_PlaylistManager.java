/*
 * Runs playlist jobs on an IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it. onHandleIntent
 * dispatches each queued intent by action name. A cancel intent is caught earlier, in
 * onStartCommand on the main thread, where it flags the running loader or expander. Every step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static readers can query progress from any context. Outcomes go out as local broadcasts, and the
 * playlist last loaded or expanded is kept in a static field that the expand and save jobs start
 * from.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589331544_085e7ab3df_PlaylistManager extends IntentService {
	
	// Action names
	public static String getActionPrefix() {
		// Every action and broadcast name is this prefix joined to one of the short suffixes
		// below, as in prefix + "action.LOAD"; a suffix alone never matches.
		return "com.EvleVex.Audioplayer_1589331544_085e7ab3df.PlaylistManager.";
	} // getActionPrefix() function
	
	private static String LOAD_ACTION = "action.LOAD",
		SAVE_ACTION = "action.SAVE",
		CANCEL_ACTION = "action.CANCEL",
		EXPAND_ACTION = "action.EXPAND";
	
	// Extra names
	private static String
		PLAYLIST_ID_EXTRA = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
		FILENAME_EXTRA = "com.EvleVex.PlaylistManager.extra.FILENAME",
		MAX_AGE_MILLISECS_EXTRA = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
		FILES_RES_ID_EXTRA = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
		TITLES_RES_ID_EXTRA = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
		DESCRIPTIONS_RES_ID_EXTRA = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		TRACK_TYPES_RES_ID_EXTRA = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		SAVE_AFTER_EXPANDING_EXTRA = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		STATUS_EXTRA = "com.EvleVex.PlaylistManager.extra.STATUS";
	
	// Shared preferences holding the last status
	private static String
		PREFERENCES_NAME = "com.EvleVex.Audioplayer_1589331544_085e7ab3df.PlaylistManager",
		STATUS_KEY = "STATUS";
	
	// Broadcast names
	private static String
		PLAYLIST_NOT_LOADED_BROADCAST = "broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_LOADED_BROADCAST = "broadcast.PLAYLIST_LOADED",
		PLAYLIST_SAVED_BROADCAST = "broadcast.PLAYLIST_SAVED",
		PLAYLIST_EXPANDED_BROADCAST = "broadcast.PLAYLIST_EXPANDED",
		ERROR_BROADCAST = "broadcast.ERROR";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance: a later EXPAND or SAVE intent, even in a new
	 * instance, works on the playlist stored here by the load or expand broadcasts or by
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null; 
	/**
	 * Written on the worker thread and forced to CANCELLED from the main thread in onStartCommand
	 * and onDestroy; savePlaylist also replaces it with a loader wrapping the playlist to save.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel intent and never reset, so once it is true every later load or expand
	 * handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	
	public Audioplayer_1589331544_085e7ab3df_PlaylistManager() {
		super("Audioplayer_1589331544_085e7ab3df_PlaylistManager");
	} // constructor 

	/**
	 * Reads the last status written by any instance; with no stored entry it returns UNKNOWN. The
	 * stored string is turned back with valueOf, so it must be a PlaylistStatus name, which
	 * saveStatus always writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus pstatus = PlaylistStatus.UNKNOWN;
		String statusStr =  null;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); 
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				statusStr = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				pstatus = PlaylistStatus.valueOf(statusStr);
			}
		}
		return pstatus;
	}
	
	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without checking its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audioplayer_1589331544_085e7ab3df_PlaylistManager.class);
		intent.setAction(getActionPrefix() + LOAD_ACTION);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A zero maximum age makes loadPlaylist skip the freshness test, so the file is accepted
		// however old it is.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
		return intent;
	} // createLoadIntent() function
	
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled without failing, no status is set here, so the
				// status stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAgeInMilliSecs = now - loader.timestamp;
					// For example, a maximum age of 86,400,000 ms and a timestamp 3,600,000 ms
					// before now give an age of 3,600,000, so the file is FRESH. A timestamp in
					// the future gives a negative age, so the file is STALE. A maximum age of zero
					// or less accepts any age.
					if (maxAgeInMilliSecs <= 0l || (fileAgeInMilliSecs >= 0l && fileAgeInMilliSecs <= maxAgeInMilliSecs)) {
						pl = loader.getPlaylist(Audioplayer_1589331544_085e7ab3df_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts it and stores it as loadedPlaylist.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because onCreate runs before onStartCommand.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// Destroy the playlist manager
	@Override
	public void onDestroy() {
		
		// Force cancellation of the loader
		if (status != PlaylistStatus.SAVING)
		{
			// Skipped while SAVING, so a save in progress is not marked cancelled when the service
			// is torn down.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Force cancellation of the expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + LOAD_ACTION).equals(action)) {
				// Load the playlist
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, the maximum age defaults to 1*24*60*60*1000 = 86,400,000 ms;
				// createLoadIntent always sets 0 instead.
				final long maxAgeInMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1L*24*60*60*1000);
				
				setStatus(PlaylistStatus.LOADING);
				
				// Try to load the playlist
				Playlist pl = null;
				// A null or empty filename ends the job with ERROR_LOADING and an error broadcast,
				// and no not-loaded broadcast is sent.
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeInMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A cancel that arrived before or during the load wins over a loaded playlist: the
				// result is dropped and CANCELLED_LOADING is reported. The expander check also
				// catches one left cancelled by an earlier expand in this instance.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// Loading or expanding not cancelled
					if (pl != null) {
						broadcastPlaylistLoaded(filename, pl);
						return;
					}
				} else {
					// Loading or expanding cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Playlist is not loaded
				broadcastPlaylistNotLoaded(filename);
				
			} else if ((getActionPrefix() + EXPAND_ACTION).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null,
					sourcePlaylist = loadedPlaylist;
				
				if (sourcePlaylist != null) {
					String sourcePlaylistID = sourcePlaylist.id;
					Resources resources = null;
					// The four resource IDs must name string-array resources; they are only read
					// once the expander has been created.
					int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0x0);
					int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0x0);
					int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0x0);
					int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0x0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					// Expand the loaded playlist
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null && (resources =  getResources())!= null) {
						String playlistID = sourcePlaylist.id;
						// The expander copies the source's id, name, folder, owner class, shuffle
						// mode and repeat mode, so the expanded playlist keeps the same id with
						// the resource tracks added.
						expander = new Playlist.PlaylistExpander(playlistID, sourcePlaylist.name);
						if (expander != null) {
							files = resources.getStringArray(filesResID);
							titles = resources.getStringArray(titlesResID);
							descriptions = resources.getStringArray(descriptionsResID);
							trackTypes = resources.getStringArray(trackTypesResID);
							expander.folder = sourcePlaylist.folder;
							expander.ownerClassName = sourcePlaylist.ownerClassName;
							expander.shuffleMode = sourcePlaylist.shuffleMode;
							expander.repeatMode = sourcePlaylist.repeatMode;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// A cancel that lands during addTracks or build is caught here. With no
					// expander, the result is null and ERROR_EXPANDING is reported.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							// AudioService is given the expanded playlist, and the broadcast
							// makes it the new loadedPlaylist before it is saved.
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the AudioService of the expanded playlist
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Broadcast event that playlist has been expanded
							broadcastPlaylistExpanded(expandedPlaylist);
							
							// Save the expanded playlist
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistID);
						}
						return;
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistID);
						return;
					}
				} else {
					// Nothing has been loaded or expanded yet, so there is no source playlist; the
					// error broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + SAVE_ACTION).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if ((getActionPrefix() + CANCEL_ACTION).equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	static void setLoadedPlaylist(Playlist pl) {
		// Lets other components replace the playlist that later EXPAND and SAVE intents start
		// from.
		Audioplayer_1589331544_085e7ab3df_PlaylistManager.loadedPlaylist = pl;
	} // setLoadedPlaylist() function
	
	/**
	 * Any path that does not reach SAVED falls through to the ERROR_SAVING status and error
	 * broadcast at the end, including an IOException from save().
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// The new loader replaces the field, so a cancel intent now acts on this save's
				// loader rather than on an earlier load.
				loader = new Playlist.PlaylistLoader(pl);
				if (loader == null) {
					return;
				}
				try {
					loader.save(Audioplayer_1589331544_085e7ab3df_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Status
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a static reader called right after sees the new
		// status.
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); 
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null ) {
				sharedPreferencesEditor.putString(key, value.name());
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// Broadcast event that playlist has been saved
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		// LocalBroadcastManager delivers only to receivers in this process that are registered for
		// the prefixed action.
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		if (pl != null) {
			// Broadcast event that playlist has been loaded
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here makes it the source for later EXPAND and SAVE intents.
			Audioplayer_1589331544_085e7ab3df_PlaylistManager.loadedPlaylist = pl;
			intent.putExtra(FILENAME_EXTRA, filename);
			intent.putExtra(PLAYLIST_ID_EXTRA, pl.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist pl) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audioplayer_1589331544_085e7ab3df_PlaylistManager.loadedPlaylist = pl;
			intent.putExtra(PLAYLIST_ID_EXTRA, pl.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name, so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistID) {
		// Broadcast event that an error occurred
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the kind of failure from this status name; the filename and playlist id
		// are added only when they are known.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) { 
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	// Last loaded playlist
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	} // getLoadedPlaylist() function
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand with the
	 * save flag ends by saving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus pstatus = readStatus(cw);
		return pstatus == PlaylistStatus.LOADING || pstatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus pstatus = readStatus(cw);
		return pstatus == PlaylistStatus.SAVING || pstatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled on the main thread before the intent is queued, so it can reach a job that
			// is already running on the worker thread.
			if ((getActionPrefix() + CANCEL_ACTION).equals(action)) {
				cancelled = true;
		
				// Force cancellation of the loader
				if (loader != null) {	
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Force cancellation of the expander
				if (expander != null) {
					expander.cancel();
				}
				
				// After the flags are set, super.onStartCommand still queues the cancel intent,
				// which onHandleIntent matches and ignores.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
