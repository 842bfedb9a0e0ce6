/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in shared preferences, and reports outcomes by local broadcast. A
 * load reads a saved file through PlaylistLoader, rejects it when older than a maximum age, hands
 * it to AudioService and keeps it as the static last playlist. An expand builds a new playlist
 * from that last playlist plus four string-array resources, then may save it, and a save writes
 * the last playlist to a file. A cancel is handled in onStartCommand on the main thread, which
 * flags and cancels the running loader or expander so the worker's checks see it.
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

public class Audio521078_PlaylistManager extends IntentService {

	/**
	 * Shared preferences file that holds the status under the key "STATUS", written by putStatus
	 * and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.EvleVex.Audio521078.PlaylistManager";

	/**
	 * Action names are built from getPackagePrefix, which returns a literal, so these static
	 * initializers need no instance.
	 */
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	/**
	 * Extra keys use their own literal prefix rather than getPackagePrefix.
	 */
	private static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Applied only when a LOAD intent lacks the max-age extra, since createLoadIntent always
	 * passes 0: 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // one
																																							// day

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the main thread reads it in onDestroy while the worker writes it, and
	 * broadcastError copies it into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // do NOT
																																		// set
																																		// this
																																		// via
																																		// assignment
																																		// !!!
																																		// ONLY
																																		// via
																																		// setStatus
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent drives them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance; it is the input to expand and save, and is
	 * replaced by successful loads and expands and by setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Builds an explicit LOAD intent aimed at this service class, whose zero max age makes
	 * loadPlaylist skip its staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521078_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0: no age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or done, the saved file is stale, the file is
	 * missing, or reading fails; each case except a cancel sets its own status (done gives
	 * ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		Context context = this;
		// A new loader for each load, stored in the field so a cancel arriving meanwhile reaches
		// the current one.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent in load does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				loader.load(context, filename);
				// Cancelled or done: nothing is read. Done sets ERROR_LOADING; on a cancel the
				// status stays as the caller left it, as onHandleIntent checks cancellation.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					if (maxAgeMillisecs > 0) {
						long age = now - loader.timestamp;
						// A negative age (timestamp in the future) also counts as stale. For
						// example, with maxAge 86,400,000 and timestamp 25 hours ago, the age is
						// 90,000,000, so STALE.
						if (age < 0 || age > maxAgeMillisecs) {
							// saved playlist is too old
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(context);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Maps the name that putStatus stored back with valueOf, and gives UNKNOWN when the key is
	 * absent, for example before any status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.EvleVex.Audio521078.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException; only a completed save broadcasts SAVED with the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy move together for
	 * readStatus callers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the next step runs
				// or a broadcast goes out.
				edit.commit();
			}
		}
	}

	public Audio521078_PlaylistManager() {
		super("Audio521078_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so they rely on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save in progress is left to finish; the
		// cancel is done by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Each action first sets a status marking work in progress, so
				// isLoadingOrExpanding and similar see it while the request runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day default.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation, of this instance, the loader or the expander, wins over
					// the result, even when a playlist was read.
					if (cancelled || loader != null && loader.isCancelled() || expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call getLastPlaylist
							// get the new playlist.
							lastPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
						// returned cancelled.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					// A null or empty file name ends the load at once with ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String originalPlaylistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Playlist playlist = null;
				// Reads the static once, so a concurrent setLastPlaylist cannot swap the source
				// mid-expansion.
				Playlist current = lastPlaylist;
				if (current != null) {
					originalPlaylistId = current.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// False when the extra is absent or the name is empty; a null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies id, name, folder, owner, shuffle and repeat from
							// the current playlist, so the built playlist keeps those settings
							// with the resource tracks added.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = current.folder;
								expander.ownerClassName = current.ownerClassName;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel during addTracks discards the result;
					// the error names the id from before expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order: AudioService first, then lastPlaylist replaced and broadcast,
						// then the optional save, which moves the status on to SAVING and SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intent2 = new Intent();
							final String action2 = BROADCAST_PLAYLIST_EXPANDED;
							intent2.setAction(action2);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						if (saveAfterExpanding) {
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
				// savePlaylist sets SAVING again; a null lastPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failing status before calling; file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent2 = new Intent();
		final String action = BROADCAST_ERROR;
		intent2.setAction(action);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent2.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent2);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; the intent is still queued by super and does nothing in onHandleIntent.
		// Nothing in this class clears the flag again.
		if (intent != null && Audio521078_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper context) {
		// These read the persisted status, so they report the last status written even when no
		// service instance is running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
