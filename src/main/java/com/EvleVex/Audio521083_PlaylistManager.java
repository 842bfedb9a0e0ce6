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
 * Handles one intent at a time on IntentService's worker thread. Results go out as local
 * broadcasts. The status is also stored in SharedPreferences, so other components can read it
 * through readStatus without a service instance.
 */
public class Audio521083_PlaylistManager extends IntentService
{
	// ====================================================================================
	// Constants
	// ====================================================================================

	private static final String ACTION_PREFIX = "com.EvleVex.Audio521083.PlaylistManager.";

	// Actions received
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_PREFIX = "com.EvleVex.PlaylistManager.";

	// Extras received in the Intent that starts the service.
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME                   = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                     = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Preferences to hold state
	private static final String PREFERENCES_NAME   = "com.EvleVex.Audio521083.PlaylistManager";
	private static final String PREFERENCE_STATUS  = "STATUS";

	// Actions sent in the broadcast
	private static final String ACTION_BROADCAST                    = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_ERROR              = ACTION_BROADCAST + "ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED  = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED= ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED    = ACTION_BROADCAST + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED     = ACTION_BROADCAST + "PLAYLIST_SAVED";

	private static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "extra.PLAYLIST_ID";


	// ====================================================================================
	// Fields
	// ====================================================================================

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * hence volatile. Once set, it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Error and not-loaded broadcasts copy this value, so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The last loaded or expanded playlist; static so it outlives the service instance.
	private static Playlist currentPlaylist;


	// ====================================================================================
	// Methods
	// ====================================================================================

	static Intent createLoadIntent(Context context, String filename)
	{
		// Create and return an intent that asks this service to load a playlist.
		// This is a convenience method available so that other components in the process don't have
		// to know all the details of the service.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio521083_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it
		// is. Without this extra, onHandleIntent falls back to one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Read the specified playlist file.
		// Return null if no playlist has been loaded, otherwise return the loaded Playlist object.
		// Parameters:
		//  filename - the filename to use for the input file.
		//  maxAgeMilliseconds - if positive, the maximum age the file can be, for it still to be loaded.
		Playlist playlist = null;
		// Replaced on every load, so onDestroy and onStartCommand cancel the read that is actually
		// running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Take the current time before reading the file.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed read sets ERROR_LOADING. A cancelled read changes no status here, so the
				// status stays LOADING unless onHandleIntent overrides it. Both return null.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: the read starts at 5,000 ms and the file was saved at 1,000 ms, so
					// staleTime is 4,000. With a max age of 3,600 the file is stale. A negative
					// staleTime is always stale when a max age is set.
					long staleTime = currentTime - loader.timestamp;
					boolean useOldPlaylist = ((maxAgeMilliseconds <= 0) || ((staleTime >= 0) && (staleTime <= maxAgeMilliseconds)));
					if (useOldPlaylist)
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying
						// STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last written by setStatus, and returns UNKNOWN if none was ever written. A
	 * stored string that is not a PlaylistStatus name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCE_STATUS))
			retval = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return retval;
	}

	// ====================================================================================
	// Public methods
	// ====================================================================================

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Sets the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	// ====================================================================================
	// Private methods
	// ====================================================================================

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Nothing is written for a null playlist or a null or empty filename.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException x)
				{
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates both the field and the stored preference, so readStatus elsewhere sees the same
	 * value.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		writePreference(PREFERENCE_STATUS, value);
	}

	private void writePreference(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(name, status.name());
				// commit blocks until the value is written, so readers that react to the following
				// broadcast see the new status.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		// Broadcast an error encountered while processing loads, expansions, or saves.
		// Parameters:
		//  filename - the filename in context when the error occurred; can be null.
		//  playlistID - the playlist id in context when the error occurred; can be null.
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)   intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	// ====================================================================================
	// Service lifecycle and overrides
	// ====================================================================================

	public Audio521083_PlaylistManager()
	{
		super("Audio521083_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * These read the stored preference, not the field, so they work from any context without the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper relies on this having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel the underlying objects if they are still at work.
		// Leave the loader alone if saving: it is being used to save data.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Load, expand or save a playlist file.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// Load a file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is absent: 1000*60*60*24 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. A detected cancellation below
					// overrides it.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Check if the load was cancelled before allowing the next state change.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							// Successfully loaded. Broadcast and return.
							if (loadedPlaylist != null)
							{
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful, uncancelled load.
								// Otherwise the previous playlist stays.
								currentPlaylist = loadedPlaylist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							// Not loaded or error: Broadcast and return.
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so the same playlist is used throughout, even if the static field is
				// replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					Playlist expandedPlaylist = null;
					// Resource IDs of the string arrays used to expand the playlist.
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					// All four IDs must be supplied. A missing one defaults to 0, which
					// getStringArray cannot resolve.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final String playlistID = sourcePlaylist.id;
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Save after expanding only if requested and the filename is not empty.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean extraSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only the empty string is filtered here. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : extraSave);

					// Checked once before any work. The expander's own flag is checked after
					// expanding.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null)
							{
								String[] files, descriptions, titles, trackTypes;
								files = resources.getStringArray(filesResID);
								titles = resources.getStringArray(titlesResID);
								descriptions = resources.getStringArray(descriptionsResID);
								trackTypes = resources.getStringArray(trackTypesResID);
								// id and name come from the constructor. The other fields are
								// copied from the source before expanding.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.folder = sourcePlaylist.folder;
								currentExpander.ownerClassName = sourcePlaylist.ownerClassName;
								currentExpander.shuffleMode = sourcePlaylist.shuffleMode;
								currentExpander.repeatMode = sourcePlaylist.repeatMode;
								// Runs on the worker thread while onStartCommand or onDestroy may
								// call cancel(), so the result is checked below.
								expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check if the expansion was cancelled before allowing the next state change.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the AudioService
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// From here ACTION_SAVE writes the expanded playlist. A requested save
							// moves the status on to SAVING, then SAVED or ERROR_SAVING.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// If the expanded playlist should be saved, do it now.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						// Not expanded or error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist, so the error carries neither a filename nor an id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist is now. Null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}


	/**
	 * Runs on the main thread as soon as an intent arrives, even while onHandleIntent is busy.
	 * That is why cancelling is done here rather than waiting in the queue. The cancel intent is
	 * still passed on and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( (intent != null) &&
				ACTION_CANCEL.equals(intent.getAction()))
		{
			// Set the cancelled flag so that further loading or expanding by this Service will
			// end immediately.
			cancelled = true;
			if( loader   != null)  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if( expander != null)  expander.cancel();
			// Stopping leads to onDestroy, which cancels an expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
