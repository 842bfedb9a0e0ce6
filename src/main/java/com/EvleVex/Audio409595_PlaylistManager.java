/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can query progress through the static
 * getStatus helpers. The static currentPlaylist carries state from one request to the next: a load
 * or expand fills it, and later expand and save requests work on it, so one of those must run
 * first. A cancel request arrives on the main thread through onStartCommand and flags the running
 * loader or expander.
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

public class Audio409595_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy and onStartCommand read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel request and never cleared here, so every later load or
	 * expand request handled by this instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	/**
	 * The playlist most recently loaded or expanded by the service.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_NAMESPACE =
			"com.EvleVex.Audio409595.PlaylistManager";

	private static final String ACTION_PREFIX = ACTION_NAMESPACE+".";

	static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

	static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

	static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	private static final String EXTRA_PREFIX = "com.EvleVex.PlaylistManager.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_NAMESPACE =
			"com.EvleVex.Audio409595.PlaylistManager";

	private static final String BROADCAST_PREFIX = BROADCAST_NAMESPACE+".";

	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX+"broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX+"broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX+"broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"broadcast.ERROR";

	/**
	 * The preferences file reuses the action namespace as its name and holds the STATUS key
	 * written by saveStatus.
	 */
	private static final String PREFS_NAME = ACTION_NAMESPACE;

	private static final String PREF_STATUS = "STATUS";

	public Audio409595_PlaylistManager() {
		super(Audio409595_PlaylistManager.class.getSimpleName());
	}

	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio409595_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		/* A max age of zero accepts a saved playlist of any age. */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still running is marked cancelled on teardown unless status is SAVING, so a
		// save that is still writing is left alone.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier request is still running on the worker thread; the cancel intent still goes
		// to super and later reaches onHandleIntent, which ignores it.
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fn, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading so that the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, fn);
				// A cancelled load that did not fail sets no status here; onHandleIntent then
				// records CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.timestamp;
					// A max age of 0 or less skips the check. Example: with maxAgeMillis 86400000
					// and a file 90000000 ms old, the result is STALE and null; a timestamp in the
					// future gives a negative age and is stale too.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fn) {
		// A null playlist or a null or empty name records ERROR_SAVING and broadcasts an error
		// without touching storage.
		if (playlist != null && fn!= null && !"".equals(fn)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the field, so onDestroy and cancel requests now act on this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fn);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fn);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fn, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent bIntent = new Intent();
		bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * The broadcast carries the current status name, so setStatus must run first for receivers to
	 * learn the cause; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent bIntent = new Intent();
		bIntent.setAction(BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(bIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				/* Defaults to one day. */
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				if (fn != null && !"".equals(fn)) {
					playlist = loadPlaylist(fn, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
					return;
				}
				/* The load has been cancelled? */
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					// A cancel from any source discards a loaded playlist without caching it,
					// although AudioService was already given it in loadPlaylist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fn, null);
				} else {
					/* Did we load the playlist? */
					if (playlist != null) {
						if (playlist != null) {

							// currentPlaylist is updated before sending, so a receiver calling
							// getCurrentPlaylist sees this playlist.
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							/* Update the cached playlist. */
							currentPlaylist = playlist;
							bIntent.putExtra(EXTRA_FILENAME, fn);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
					} else {
						/* Indicate we could not load the playlist. */
						Intent bIntent = new Intent();
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, depending on how
						// loadPlaylist ended.
						bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// If the loader failed without throwing, status here is ERROR_LOADING.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, fn);
						broadcastManager.sendBroadcast(bIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist cached by an earlier load or expand; without one
				// the request fails at once.
				final Playlist p1 = currentPlaylist;
				if (p1 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlist_id = p1.id;

				// Missing extras default to 0, which is not a valid resource id.
				final int files_res_id = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id  = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				/* This is the file name for saving after expanding. */
				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off; a null name with the flag set still reaches
				// savePlaylist, which then reports ERROR_SAVING.
				final boolean save = (!"".equals(fn) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p1.id);
					return;
				} else {
					final Resources r = getResources();
					if (r != null) {
						/* Expand the playlist. */
						expander = new Playlist.PlaylistExpander(p1.id, p1.name);
						if (expander != null) {
							final String[] files = r.getStringArray(files_res_id);
							final String[] titles = r.getStringArray(titles_res_id);
							final String[] descriptions = r.getStringArray(descriptions_res_id);
							final String[] track_types =  r.getStringArray(track_types_res_id);
							// The new playlist keeps p1's id, name, folder, owner, shuffle and
							// repeat settings; only its tracks come from the four resource arrays.
							expander.folder = p1.folder;
							expander.ownerClassName = p1.ownerClassName;
							expander.shuffleMode = p1.shuffleMode;
							expander.repeatMode = p1.repeatMode;
							playlist = expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
				}
				// Cancellation is checked before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even when build returned nothing.
				if (expander != null && expander.isCancelled()) {
					/* The expansion was cancelled. */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (playlist == null) {
					/* The expansion to build a new playlist from current
					 * playlist failed.
					 */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				} else {
					/* The new playlist is good! */
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before the broadcast and before any save.
					AudioService.onPlaylistExpanded(playlist);
					/* Broadcast that the playlist has been expanded. */
					if (playlist != null) {
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						/* Update the cached playlist. */
						currentPlaylist = playlist;
						bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bIntent);
					}
					if (save) {
						// Saving runs within the same request, so the final status becomes SAVED
						// or ERROR_SAVING instead of EXPANDED.
						savePlaylist(playlist, fn);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand cached; if nothing is cached,
				// savePlaylist records ERROR_SAVING.
				savePlaylist(currentPlaylist, fn);

			} else if (ACTION_CANCEL.equals(action)) {
				/* Handled in onStartCommand. */
			}
		}
	}

	/**
	 * Returns the playlist cached by the last successful load or expand, or the one passed to
	 * setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Reads the status persisted by setStatus, so it reflects the last step stored by any instance
	 * of the service, and returns UNKNOWN when nothing is stored; valueOf throws if the stored
	 * name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return sp != null && sp.contains(PREF_STATUS)
				? PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()))
				: result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// to its next step or broadcast.
				edit.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored preference keep the same
	 * value.
	 */
	private void setStatus(PlaylistStatus nuStatus) {
		status = nuStatus;
		saveStatus(PREF_STATUS, status);
	}
}
