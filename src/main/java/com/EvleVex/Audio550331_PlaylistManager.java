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
 * objects of this class are instantiated in order to perform the
 * following operations, asynchronously, in the background:
 * <ul>
 *     <li>to load a playlist from storage,</li>
 *     <li>to save a playlist to storage, or</li>
 *     <li>to expand a playlist of audio files into a playlist
 *     that includes additional details about each of the audio
 *     files.</li>
 * </ul>
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio550331_PlaylistManager extends IntentService
{
	/**
	 * instantiate an PlaylistLoader object to loading playlists
	 */
	private volatile Playlist.PlaylistLoader
		loader;
	/**
	 * if operations have been cancelled by user
	 */
	private volatile boolean
		cancelled;
	/**
	 * instantiate an PlaylistExpander object for expanding playlists
	 */
	private volatile Playlist.PlaylistExpander
		expander;
	/**
	 * status of Playlist loading, saving, or expanding
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * a broadcast message is sent when a playlist is successfully saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		getPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * a broadcast message is sent when an error is signaled
	 */
	static final String BROADCAST_ERROR =
		getPrefix() + "broadcast.ERROR";
	private static final String ACTION_CANCEL =
		getPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME =
		"com.EvleVex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID =
		"com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
		"com.EvleVex.PlaylistManager.extra.STATUS";

	/**
	 * The name is given to the IntentService worker thread; requests run there one at a time, in
	 * arrival order.
	 */
	public Audio550331_PlaylistManager()
	{
		super("Audio550331_PlaylistManager");
	}

	/**
	 * load a playlist from a file
	 * @param filename name of a file
	 * @return Playlist loaded from file,
	 * or NULL if one could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		// create a Playlist loader object
		loader = new Playlist.PlaylistLoader();
		final Playlist.PlaylistLoader newloader = loader;
		// create a Playlist object
		Playlist newplaylist = null;
		if ( newloader!=null )
		{
			// if objects have been instantiated successfully
			try
			{
				// load playlist from file
				final long currentTime = System.currentTimeMillis();
				// The current time is taken before loading, so time spent reading the file does
				// not count towards the playlist's age.
				loader.load(this, filename);
				// if loading was neither cancelled nor failed
				if ( !loader.isCancelled() &&
					 !loader.isFailed() )
				{
					final long lastLoadedTime = loader.timestamp;
					// Example: with the one-day default of 86400000, a file stamped 90000000 ms
					// ago is stale. A timestamp later than now gives a negative age, which also
					// counts as stale.
					final long age = currentTime - lastLoadedTime;
					// if maximum age is specified
					if ( maxAgeMilliSecs>0 )
					{
						// if age is negative or is greater than maximum age
						if ( age<0 || age>maxAgeMilliSecs )
						{
							// then signal that stored playlist is stale
							setStatus(PlaylistStatus.STALE);
							// Returns null here, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED
							// with status STALE.
							return newplaylist;
						}
					}
					// get playlist loaded from file
					newplaylist = loader.getPlaylist(this);
					// FRESH is recorded before the playlist is passed to AudioService.
					setStatus(PlaylistStatus.FRESH);
					// pass loaded playlist to the audio service
					AudioService.onPlaylistLoaded(newplaylist);
				}
				else
				if ( loader.isFailed() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e1)
			{
				// A missing file is reported as NOT_FOUND through PLAYLIST_NOT_LOADED, not through
				// BROADCAST_ERROR.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e1)
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null after a stale, missing, unreadable, cancelled or failed load; a failed load sets
		// ERROR_LOADING and a cancelled one leaves the status as the caller set it.
		return newplaylist;
	}

	/**
	 * read playlist manager's status
	 * @param context
	 * current application context
	 * @return current status of PlaylistManager
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// status of PlaylistManager is by default unknown
		PlaylistStatus
			status = PlaylistStatus.UNKNOWN;
		// get shared preferences for manager
		final SharedPreferences
			preferences = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// if SharedPreferences object exists
		if ( preferences!=null )
		{
			// if status was previously saved
			if ( preferences.contains("STATUS") )
			{
				// get previously save status
				status = PlaylistStatus.valueOf(
					preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		return status;
	}

	/**
	 * get prefix of the names of actions and broadcasts
	 * @return prefix of the names of actions and broadcasts
	 */
	public static String getPrefix()
	{
		// Shared by action and broadcast names; the extra names do not use this prefix.
		return "com.EvleVex.Audio550331.PlaylistManager.";
	}

	/**
	 * save playlist in volatile storage
	 * @param playlist
	 * current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// Replaces the playlist that a later ACTION_SAVE or ACTION_EXPAND request will use.
		currentPlaylist = playlist;
	}

	/**
	 * save playlist to a file
	 * @param newplaylist playlist to be saved
	 * @param filename name of a file
	 */
	private void savePlaylist(final Playlist newplaylist, final String filename)
	{
		// A null playlist or a null or empty filename is rejected before any I/O. The error
		// broadcast leaves out the filename extra when it is null.
		if ( newplaylist==null || filename==null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// send notification (intent) that save operation has failed
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader running, so a save is not
		// interrupted.
		setStatus(PlaylistStatus.SAVING);

		// create a Playlist loader object
		loader = new Playlist.PlaylistLoader(newplaylist);
		if ( loader==null ) return;

		try
		{
			// save playlist to file
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so receivers that call readStatus see it.
			setStatus(PlaylistStatus.SAVED);
			// send notification (intent) that save operation is complete
			broadcastPlaylistSaved(filename);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// send notification (intent) that save operation has failed
			broadcastError(filename, null);
		}
	}

	/**
	 * save the Playlist manager's status
	 * @param newstatus new status of the Playlist manager
	 */
	private void setStatus(final PlaylistStatus newstatus)
	{
		// save status of Playlist loading, saving, or expanding
		status = newstatus;
		// The field feeds the status extra in broadcasts, and the stored copy serves the static
		// readers. Both must change together.
		saveStatus("STATUS", newstatus);
	}

	/**
	 * broadcast a notification (intent) that playlist has been successfully saved
	 * @param filename name of a file where the playlist was saved
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		// initialize Intent object
		final Intent
			intent = new Intent();
		// set action to saving playlist
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// specify that it is a generic or default category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// specify name of a file where playlist was saved
		intent.putExtra(EXTRA_FILENAME, filename);
		// broadcast intent to indicate completion of save operation
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the status is stored before the next step runs.
	 * status.name() requires a non-null status.
	 */
	private void saveStatus(final String name, final PlaylistStatus status)
	{
		// get shared preferences for manager
		final SharedPreferences
			preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// if SharedPreferences object instantiated successfully
		if ( preferences!=null )
		{
			// create SharedPreferences editor object
			final SharedPreferences.Editor editor = preferences.edit();
			// if an Editor object was successfully instantiated
			if ( editor!=null )
			{
				// save status
				editor.putString(name, status.name());
				// save preferences synchronously
				editor.commit();
			}
		}
	}

	/**
	 * broadcast a notification (intent) that an error was signaled
	 */
	private void broadcastError(final String filename, final String playlist_id)
	{
		// initialize Intent object
		final Intent
			intent = new Intent();
		// set action to signal an error
		intent.setAction(BROADCAST_ERROR);
		// specify that it is a generic or default category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// specify the current status
		intent.putExtra(EXTRA_STATUS, status.name());
		// if a file name was specified
		if ( filename!=null )
		{
			// specify name of a file to which error applies
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// if a playlist ID was specified
		if ( playlist_id!=null )
		{
			// specify ID of playlist to which error applies
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		// broadcast intent to indicate the error
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * current playlist is retained here. Only one instance of currentPlaylist
	 * can exist, and it is available to all other service objects through
	 * getCurrentPlaylist() method
	 */
	private static Playlist
		currentPlaylist;

	/**
	 * get current playlist
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		// Null until a load or expand has set a playlist or setCurrentPlaylist has been called.
		return currentPlaylist;
	}

	/**
	 * if playlist is currently being expanded
	 * @param context
	 * current application context
	 * @return TRUE if playlist is being expanded
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		// get current status of playlist manager
		final PlaylistStatus status = readStatus(context);
		// Reads the stored status, not the field, so no service instance is needed. A status left
		// by an interrupted run stays until the next setStatus.
		return ( status==PlaylistStatus.EXPANDING );
	}

	/**
	 * if playlist is currently being loaded or expanded
	 * @param context
	 * current application context
	 * @return TRUE if playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		// get current status of playlist manager
		final PlaylistStatus status = readStatus(context);
		return ( status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING );
	}

	/**
	 * if playlist is currently being saved or expanded
	 * @param context
	 * current application context
	 * @return TRUE if playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		// get current status of playlist manager
		final PlaylistStatus status = readStatus(context);
		return ( status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING );
	}

	/**
	 * instance of android.support.v4.content.LocalBroadcastManager. Is used to
	 * send messages (intents) locally within the same application, and does
	 * not send intents to external applications
	 */
	private LocalBroadcastManager
		broadcastManager;

	/**
	 * onCreate runs before any onHandleIntent, so broadcastManager is set before the first
	 * broadcast.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// get instance of android.support.v4.content.LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// unless a save is in progress, cancel a pending or running loader
		if ( status!=PlaylistStatus.SAVING &&
			 loader!=null &&
			 ( loader.isPending() ||
			   loader.isRunning() ) )
		{
			// The loader is cancelled by setting its state directly.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander!=null &&
			 ( expander.isPending() ||
			   expander.isRunning() ) )
		{
			expander.cancel();
		}
		// super.onDestroy ends the IntentService worker.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A null intent is ignored.
		if ( intent!=null )
		{
			final String action = intent.getAction();

			// SAVING is set here and again inside savePlaylist.
			if ( ACTION_SAVE.equals(action) )
			{
				// set current status
				setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist, not one carried by the intent. With no
				// current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else
			if ( ACTION_LOAD.equals(action) )
			{
				// set current status
				setStatus(PlaylistStatus.LOADING);
				// get name of file containing playlist
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// maximum age defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// if no filename was specified
				if ( filename==null || "".equals(filename) )
				{
					// signal error in loading playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					// send notification (intent) that load operation has failed
					broadcastError(filename, null);
					return;
				}
				// load playlist from file
				final Playlist
					newplaylist = loadPlaylist(filename,
						maxAgeMilliSecs);
				// if Playlist loading or expanding was cancelled
				if ( cancelled ||
					 ( loader!=null &&
					   loader.isCancelled() ) ||
					 ( expander!=null &&
					   expander.isCancelled() ) )
				{
					// signal status
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// send notification that loading was cancelled (intent)
					broadcastError(filename, null);
					// Cancellation outranks the load result: even a loaded playlist is dropped.
					// The cancelled flag is only ever set to true here, so every later load on
					// this instance reports cancelled.
					return;
				}
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				if ( newplaylist==null )
				{
					// initialize Intent object
					final Intent
						intent2 = new Intent();
					// set action to signal that playlist was not loaded
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					// specify that it is a generic or default category
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// specify the status of the load operation
					intent2.putExtra(EXTRA_STATUS, status.name());
					// specify name of a file from which playlist was to be loaded
					intent2.putExtra(EXTRA_FILENAME, filename);
					// broadcast intent to indicate completion of load operation
					broadcastManager.sendBroadcast(intent2);
				}
				else
				if ( newplaylist!=null )
				{
					// initialize Intent object
					final Intent
						intent2 = new Intent();
					// set action to signal that playlist was loaded
					intent2.setAction(BROADCAST_PLAYLIST_LOADED);
					// specify that it is a generic or default category
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// retain loaded playlist as current playlist
					currentPlaylist = newplaylist;
					// specify name of a file from which playlist was loaded
					intent2.putExtra(EXTRA_FILENAME, filename);
					// specify ID of current playlist
					intent2.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
					// broadcast intent to indicate completion of load operation
					broadcastManager.sendBroadcast(intent2);
				}
			}
			else
			if ( ACTION_EXPAND.equals(action) )
			{
				// set current status
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so every later step works on the same playlist even if
				// currentPlaylist changes.
				final Playlist playlist = currentPlaylist;
				// if there is no current playlist
				if ( playlist==null )
				{
					// set current status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send notification (intent) that expand operation has failed
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;
				// This ID goes into error broadcasts; on success it is replaced by the expanded
				// playlist's ID.
				String playlist_id = playlist.id;
				// All four resource IDs must be supplied. A missing extra defaults to 0, which is
				// not a valid resource ID, so getStringArray would throw
				// Resources.NotFoundException.
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// A save needs both the flag and a non-empty filename. A null filename passes this
				// check, but savePlaylist then reports ERROR_SAVING.
				final boolean saveFlag =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// The cancel flag is checked once, before expanding.
				if ( cancelled )
				{
					// signal status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send notification that expanding was cancelled (intent)
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					final Resources resources = getResources();
					if ( resources!=null )
					{
						// create a Playlist expander object
						expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.name);
						if ( expander!=null )
						{
							// get an array of names of MP3 files for this playlist
							final String[] files =
								resources.getStringArray(filesResId);
							// get an array of titles for this playlist
							final String[] titles =
								resources.getStringArray(titlesResId);
							// get an array of descriptions for this playlist
							final String[] descriptions =
								resources.getStringArray(descriptionsResId);
							// get an array of types for this playlist
							final String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							// copy characteristics of playlist to the expander
							expander.folder = playlist.folder;
							// These fields do not come from the resource arrays, so they are
							// copied from the current playlist.
							expander.ownerClassName = playlist.ownerClassName;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							// get expanded playlist
							expanded = expander.addTracks(files, titles,
								descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during the build outranks a playlist that was built.
				if ( expander!=null && expander.isCancelled() )
				{
					// signal status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send notification that expanding was cancelled (intent)
					broadcastError(null, playlist_id);
					return;
				}
				if ( expanded!=null )
				{
					// set current status
					setStatus(PlaylistStatus.EXPANDED);
					// pass playlist to the audio service
					AudioService.onPlaylistExpanded(expanded);
					// if expanded playlist was obtained successfully
					if ( expanded!=null )
					{
						// initialize Intent object
						final Intent
							intent2 = new Intent();
						// set action to signal that playlist was expanded
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						// specify that it is a generic or default category
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// retain expanded playlist as current playlist
						currentPlaylist = expanded;
						// From here on, broadcasts carry the expanded playlist's ID.
						playlist_id = expanded.id;
						// specify ID of current playlist
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
						// broadcast intent to indicate completion of expand operation
						broadcastManager.sendBroadcast(intent2);
					}
					// The save runs after EXPANDED is broadcast. If the save fails, the status
					// changes to ERROR_SAVING and a second, error broadcast follows.
					if ( saveFlag )
					{
						savePlaylist(expanded, filename);
					}
				}
				else
				{
					// set current status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send notification (intent) that expand operation has failed
					broadcastError(null, playlist_id);
				}
			}
			else
			if ( ACTION_CANCEL.equals(action) )
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	// Name of the shared preferences holding the manager's status.
	private static final String
		PREFERENCES_NAME = "com.EvleVex.Audio550331.PlaylistManager";

	// Name the Intent action for loading a playlist.
	private static final String
		ACTION_LOAD = getPrefix() + "action.LOAD";

	// Name the Intent action for expanding current playlist.
	private static final String
		ACTION_EXPAND = getPrefix() + "action.EXPAND";

	// Name the Intent action for saving current playlist.
	private static final String
		ACTION_SAVE = getPrefix() + "action.SAVE";

	// Name the broadcast sent when a playlist was loaded.
	private static final String
		BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	// Name the broadcast sent when a playlist was not loaded.
	private static final String
		BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// Name the broadcast sent when a playlist was expanded.
	private static final String
		BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Load a playlist from a file. Creates the Intent needed to send to
	 * startService() to initiate an asynchronous call to loadPlaylist().
	 * In contents it places the name of the file to load.
	 *
	 * @param context The application's environment.
	 * @param filename name of file containing a playlist
	 * @return an intent for loading a playlist from a file
	 */
	static Intent createLoadIntent(final Context context,
		final String filename)
 	{
		final Intent intent = new Intent(ACTION_LOAD,
			null, context, Audio550331_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Name the Intent extra that identifies the collection of audio files.
	private static final String
		EXTRA_FILES_RES_ID =
			"com.EvleVex.PlaylistManager.extra.FILES_RES_ID";

	// Name the Intent extra that identifies the collection of audio file titles.
	private static final String
		EXTRA_TITLES_RES_ID =
			"com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";

	// Name the Intent extra that identifies the collection of audio file descriptions.
	private static final String
		EXTRA_DESCRIPTIONS_RES_ID =
			"com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Name the Intent extra that identifies the collection of types of tracks.
	private static final String
		EXTRA_TRACK_TYPES_RES_ID =
			"com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Name the Intent extra that requests saving the playlist after expanding it.
	static final String
		EXTRA_SAVE_AFTER_EXPANDING =
			"com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Called by startService() method with the request intent.
	 * A cancel request is handled here at once, all other requests
	 * are passed on to the IntentService.
	 *
	 * @param intent The incoming request object.
	 * @param flags Additional data about the request.
	 * @param startId An ID for the request.
	 * @return The value returned by the IntentService.
 	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
						final int startId)
		{
		// If the Intent contains anything
		if ( intent!=null )
		{
			// Gets the action from the incoming Intent
			final String action = intent.getAction();

			// Cancels any pending load or expand operation
			if ( ACTION_CANCEL.equals(action) )
			{
				// onStartCommand runs on the main thread, so this can flag a cancel while the
				// worker is busy. The volatile fields make the change visible to the worker.
				cancelled = true;
				if ( loader!=null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander!=null )
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels the loader and expander and ends
				// the worker; requests still queued are not run.
				stopSelf();
			}
		}
		// The cancel intent is still queued, which is why onHandleIntent has an empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
