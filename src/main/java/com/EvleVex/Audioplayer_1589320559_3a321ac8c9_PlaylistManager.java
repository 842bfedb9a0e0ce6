package com.EvleVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.EvleVex.Playlist.PlaylistExpander;
import com.EvleVex.Playlist.PlaylistLoader;
import com.EvleVex.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves 
 * {@link com.EvleVex.Playlist} objects.
 */
public class Audioplayer_1589320559_3a321ac8c9_PlaylistManager extends IntentService
{
	/** Action to load a playlist from a file. */
	private static final String ACTION_LOAD =
		"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager.action.LOAD";
	
	/**
	 * Action to expand the current playlist using built-in file items.
	 */
	private static final String ACTION_EXPAND =
		"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager.action.EXPAND";
	
	/** Action to save the current playlist. */
	private static final String ACTION_SAVE =
			"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager.action.SAVE";
	
	/**
	 * Action to cancel loading or expanding.
	 */
	private static final String ACTION_CANCEL =
		"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra containing name of playlist file to process.
	 */
	private static final String EXTRA_FILENAME =
		"com.EvleVex.PlaylistManager.extra.FILENAME";
	
	/** Name of extra containing playlist maximum age in milliseconds */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra containing boolean indicating whether to save
	 * the playlist after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra containing resource id of a string-array
	 * listing tracks to be expanded.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra containing status of playlist manager. */
	private static final String EXTRA_STATUS =
			"com.EvleVex.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra containing resource id of a string-array
	 * listing titles to be expanded.
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra containing resource id of a string-array
	 * listing track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra containing resource id of a string-array
	 * listing track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra containing id of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID =
		"com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast intent action sending notification that playlist
	 * was loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast intent action sending notification that playlist
	 * was not loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast intent action sending notification that playlist
	 * was expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast intent action sending notification that playlist
	 * was saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast intent action sending error result. */
	private static final String BROADCAST_ERROR =
		"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager.broadcast.ERROR";
	
	/** Active loader. */
	private volatile PlaylistLoader playlistLoader;
	
	/** Active expander. */
	private volatile PlaylistExpander playlistExpander;
	
	/** True if loading or expanding has been cancelled by user. */
	private volatile boolean cancelled;
	
	/**
	 * Kept in memory for the broadcasts and in preferences for the static status checks; always
	 * change it through setStatus.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Static so the playlist outlives this service instance. It is replaced only by a successful
	 * load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Audioplayer_1589320559_3a321ac8c9_PlaylistManager()
	{
		// The name is given to the IntentService worker thread, which runs onHandleIntent one
		// intent at a time.
		super("Audioplayer_1589320559_3a321ac8c9_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Creates intent to start service loading a new
	 * playlist.
	 * @param context current context.
	 * @param filename name of file containing playlist to load.
	 * @return initialized intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Audioplayer_1589320559_3a321ac8c9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means no age limit, so a load from this intent is never reported as
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads playlist from a file.
	 * @param filename name of file.
	 * @param maxAgeMilliSecs maximum age of the saved playlist,
	 * or 0 for no limit.
	 * @return if successful, playlist from file;
	 * otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		// Returns null on cancel, failure, staleness or a file error. A cancelled load leaves the
		// status as the caller set it.
		Playlist playlist = null;
		
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader == null)
		{
			return playlist;
		}
		
		try
		{
			final long startTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
			{
				if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// Age is measured from the start of this load, not from when it finishes. For example,
			// a timestamp 25 hours old gives 90000000 ms, which is above a limit of 86400000 and
			// so STALE.
			final long age = startTime - playlistLoader.timestamp;
			if (maxAgeMilliSecs > 0L)
			{
				// A negative age means the saved timestamp is later than now; it is treated as
				// stale as well.
				if ((age < 0L) || (age > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Listeners are told here, before onHandleIntent checks for cancellation.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e1)
		{
	    	setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
	    	e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
		}	
		return playlist;
	}
	
	/** Gets cached status code. */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((preferences != null) &&
				preferences.contains("STATUS"))
		{
			final String statusString = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// Only names of PlaylistStatus constants may be stored under "STATUS"; putStatus
			// writes status.name() for this.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	public static String getPreferencesName()
	{
		// This is the status preferences name followed by '.'; the status itself is kept under the
		// name without the dot.
		return "com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager" + '.';
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1589320559_3a321ac8c9_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves playlist to a file.
	 * @param playlist playlist to save.
	 * @param filename name of file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, reports ERROR_SAVING without touching the
		// loader.
		if ((playlist == null) ||
			(filename == null) ||
			("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be set before the loader is replaced, so onDestroy leaves a running save
		// alone.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		
		if (playlistLoader == null)
		{
			return;
		}
		
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so getStatus sees the new value once this returns.
		putStatus("STATUS", status);		
	}
	
	/**
	 * Sends broadcast intent reporting that a playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 *  Puts a status in preferences.
	 *  @param key key for shared preference.
	 *  @param status value to give shared preference.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(
				"com.EvleVex.Audioplayer_1589320559_3a321ac8c9.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences == null)
		{
			return;
		}
		final SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
		{
			return;
		}
		editor.putString(key, status.name());
		editor.commit();
	}

	
	/**
	 * Sends broadcast intent reporting an error.
	 * @param filename name of file containing playlist, or null.
	 * @param playlistId the playlist id, or null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gets a reference to the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Indicates whether expanding is in progress
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read preferences rather than the field, so they need no service instance.
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether loading or expanding is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether saving or expanding is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1589320559_3a321ac8c9_PlaylistManager.this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is also used for saving, so it is not cancelled while a save is under way.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) 
		{
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Set before validation so that status checks report loading as soon as the intent
			// runs.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours. It applies only when the extra is absent; createLoadIntent
			// always sends 0.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked before the result, so a cancel is reported even if a
			// playlist was returned.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
	                final Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                Audioplayer_1589320559_3a321ac8c9_PlaylistManager.currentPlaylist = playlist;
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
	            final Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The status tells receivers why loading gave no playlist, such as STALE,
	            // NOT_FOUND or ERROR_LOADING.
	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
				
			String playlistId = playlist.id;
			// All four string-array ids are needed; an absent extra gives 0, which is not a valid
			// resource id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ((!"".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist expandedPlaylist = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			}
			else if (playlist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null)
					{
						String[] audioFiles = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist takes its metadata from the current playlist.
						playlistExpander.folder = playlist.folder;
						playlistExpander.ownerClassName = playlist.ownerClassName;
						playlistExpander.shuffleMode = playlist.shuffleMode;
						playlistExpander.repeatMode = playlist.repeatMode;
						expandedPlaylist = playlistExpander.addTracks(
								audioFiles, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during expand wins over any expanded result.
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null)
				{
	                final Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The current playlist is replaced before the broadcast, so receivers see the
	                // expanded one.
	                Audioplayer_1589320559_3a321ac8c9_PlaylistManager.currentPlaylist = expandedPlaylist;
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Set before reading the playlist, so onDestroy does not cancel the loader that is
			// about to save.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * A cancel is handled here on the main thread at once. In onHandleIntent it would wait behind
	 * the running load or expand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) &&
			(ACTION_CANCEL.equals(intent.getAction())))
		{
			// Volatile, so the worker thread sees this flag between steps.
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
