/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so the static
 * readStatus helpers can report progress from other components. Outcomes go out as local
 * broadcasts whose extras carry the filename, playlist id or status name. A successful load or
 * expansion replaces the static currentPlaylist, which is the input to later expand and save
 * requests.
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
 * This class manages {@link Playlist}s.
 *
 * - Used to load, save, and expand playlists on the service's worker thread.
 *
 * - After loading or expanding, sends a local broadcast with an {@link
 *      Intent} containing the result of attempting to load or expand the playlist,
 *      expressed with the {@link PlaylistStatus} enum.
 *
 */
public class Audio409592_PlaylistManager extends IntentService {

	/**
	 * This preferences file holds only the PREF_STATUS entry, written by setPlaylistStatus and
	 * read by readStatus.
	 */
	private static final String PREFS_NAME = "com.EvleVex.Audio409592.PlaylistManager";
	private static final String PREFS_PREFIX = "com.EvleVex.Audio409592.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.EvleVex.PlaylistManager.extra.";

	/**
	 * Actions and broadcasts are built from PREFS_PREFIX, and extras from the separate
	 * EXTRA_PREFIX, so receivers must use these exact strings.
	 */
	private static final String ACTION_LOAD = PREFS_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = PREFS_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Mirrors the last status written to preferences, and is the value broadcastError and the
	 * not-loaded broadcast put into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance: a later expand or save request works on
	 * whatever the last successful load, expansion or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set only by a cancel request in onStartCommand; nothing in this class clears it, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;

	// Constructor

	public Audio409592_PlaylistManager() {
		super("Audio409592_PlaylistManager");
	}

	// Static methods

