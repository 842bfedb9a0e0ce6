/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A PlaylistStatus is kept both in a field and in
 * private SharedPreferences, so the static queries such as getStatus and isLoadingOrExpanding can
 * read progress without a service instance. The static loadedPlaylist links the steps: a
 * successful load or expansion stores its result there, and expansion and saving take it as input,
 * so a load normally comes before an expand or a save. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the active loader or expander and stops the service.
 */
package com.EvleVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589023_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes and reads these fields on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * service instance; onHandleIntent checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance and is shared with the static
	 * accessors; null until a load, an expansion or setLoadedPlaylist stores one.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Actions and broadcasts all start with getActionPrefix, so receivers must register filters
	 * with the same full strings, e.g. the prefix plus broadcast.PLAYLIST_LOADED.
	 */
	private static final String ACTION_LOAD			= getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE			= getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND		= getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL		= getActionPrefix() + "action.CANCEL";
	private static final String PLAYLIST_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String MANAGER_ERROR		= getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age used when a load intent carries no max-age extra: 24 h × 3600 s × 1000 ms.
	 */
	private static final long DAY_IN_MILLISECS = 86400000L;

	/**
	 * Name of the private SharedPreferences file that holds the persisted status under the STATUS
	 * key.
	 */
	private static final String FILE = "com.EvleVex.Audio589023.PlaylistManager";
	private static final String STATUS = "STATUS";

	public Audio589023_PlaylistManager() {
		super("Audio589023_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		cancelled = false;
	}

	/**
	 * Sets the max age to 0, which loadPlaylist treats as no limit, so a playlist loaded from this
	 * intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(com.EvleVex.Audio589023_PlaylistManager.ACTION_LOAD, null, context,
				com.EvleVex.Audio589023_PlaylistManager.class);
		intent.putExtra(com.EvleVex.Audio589023_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(com.EvleVex.Audio589023_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled. A reported failure
	 * sets ERROR_LOADING; on cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when this request started rather
				// than from when reading finished.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing to return
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long millisSinceFetched = currentMillis - loader.timestamp;
					// A limit of 0 or less skips the check. With the one-day default, a file
					// stamped 90,000,000 ms ago gives 90,000,000 > 86,400,000 and is STALE; a
					// negative age, from a timestamp in the future, is also stale.
					if ((maxAgeMillis > 0L) && ((millisSinceFetched < 0L) || (millisSinceFetched > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hands the fresh playlist to AudioService before onHandleIntent stores it
						// in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the
				// PLAYLIST_NOT_LOADED broadcast carries that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component; returns
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored text
	 * is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(FILE, MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS)) {
			String statusString = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.EvleVex.Audio589023.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast; success moves SAVING to SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				error = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the persisted copy in step: the field feeds broadcast extras, and the
	 * stored copy feeds the static queries.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		saveStatus(STATUS, ps);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus ps) {
		SharedPreferences settings = getSharedPreferences(FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, ps.name());
				// commit writes synchronously, so the new status is readable through getStatus as
				// soon as setStatus returns; setStatus is only reached from onHandleIntent, so
				// this blocking write stays on the worker thread.
				preferencesEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status name, so callers set the failure status first; receivers use it
		// to tell which phase failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus ps = getStatus(context);
		if (ps == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Like isExpanding and isSavingOrExpanding, this reads the persisted status, so it answers
	 * without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus ps = getStatus(context);
		if ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus ps = getStatus(context);
		if ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast is sent from onHandleIntent, which runs only after
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to complete; otherwise a loader is flagged cancelled only
		// if it is still running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist pl = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always passes
				// 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DAY_IN_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the result: even a playlist that loaded
					// successfully is dropped and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver that calls getLoadedPlaylist
						// sees the new playlist.
						loadedPlaylist = pl;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(newIntent);
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction(PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is the reason loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared loadedPlaylist, so a load or setLoadedPlaylist
				// must come first; otherwise ERROR_EXPANDING is broadcast with no id.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					String playlistToExpandId = playlistToExpand.id;
					// Missing resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes here, and
					// savePlaylist then refuses it with ERROR_SAVING.
					boolean savePlaylist = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] audioFiles = resources.getStringArray(audioFilesResId);
								String[] audioTitles = resources.getStringArray(audioTitlesResId);
								String[] audioDescriptions = resources.getStringArray(audioDescriptionsResId);
								String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResId);
								// Carries these over so the built playlist keeps the source's
								// folder, owner class and modes. The id and name come
								// through the constructor.
								expander.folder = playlistToExpand.folder;
								expander.ownerClassName = playlistToExpand.ownerClassName;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.repeatMode = playlistToExpand.repeatMode;
								pl = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel that arrives during expansion discards
					// the result even when pl is set.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; loadedPlaylist is replaced with it
						// just after.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = pl;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Saving reuses the request's filename and moves the persisted status from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds at this moment, which may come from an
				// earlier load or expansion; a null playlist is reported as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because the worker thread takes intents one at a
			// time and would only reach a cancel after the current task ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop so onDestroy flags any remaining work; the intent still
				// goes to super below and is queued, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
