/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Every
 * step goes through setStatus, which keeps the status both in a field and in private
 * SharedPreferences, so the static query methods can read it from any context. The static
 * currentPlaylist carries data between requests: a successful load or expand replaces it, and
 * EXPAND and SAVE read it. A CANCEL intent is acted on at once in onStartCommand on the main
 * thread, which flags the loader and expander the worker is using; its queued copy does nothing.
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
 * A service that loads, expands and saves playlists, reporting
 * the results through local broadcasts.
 */
public class Audio620138_PlaylistManager extends IntentService
{
	/**
	 * Holds the status from the last setStatus call. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so the status must be set before either is sent. It is volatile because
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// the playlist last loaded, expanded or handed in from outside
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read by the worker. It is never cleared, so
	 * after a cancel every later LOAD, and every EXPAND that has a current playlist, handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	// reads and writes saved playlist files
	private volatile Playlist.PlaylistLoader loader;
	
	// expands playlists from resource string arrays
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Assigned in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio620138_PlaylistManager()
	{
		// names the worker thread
		super("Audio620138_PlaylistManager");
	}

	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. An intent built elsewhere
	 * without this extra gets a one-day limit (86,400,000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filePath)
	{
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio620138_PlaylistManager.class);
		result.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filePath);
		// zero disables the staleness check
		result.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}


	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. A failure sets ERROR_LOADING; a cancel leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before the read, so a slow load does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filePath);

				// When the loader was cancelled, neither branch runs and the status stays LOADING;
				// onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
				if(!loader.isCancelled() && !loader.isFailed())
				{
					// a positive max age rejects files older than it, or dated in the future
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
					// before now, age > maxAgeMillis, so the status becomes STALE and null is
					// returned.
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before any broadcast. The playlist becomes current
						// only later, in broadcastLoadSuccess.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}



	/**
	 * Reads the persisted value, so the result does not depend on a running service. It returns
	 * UNKNOWN when nothing has been stored yet. Only saveStatus writes the key, using name(), so
	 * valueOf gets back the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences("com.EvleVex.Audio620138.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}



	public static String getActionPrefix()
	{
		return "com.EvleVex.Audio620138.PlaylistManager.";
	}

	/**
	 * The field is static, so the playlist set here is what the next EXPAND or SAVE handled by any
	 * instance works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio620138_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filePath)
	{
		boolean success = true;
		
		// A null playlist, or a null or empty path, skips the write and ends in ERROR_SAVING, with
		// broadcastError carrying the path if there is one.
		if(playlist != null && filePath != null && !"".equals(filePath))
		{
			// Setting SAVING first makes onDestroy leave this loader alone instead of marking it
			// cancelled mid-write.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filePath);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					success = false;
				}
			}
			else
			{
				return;
			}
		}
		else
		{
			success = false;
		}
		
		if(success)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filePath);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// The preference is written synchronously, so callers of getStatus see the new value
		// before any broadcast that follows.
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(Audio620138_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filePath);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences("com.EvleVex.Audio620138.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts the current status as an error, with the file name and
	 * playlist id when they are given.
	 */
	private void broadcastError(String filePath, String existingPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio620138_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field at send time, which is why callers set it just before
		// calling.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
		if(filePath != null)
		{
			intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filePath);
		}
		if(existingPlaylistId != null)
		{
			intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", existingPlaylistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper cw)
	{
		// These checks read the persisted status, so a value left by an earlier run (for example
		// LOADING, if the process ended mid-load) still counts until the next setStatus.
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
        // A loader that is writing a file is not cancelled; the expander is cancelled in any
        // state.
        if(status != PlaylistStatus.SAVING)
        {
        	if(loader != null && (loader.isPending() || loader.isRunning()))
	        {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }

        if(expander != null)
        {
        	if(expander.isPending() || expander.isRunning())
        	{
        		expander.cancel();
        	}        	
        }
                
        super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String actionPrefix = Audio620138_PlaylistManager.getActionPrefix();
			final String action = intent.getAction();
			if((actionPrefix + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
				// The fallback of one day applies only when the extra is absent; createLoadIntent
				// always passes 0.
				long maxAgeMillis = intent.getLongExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L*60L*60L*24L);
				if(filePath != null && !"".equals(filePath))
				{
					Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
		
					// A cancel can arrive while loadPlaylist runs. Checking the flags afterwards
					// makes the cancel win even over a playlist that did load.
					if(cancelled || 
					   (this.loader != null && this.loader.isCancelled()) || 
					   (this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					else if(playlist != null)
					{
						broadcastLoadSuccess(filePath, playlist);
					}
					else
					{
						// report that the playlist file could not be loaded
						Intent intent2 = new Intent();
						intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING (also when the loader
						// failed without an exception).
						intent2.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filePath);
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else
				{
					// Reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if((actionPrefix + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean shouldSave = false;
				String filePath = null;
				if(playlist != null)
				{
					playlistId = playlist.id;
					// A missing id extra yields 0, which names no resource, so the caller must
					// supply all four ids.
					filesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filePath = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
					// getStringExtra can return null, and !"".equals(null) is true, so a null path
					// with SAVE_AFTER_EXPANDING set still reaches savePlaylist, which reports
					// ERROR_SAVING.
					shouldSave = !"".equals(filePath) && intent.getBooleanExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that came in before expansion started ends the request here, with
					// no expansion attempted.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);						
						return;
					}
					else if(playlist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.ownerClassName = playlist.ownerClassName;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								// The four arrays are handed over together, entry by entry, and
								// the expander copies folder, owner and modes from the source
								// playlist.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// The cancel check comes first, so a cancel during addTracks is reported as
				// CANCELLED_EXPANDING even if a playlist was built.
				if(playlist != null && expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist != null)
				{
					// The order is: status set, AudioService notified, broadcast sent (which also
					// makes the result current), then the optional save, which moves the status on
					// to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpandSuccess(expandedPlaylist);
					if(shouldSave)
					{
						savePlaylist(expandedPlaylist, filePath);
					}
				}
				else
				{
					// Covers a missing current playlist and an expansion that produced nothing.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if((actionPrefix + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise it goes
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filePath = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filePath);
			}
			else if((actionPrefix + "action.CANCEL").equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	
    /**
     * Cancels running work as soon as a cancel action arrives, before it
     * is queued behind the current intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This runs on the main thread as soon as the intent is delivered, whereas onHandleIntent
    	// would reach the CANCEL only after the current request ends.
    	if(intent != null)
    	{
    		if(Audio620138_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(intent.getAction()))
			{
    			cancelled = true;

    			if(loader != null)
    			{
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}

    			if(expander != null)
    			{
    				expander.cancel();
    			}

    			stopSelf();
			}
    	}   	
    	
        // The intent is still passed on to be queued, including the CANCEL that onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

	
	private void broadcastLoadSuccess(String filePath, Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(Audio620138_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// A successful load replaces the shared current playlist, which becomes the input for
			// the next EXPAND or SAVE.
			currentPlaylist = playlist;
			intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filePath);
			intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpandSuccess(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(Audio620138_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Making the expanded playlist current means a later SAVE writes the expanded version.
			currentPlaylist = playlist;
			intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	
}