	/** Creates an intent for loading a playlist from the filesystem. */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio409592_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 disables the age check.
		long maxAgeMs = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMs);
		return intent;
	}

	/** Load a playlist and return null if it could not be loaded. */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMs) {
		Playlist pl = null;
		long loadTimeMs;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began, not from when the load finished.
				loadTimeMs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel no status is set here: it stays LOADING, pl stays null, and the caller
				// decides what to report. A failure sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Load the playlist.
					long ageMs = loadTimeMs - playlistLoader.timestamp;
					// With maxAgeMs 86400000 and a file stamped 2 days ago, ageMs is 172800000,
					// which fails the test and gives STALE; a negative age also gives STALE unless
					// maxAgeMs is 0 or less.
					if ((maxAgeMs <= 0L) || ((ageMs >= 0L) && (ageMs <= maxAgeMs))) {
						pl = playlistLoader.getPlaylist(this);
						setPlaylistStatus(PlaylistStatus.FRESH);
						// AudioService hears only about FRESH playlists; a stale or failed load
						// leaves pl null and skips this call.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setPlaylistStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				// A missing file gives NOT_FOUND rather than ERROR_LOADING, so receivers can tell
				// the two cases apart.
				setPlaylistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/** Returns the status of the playlist manager. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			// The stored string must be a PlaylistStatus name, because valueOf throws
			// IllegalArgumentException for any other value.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Return the SharedPreferences prefix. */
	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}

	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/** Saves a playlist to the filesystem. */
	private void savePlaylist(Playlist pl, String filename) {
		boolean fail = true;
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING below.
		if ((pl != null) && (filename != null) && !"".equals(filename)) {
			fail = false;
			setPlaylistStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to be saved and is stored in the field, so onDestroy
			// sees it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setPlaylistStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					fail = true;
				}
			}
		}
		if (fail) {
			// Reached both for rejected input and for an IOException during save; the error
			// broadcast carries the filename even when it is null.
			setPlaylistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setPlaylistStatus(PlaylistStatus status) {
		playlistStatus = status;
		// Both copies are updated together: the field for this instance, and preferences for the
		// static readers.
		persistString(PREF_STATUS, status.name());
	}

	private void persistString(String key, String value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(key, value);
				// commit() writes synchronously, so a readStatus call that follows in another
				// component sees the new status.
				prefsEd.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// broadcastManager is set in onCreate, which the service lifecycle runs before any
		// onHandleIntent call.
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(
			String loadFilename,
			String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the status before calling this
		// method.
		broadcast.putExtra(EXTRA_STATUS, playlistStatus.name());
		if (loadFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, loadFilename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/** Returns the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the stored status says a playlist is being expanded.
	 * The status is read from the shared preferences, so it may change
	 * right after it has been read.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/** Obtains the local broadcast manager. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so receivers must register with
		// LocalBroadcastManager rather than the global one.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called when the service is destroyed. */
	@Override
	public void onDestroy() {
		// A running save is not interrupted.
		if (playlistStatus != PlaylistStatus.SAVING) {
			// Outside a save, a running or pending loader is stopped by setting its state
			// directly, the same way a cancel request does it.
			if (playlistLoader != null) {
				if (playlistLoader.isRunning()
						|| playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()
					|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/** Called to process requests under the worker thread. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first, so isLoadingOrExpanding reports true for the whole
				// load.
				setPlaylistStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, loads older than one day are treated as stale;
				// createLoadIntent always puts 0, which disables the age check.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);	// 1 day
				if ((filename != null) && !"".equals(filename)) {
					Playlist pl;
					pl = loadPlaylist(filename, maxAgeMs);	// can be null if loading the playlist failed
					// Any cancel flag, whether this service's own, the loader's or the expander's,
					// turns the result into CANCELLED_LOADING, even when a playlist was loaded.
					if (!cancelled
							&& ((playlistLoader == null)
									|| !playlistLoader.isCancelled())
							&& ((playlistExpander == null)
									|| !playlistExpander.isCancelled())
					) {
						if (pl != null) {
							if (pl != null) {
								// Send a message indicating that the playlist was loaded.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when the load succeeds;
								// NOT_LOADED and error outcomes keep the previous playlist.
								currentPlaylist = pl;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Send a message indicating that the playlist could not be loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status can be STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the loader was cancelled.
							broadcast.putExtra(EXTRA_STATUS, playlistStatus.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setPlaylistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches the loader and is reported as
					// ERROR_LOADING.
					setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setPlaylistStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static current playlist; with none set, it ends
				// in ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				Playlist pl = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an id that names no array, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not empty, so it passes this test; savePlaylist
					// then rejects it and sets ERROR_SAVING after the expansion has already
					// succeeded.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this request ran ends it before the resources
					// are read.
					if (cancelled) {
						pl = null;
						setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res;
						res = getResources();
						if (res != null) {
							String[] fileUrlsToExpand;
							String[] titlesToExpand;
							String[] descriptionsToExpand;
							String[] trackTypesToExpand;
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								fileUrlsToExpand = res.getStringArray(filesResId);
								titlesToExpand = res.getStringArray(titlesResId);
								descriptionsToExpand = res.getStringArray(descriptionsResId);
								trackTypesToExpand = res.getStringArray(trackTypesResId);
								// The folder, owner, shuffle and repeat settings are copied, so
								// the expanded playlist keeps the current playlist's settings.
								playlistExpander.folder = playlist.folder;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								// The four arrays are passed in the same order, so their entries
								// are taken to match index by index.
								Playlist pl1 = playlistExpander.addTracks(
										fileUrlsToExpand,
										titlesToExpand,
										descriptionsToExpand,
										trackTypesToExpand
								).build();
								pl = pl1;
							}
						}
					}
					// The cancel check comes first, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setPlaylistStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist. currentPlaylist is
						// replaced by pl just below.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null) {
							// Send a message indicating that the playlist was expanded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so the stored status moves on
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else {
						setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist saves the static currentPlaylist, so a save request made with no
				// playlist loaded ends in ERROR_SAVING.
				setPlaylistStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/** Called when the service is started. */
	@Override
	public int onStartCommand(
		Intent intent,
		int flags,
		int startId
	) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the cancel intent is queued, so it can reach
				// a loader or expander that the worker thread is still running.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy once the worker is idle; the cancel
				// intent itself does nothing in onHandleIntent.
				stopSelf();
			}
		}
		// The superclass queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}	// public class Audio409592_PlaylistManager extends IntentService {
