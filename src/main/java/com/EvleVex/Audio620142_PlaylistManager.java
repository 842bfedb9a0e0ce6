/*
 * Runs playlist work on an IntentService worker thread: a load command reads a playlist file and
 * can reject it as older than a maximum age, an expand command rebuilds the current playlist with
 * tracks from string-array resources, and a save command writes the current playlist to a file.
 * Each step records a PlaylistStatus in a field and in private shared preferences, so the static
 * query methods can report progress to other components. Each outcome is announced through a local
 * broadcast. Expand and save read the static current playlist, so a load or setCurrentPlaylist
 * call must come first. Cancel intents are caught on the main thread in onStartCommand, which
 * flags the loader and expander that the worker thread checks.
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
 * IntentService hands queued start intents one at a time to onHandleIntent on a single worker
 * thread, so load, expand and save commands never overlap.
 */
public class Audio620142_PlaylistManager extends IntentService {


	//-------------------------------CONSTANTS-----------------------------------------


	// Intent extra constants:
	private static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; a load intent without it falls back to one day in onHandleIntent, while
	 * createLoadIntent passes 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
	/**
	 * Each resource-id extra names a string array used during expansion; a missing extra reads as
	 * 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Ignored when the filename extra is an empty string; see saveAfterExpanding in
	 * onHandleIntent.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	// Intent action constants:
	private static final String ACTION_LOAD = "com.EvleVex.Audio620142.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.EvleVex.Audio620142.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.EvleVex.Audio620142.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand, before the intent is queued, so it reaches a command that is
	 * already running.
	 */
	private static final String ACTION_CANCEL = "com.EvleVex.Audio620142.PlaylistManager.action.CANCEL";




	// Action broadcast intent constants:
	private static final String BROADCAST_PLAYLIST_LOADED = "com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the status name, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.EvleVex.Audio620142.PlaylistManager.broadcast.ERROR";


	// Preference constants:
	private static final String SETTINGS_NAME = "com.EvleVex.Audio620142.PlaylistManager";
	/**
	 * Holds a PlaylistStatus name, which readStatus parses back with valueOf.
	 */
	private static final String SETTINGS_STATUS = "STATUS";


	//-------------------------------OTHER FIELDS-----------------------------------------


	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;// volatile: read by other threads
	private volatile Playlist.PlaylistLoader loader;	// volatile: read by the main thread to cancel loading
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel the running expansion from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Never cleared in the shown code, so once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;// should be volatile to allow either thread to write this and either thread to read it
	/**
	 * Static, so it outlives the service instance; expand and save take it as input, and the
	 * activity reaches it through the getter and setter.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;




	//-------------------------------CONSTRUCTORS-----------------------------------------


	public Audio620142_PlaylistManager() {
		super("Audio620142_PlaylistManager");
	}	


	//-------------------------------COMMAND INTENT HELPERS-----------------------------------------


	/**
	 * Creates an intent to send to this IntentService to load a playlist
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio620142_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// 0 disables the age check
		return i;
	}




	//-------------------------------COMMANDS TO ACTIVITY-----------------------------------------

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		// Reads the persisted status rather than the field, so it works from any component without
		// a service instance.
		return s == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		// EXPANDING counts here as well, so a caller sees a busy state across both load and expand
		// commands.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}


	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			// Read status or fall back to UNKNOWN
			if (settings.contains(SETTINGS_STATUS) == true)
				s = PlaylistStatus.valueOf(settings.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException instead of returning UNKNOWN.
		return s;
	}

	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		// EXPANDING counts as saving too; an expand command with the save flag ends by calling
		// savePlaylist.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	
	public static String getActionPrefix() {
		// The action and broadcast constants start with this string; the extra keys do not.
		return "com.EvleVex.Audio620142.PlaylistManager.";
	}


	//-----------------------------------LOAD---------------------------------------------------


	private void savePlaylist(Playlist newPlaylist, String filename) {
		// A null playlist or a null or empty filename skips writing and goes straight to
		// ERROR_SAVING.
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy checks for status SAVING so it does not cancel
			// this write.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader != null) 
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		String s = null;
		// The error broadcast carries the filename but no playlist id.
		broadcastError(filename, s);
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() == false && loader.isFailed() == false) {
					long loadTime = loader.timestamp;
					long diff = now - loadTime;
					// With maxAgeMillisecs 86400000 and a file stamped 90000000 ms before now,
					// diff exceeds the limit and the status becomes STALE. A future timestamp
					// gives a negative diff and is also STALE. A limit of 0 skips the test.
					if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
						// Playlist exists but is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is fresh enough to be loaded
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(p);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If open left the loader cancelled or failed, this returns null. A failure sets
				// ERROR_LOADING; a cancel leaves the status LOADING.
				return p;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}




	//-------------------------------LIFECYCLE-----------------------------------------


	@Override
	public void onCreate () {
		super.onCreate();
		// Must run before any command is handled, since every broadcast goes through this
		// instance.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy () {
		// A loader that is saving is left to finish when the service is destroyed; a loader that
		// is loading is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent joins the queue, so it can flag the loader and
		// expander while the worker is still using them.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null)
				builder.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}




	//-------------------------------THREAD-----------------------------------------


	@Override
	protected void onHandleIntent(Intent cmd) {
		if (cmd != null) {
			final String action = cmd.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist from a local file
				setStatus(PlaylistStatus.LOADING);
				final String filename = cmd.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = cmd.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);// 1 day

				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillisecs);
					// After the load returns, cancellation is checked from three sources: the
					// service flag, the loader state and an expander left from an earlier command.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						String s = null;
						broadcastError(filename, s);
					} else {

						// Broadcast the loaded playlist if one was returned						
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers that
							// call getCurrentPlaylist see it.
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist set: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING after a loader cancel.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					String s = null;
					broadcastError(filename, s);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Uses whichever playlist is current when the command runs, not the one that was
				// current when the command was sent.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (sourcePlaylist != null) {
					final String pid = sourcePlaylist.id;
					final int filesResId = cmd.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = cmd.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = cmd.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = cmd.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = cmd.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist still
					// runs and then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && cmd.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						String s = null;
						broadcastError(s, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (builder != null) {
								final String[] fileNames = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] types = r.getStringArray(typesResId);

								// The expanded playlist keeps the source playlist's folder,
								// owner class and modes. Only the track list comes from the
								// resources.
								builder.folder = sourcePlaylist.folder;
								builder.ownerClassName = sourcePlaylist.ownerClassName;
								builder.shuffleMode = sourcePlaylist.shuffleMode;
								builder.repeatMode = sourcePlaylist.repeatMode;
								expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, types).build();
							}
						}
					}


					// Expansion was cancelled while running
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						String s = null;
						broadcastError(s, pid);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Broadcast the expanded playlist					
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current after AudioService is notified
							// and before the optional save, which writes this same playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							String s = null;
							broadcastError(s, pid);
						}
					}
				} else {
					// With no current playlist, the error carries neither a filename nor an id.
					String pid = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(pid, pid);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and then reads nothing further from the command.
				Playlist p = currentPlaylist;
				String filename = cmd.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}

		}
	}


	private void setStatus(PlaylistStatus status) {
		// The field feeds this instance's broadcasts; the preference copy serves the static
		// readers.
		this.status = status;
		saveStatus(SETTINGS_STATUS, status);
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}


	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name()); 
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				preferencesEditor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, so setStatus must run before each call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

}
