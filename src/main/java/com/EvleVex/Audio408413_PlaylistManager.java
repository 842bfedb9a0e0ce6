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
 * IntentService that loads, expands and saves the current Playlist.
 * 
 * The actions are "com.EvleVex.Audio408413.PlaylistManager.action.LOAD",
 * "com.EvleVex.Audio408413.PlaylistManager.action.EXPAND",
 * "com.EvleVex.Audio408413.PlaylistManager.action.SAVE" and
 * "com.EvleVex.Audio408413.PlaylistManager.action.CANCEL".
 * 
 * Results are reported with local broadcasts:
 * "com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_LOADED",
 * "com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
 * "com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
 * "com.EvleVex.Audio408413.PlaylistManager.broadcast.PLAYLIST_SAVED" and
 * "com.EvleVex.Audio408413.PlaylistManager.broadcast.ERROR".
 * 
 * The latest status is also stored in the SharedPreferences file
 * "com.EvleVex.Audio408413.PlaylistManager" under the key "STATUS".
 */
public class Audio408413_PlaylistManager extends IntentService {
	/**
	 * Local broadcast manager used to report results to clients in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The current Playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set once a cancel request has been received.
	 */
	private volatile boolean cancelled;
	/**
	 * A Playlist task that expands remaining Playlist files.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * A Playlist task that loads or saves the Playlist file.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Hold the current status, also stored in the preferences.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Constructor
	 * 
	 */
	public Audio408413_PlaylistManager() {
		// The name given to super becomes the name of the IntentService worker thread that runs
		// onHandleIntent.
		super(Audio408413_PlaylistManager.class.getSimpleName());
		// Only the in-memory field starts as UNKNOWN; the preferences keep the last stored status
		// until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	/**
	 * Create an Intent that starts this service to load a Playlist.
	 */
	static Intent createLoadIntent(final Context context, String playlistFileName) {
		// The component is set, so this Intent reaches only this service; the data URI is null.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio408413_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", playlistFileName);
		// Maximum age of the saved playlist (0L disables the age check)
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Retrieve the task status from the preferences file.
	 * 
	 * @param context Context to get the status.
	 * @return Task status constant (UNKNOWN if the preferences file or setting are not found).
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// This must stay the same file name that writeStatus uses, or
		// reads fall back to UNKNOWN.
		SharedPreferences settings = context.getSharedPreferences("com.EvleVex.Audio408413.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	/**
	 * Prefix of the actions and broadcasts of this service.
	 * 
	 * @return "com.EvleVex.Audio408413.PlaylistManager."
	 */
	public static String getActionPrefix() {
		return "com.EvleVex.Audio408413.PlaylistManager.";
	}
	/**
	 * Set the Playlist that will be referenced from the service.
	 * 
	 * @param playlist Current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives any one service instance and is shared by all callers
		// in the process.
		currentPlaylist = playlist;
	}
	/**
	 * Save a playlist to storage.
	 * 
	 * @param filename File to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		// A null or empty argument ends in ERROR_SAVING before SAVING is written; a null filename
		// means the error broadcast has no FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Create a loader holding the playlist to write it out
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				// Write in this thread
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver that calls readStatus
				// already sees it.
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}
	/**
	 * Store a status in the preferences file.
	 * 
	 * @param key Key under which the status is stored.
	 * @param value Value to store in the preferences file.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences("com.EvleVex.Audio408413.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			// Open the preferences file for write
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is on disk once setStatus returns.
				editor.commit();
			}
		}
	}
	/**
	 * Broadcast indication to the UI that the playlist file was saved.
	 * 
	 * @param filename Filename to store.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Broadcast indication to the UI that an error took place.
	 * 
	 * @param filename Filename to store (optional, may be null).
	 * @param playlistID ID of the current playlist (optional, may be null).
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the in-memory status, so callers must call setStatus before this
		// method.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Get the current Playlist.
	 * 
	 * @return Currently loaded Playlist (or null if none was loaded).
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Return <b>true</b> if the stored status says a Playlist is being expanded.
	 * 
	 * @param context Context to use to retrieve the status.
	 * @return <b>true</b> if the status is EXPANDING; <b>false</b> if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Return <b>true</b> if the stored status says a Playlist is being loaded or expanded.
	 * 
	 * @param context Context to use to retrieve the status.
	 * @return <b>true</b> if the status is LOADING or EXPANDING; <b>false</b> if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the preferences rather than the field, so it works without a running service
		// instance.
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * Return <b>true</b> if the stored status says a Playlist is being saved or expanded.
	 * 
	 * @param context Context to use to retrieve the status.
	 * @return <b>true</b> if the status is SAVING or EXPANDING; <b>false</b> if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Use the local broadcast manager to communicate with
		// clients in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Don't cancel the loader while it is saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.EvleVex.Audio408413.PlaylistManager.action.LOAD".equals(action)) {
				final String filename;
				final long maxAgeMillisec;
				Playlist newPlaylist;
		
				// LOADING is stored first, so isLoadingOrExpanding stays true for the whole read.
				setStatus(PlaylistStatus.LOADING);
	
				filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is 24 hours and applies only when the extra is missing;
				// createLoadIntent always sets 0L.
				maxAgeMillisec = intent.getLongExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					// On return the status is FRESH, STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING if the loader was cancelled.
					newPlaylist = loadPlaylist(filename, maxAgeMillisec);
	
					// Report a cancellation if one was requested or a task was cancelled
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// A cancellation wins even if a playlist was read; that playlist is then
						// not published.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Publish the new playlist
							setCurrentPlaylist(newPlaylist);
							// Include the load filename in the results
							broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
									filename);
							broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra lets receivers tell a stale file from a missing or
						// unreadable one.
						broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.EvleVex.Audio408413.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPANDING is stored before the playlist is checked, so a missing playlist still
				// goes from EXPANDING to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				final Playlist playlist;
				final String playlistID;
				Playlist newPlaylist;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;

				playlist = getCurrentPlaylist();
				if (playlist != null) {
					playlistID = playlist.id;
					// Resource IDs of the string arrays describing the tracks
					filesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Check if we are supposed to save the expanded playlist to file
					filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test; only an empty string skips the flag,
					// and savePlaylist then reports ERROR_SAVING for null.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// This catches a cancel that came before the build; one that comes during the
					// build is caught by expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						newPlaylist = null;
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copy the metadata of the current playlist onto the expanded one.
								expander.folder = playlist.folder;
								expander.ownerClassName = playlist.ownerClassName;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								newPlaylist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					// Cancellation is checked before the result, so a cancelled build is never
					// published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; the current playlist is replaced only
						// below.
						AudioService.onPlaylistExpanded(newPlaylist);
						// Inform the UI that the playlist has been expanded
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save playlist if requested
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.EvleVex.Audio408413.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist writes SAVING again, or replaces it with ERROR_SAVING for a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME"));
			} else if ("com.EvleVex.Audio408413.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; onStartCommand() handles cancellation.
			}
		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;
		if (intent != null) {
			action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so a cancel must be flagged here to reach a running task.
			if ("com.EvleVex.Audio408413.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy cancels any task that is still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Load the playlist from the given file and check it against the
	 * maximum age.
	 * 
	 * @param filename File from which to read the playlist.
	 * @param timeModifiedMillis Maximum age in milliseconds (0 or less
	 *            disables the check).
	 * @return Currently loaded {@link Playlist} (or <b>null</b> if the load failed or the file is stale).
	 */
	private Playlist loadPlaylist(final String filename, final long timeModifiedMillis) {
		Playlist newPlaylist = null;
		long diff;
		final long timeMillis;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not add to the
				// file's age.
				timeMillis = System.currentTimeMillis();
				// Use a loader, but execute in this thread
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: a timestamp 60000 ms before start gives diff 60000, which is fresh
					// when the maximum is 86400000; a timestamp after start gives a negative diff
					// and is stale.
					diff = timeMillis - loader.timestamp;
					// Check the age of the file against the maximum age
					if (timeModifiedMillis <= 0 || (diff >= 0 && diff <= timeModifiedMillis)) {
						// Only a fresh file is turned into a Playlist; a stale one returns null.
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Use a NOT_FOUND status to indicate the file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);	
			}
		}
		return newPlaylist;
	}
	/**
	 * Save the current status into the preferences file.
	 * 
	 * @param status Current status to persist.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field and the preferences are updated together; broadcasts read the field and other
		// components read the preferences.
		this.status = status;
		writeStatus("STATUS", status);
	}
}
