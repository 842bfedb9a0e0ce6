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
 * Manages the loading, expanding, and saving of playlists in the background.
 */
public class Audioplayer_1589322712_e7de14c2f2_PlaylistManager extends IntentService {
	/**
	 * Intent action for loading a playlist from local storage.
	 */
	private static final String ACTION_LOAD =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.action.LOAD";
	
	/**
	 * Intent action for expanding a playlist.
	 */
	private static final String ACTION_EXPAND =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.action.EXPAND";
	
	/**
	 * Intent action for saving a playlist to local storage.
	 */
	private static final String ACTION_SAVE =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.action.SAVE";
	
	/**
	 * Intent action for canceling the current load/expand/save process. It is
	 * handled in {@link #onStartCommand(Intent, int, int)}, which marks the
	 * service as cancelled, cancels the running loader and expander and stops
	 * the service.
	 */
	private static final String ACTION_CANCEL =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra field: Filename of the playlist, either to be loaded from local cache
	 * with ACTION_LOAD, or to be saved with ACTION_SAVE.
	 */
	private static final String EXTRA_FILENAME =
			"com.EvleVex.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra field: Whether to start saving a playlist automatically after it has
	 * been expanded completely, or not.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra field: The maximum age of the playlist to be loaded, in
	 * milliseconds. If the playlist is older than this value, no playlist is
	 * loaded. The last saved time is used to determine the age of the playlist.
	 * A value of 0 disables the check.
	*/
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int. It is used only
	 * when a load intent carries no max age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Extra field: Resource ID of the string array with the file names of the
	 * items.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra field: Resource ID of the string array with the titles of the
	 * items.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra field: Resource ID of the string array with the descriptions of the
	 * items.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra field: Resource ID of the string array with the track types of the
	 * items.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Broadcast action for informing the UI that a playlist has been loaded.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action for informing the UI that a playlist could not be loaded.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action for informing the UI that a playlist has been expanded.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action for informing the UI that a playlist has been saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action for informing the UI that an error has occurred.
	 */
	private static final String ACTION_ERROR =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra field for broadcasts: The status of the operation, being a value
	 * from {@link PlaylistStatus}. 
	 */
	private static final String EXTRA_STATUS =
			"com.EvleVex.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra field for broadcasts: The ID of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name of the shared preferences the status is stored in.
	 */
	private static final String PREFERENCES_NAME =
			"com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager";

	/**
	 * The current status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loaded playlist.
	 */
	private static Playlist loadedPlaylist;

	/** 
	 * The playlist loader most recently used for loading or saving.
	*/
	private volatile Playlist.PlaylistLoader loader;
	
	/** 
	 * The playlist expander most recently used for expanding.
	*/
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set to {@code true} if the operation has been canceled by the user.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Used for broadcasting status updates.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Default constructor.
	 */
	public Audioplayer_1589322712_e7de14c2f2_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent(); intents are handled
		// one at a time, in order.
		super("Audioplayer_1589322712_e7de14c2f2_PlaylistManager");
	}
	
	/**
	 * Returns an intent to load the specified file. The caller must start the
	 * service manually.
	 * 
	 * @param context			The context.
	 * @param filename			The filename to load.
	 * @return					The <code>Intent</code> with all required extras.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1589322712_e7de14c2f2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, so playlists loaded through this intent are never rejected as
		// STALE. The one day default applies only to load intents built without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from persistent storage.
	 *
	 * @param filename The filename to load the playlist from.
	 * @param maxAge The maximum age in milliseconds. The playlist will be discarded if the file
	 *               is older than this value.
	 * @return A playlist, or {@code null} if no playlist could be loaded, or the playlist is too
	 *         old.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Load the playlist
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// The current time is taken before opening, so the time spent opening does not
				// count toward the age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// A negative age means the saved time lies in the future, and such a playlist
					// also counts as STALE. Example: with maxAge 86,400,000 and timestamp
					// 90,000,000 ms ago, the age exceeds maxAge and null is returned.
					long age = now - this.loader.timestamp;
					
					// Ignore the playlist if it's too old
					if ((maxAge > 0)
							&& ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						
						// Nothing is broadcast here. onHandleIntent() sends PLAYLIST_NOT_LOADED,
						// whose status extra carries STALE.
						return null;
					}
					
					// Get the playlist
					playlist = this.loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent() stores the playlist in
					// loadedPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the last saved status from the shared preferences.
	 * 
	 * @param context		Any context.
	 * @return				The last status, or {@link PlaylistStatus#UNKNOWN} if
	 * 						no status has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// valueOf() throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Returns the prefix of all constants.
	 */
	public static String getPrefix() {
		// This matches the action and preference names only; the extras use the shorter
		// "com.EvleVex.PlaylistManager." prefix.
		return "com.EvleVex.Audioplayer_1589322712_e7de14c2f2.PlaylistManager.";
	}

	/**
	 * Sets the loaded playlist.
	 * 
	 * @param playlist		The playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to persistent storage.
	 * 
	 * @param playlist		The playlist.
	 * @param filename		The filename to save the playlist to. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is rejected; the error broadcast then carries no filename when
		// it is null.
		if ((playlist == null) || (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}
		
		// This is set again because this method is also reached after expanding, where the status
		// is EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
		
		if (this.loader == null) {
			return;
		}

		try {
			this.loader.save(this, filename);

			// Saved successfully
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);

			// The return skips the error reporting below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
	/**
	 * Sets and stores the current status.
	 * 
	 * @param status		The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is read by broadcastError() and NOT_LOADED broadcasts, so set the status
		// before broadcasting.
		this.status = status;
		
		// The status is persisted so that the static isLoading(), isSaving() and isExpanding() can
		// read it from other components. It changes only through this method, so it stays as last
		// written if the service stops midway.
		saveStatus("STATUS", status);
	}
	
	/**
	 * Broadcasts an intent with the ACTION_PLAYLIST_SAVED action.
	 *
	 * @param filename The name of the playlist file that was saved to persistent
	 *            storage.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the specified status into the shared preferences.
	 * 
	 * @param key			The key to save the status under.
	 * @param status		The status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences == null) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();

		if (editor == null) {
			return;
		}

		editor.putString(key, status.name());

		// commit() writes synchronously, so the new status is stored before any broadcast that
		// follows.
		editor.commit();
	}
	
	/**
	 * Broadcasts an intent containing the error type.
	 *
	 * @param filename The name of the playlist that was loaded, expanded or
	 *            saved.
	 * @param playlistId The ID of the playlist that was loaded or expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// This is the status most recently set, which tells receivers which kind of error
		// occurred.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the loaded playlist.
	 * 
	 * @return			A Playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns whether a playlist is currently being expanded.
	 * 
	 * @param context		A context (e.g. activity).
	 * @return				{@code true} if the PlaylistManager is expanding a
	 * 						playlist, {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The answer is based on the persisted status, not on whether the service is running.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether a playlist is currently being loaded.
	 * 
	 * @param context		A context (e.g. activity).
	 * @return				{@code true} if the PlaylistManager is loading a
	 * 						playlist or expanding it, {@code false} otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether a playlist is currently being saved.
	 * 
	 * @param context		A context (e.g. activity).
	 * @return				{@code true} if the PlaylistManager is saving a
	 * 						playlist or expanding it, {@code false} otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as both loading and saving.
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method relies on this being set before an intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.loader != null)
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so even an invalid request updates the
				// persisted status.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation wins over a successful read: loadedPlaylist is then left unchanged
				// and no PLAYLIST_LOADED is sent.
				if (this.cancelled
						|| ((this.loader != null) && this.loader.isCancelled())
						|| ((this.expander != null) && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent result = new Intent();

					result.setAction(ACTION_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);

					loadedPlaylist = playlist;

					result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					this.broadcastManager.sendBroadcast(result);
				} else {
					Intent result = new Intent();
					
					result.setAction(ACTION_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					
					// This carries STALE, NOT_FOUND or ERROR_LOADING (also if the loader
					// failed without throwing).
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					
					this.broadcastManager.sendBroadcast(result);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This expands whatever an earlier load or setLoadedPlaylist() left here.
				Playlist originalPlaylist = loadedPlaylist;
				
				if (originalPlaylist != null) {
					final String originalPlaylistId =
							originalPlaylist.id;
					// All four resource IDs must be supplied; getStringArray() throws
					// Resources.NotFoundException for the default 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist() then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					
					// A cancel that arrived before this point skips expanding entirely.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.name);
							
							if (this.expander != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(
										descriptionsResId);
								trackTypes = resources.getStringArray(
										trackTypesResId);
								
								// The expanded playlist takes over folder, owner class and
								// modes from the original.
								this.expander.folder = originalPlaylist.folder;
								this.expander.ownerClassName =
										originalPlaylist.ownerClassName;
								this.expander.shuffleMode = originalPlaylist.shuffleMode;
								this.expander.repeatMode = originalPlaylist.repeatMode;
								
								playlist = this.expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during addTracks() is checked before the result is used.
					if ((this.expander != null)
							&& this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist, not the original one.
						AudioService.onPlaylistExpanded(playlist);
						
						Intent result = new Intent();

						result.setAction(ACTION_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the loaded one before the broadcast and
						// before saving.
						loadedPlaylist = playlist;

						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(result);
						
						// Saving runs on the same worker thread after the broadcast, so
						// PLAYLIST_EXPANDED always precedes PLAYLIST_SAVED.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null loadedPlaylist makes savePlaylist() report ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread while onHandleIntent() may be busy on the
		// worker thread. Handling cancel here makes it take effect at once instead of queuing
		// behind the running operation; the fields are volatile for this reason.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}

			// The cancel intent is still passed on to super, and onHandleIntent() ignores it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
