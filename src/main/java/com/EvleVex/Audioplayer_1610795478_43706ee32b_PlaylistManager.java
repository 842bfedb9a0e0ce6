/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving a playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static readStatus helpers can report progress from any
 * context. Results go out as local broadcasts carrying the status name, file name or playlist id.
 * The static currentPlaylist is shared with callers through getCurrentPlaylist and
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, by
 * flagging the service and the active loader or expander, which the worker checks after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audioplayer_1610795478_43706ee32b_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the last status, written by putStatusPref and read by readStatus,
	 * so the status can be read outside the running service instance.
	 */
	private static final String PREFS_NAME = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.EvleVex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.EvleVex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.EvleVex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.EvleVex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.EvleVex.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Fallback age limit of one day in milliseconds, used only when a LOAD intent lacks the
	 * max-age extra; it is kept as text and parsed in onHandleIntent.
	 */
	private static final String DEFAULT_MAX_AGE_MILLISECS = "86400000";
	private static final String BROADCAST_PLAYLIST_LOADED_INTERFACE = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_INTERFACE = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_INTERFACE = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR_INTERFACE = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED_INTERFACE = "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
	 * once true it stays true for this instance, so any LOAD or EXPAND handled afterwards reports
	 * cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Latest status, mirrored in preferences by updateStatus; onDestroy reads it to leave a
	 * running save alone, and the broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**原始的播放列表*/
	private static Playlist currentPlaylist = null;
	/**播放列表文件的加载/保存任务*/
	private volatile Playlist.PlaylistLoader playlistFile = null;
	/**播放列表展开任务*/
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**广播本地广播，避免类通讯外泄*/
	private LocalBroadcastManager broadcaster = null;

	public Audioplayer_1610795478_43706ee32b_PlaylistManager() {
		super("Audioplayer_1610795478_43706ee32b_PlaylistManager");
	}

	/**
	 * @return "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager."*/
	public static String getPrefix() {
		// This string begins every ACTION_ and BROADCAST_ name in this class, but not the EXTRA_
		// keys.
		return "com.EvleVex.Audioplayer_1610795478_43706ee32b.PlaylistManager.";
	}

	/**创建加载任务
	 * @param context
	 * @param filename
	 * @return  */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610795478_43706ee32b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
		// this intent is accepted however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise maps the stored text back through
	 * valueOf, which expects the enum name that putStatusPref wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				final String name = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}

		return status;
	}

	/**check expander*/
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**check loader or expander*/
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**check saver or expander*/
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * The field is static, so every service instance and every caller sees the same playlist; it
	 * is replaced when a loaded or expanded broadcast is sent, and EXPAND and SAVE both read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast helper can rely on this
		// field being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish; a pending or running load is marked cancelled, and any pending
		// or running expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing extra falls back to one day (86400000 ms); createLoadIntent always
				// sets 0, which disables the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.parseLong(DEFAULT_MAX_AGE_MILLISECS));
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}else{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over any result, even a loaded playlist: the status
					// becomes CANCELLED_LOADING, only an error broadcast goes out, and
					// currentPlaylist is not replaced.
					if (this.cancelled	|| (playlistFile != null && playlistFile.isCancelled())	|| (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}else{
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						}else{
							// A null result keeps whatever status loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, and that name travels in the broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// Works on a local reference to the shared playlist, so a concurrent
				// setCurrentPlaylist cannot swap it mid-expansion.
				final Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {
					final String playlistId = originalPlaylist.id;

					// Each of the four ids is passed unchanged to getStringArray, so each must
					// name a string-array resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a file name other than the
					// empty string.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}else{
						if (originalPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before building so a CANCEL or onDestroy on
								// the main thread can reach the expander and cancel it.
								playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

								if (playlistExpander != null) {
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descResId);
									final String[] trackTypes = resources.getStringArray(typesResId);

									// The expanded list keeps the original's id, name, folder,
									// owner and both play modes, and takes its tracks from the
									// four resource arrays.
									playlistExpander.folder = originalPlaylist.folder;
									playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
									playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
									playlistExpander.repeatMode = originalPlaylist.repeatMode;

									expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during building takes precedence over a built result; a null result
					// without a cancel means ERROR_EXPANDING.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else{
						if (expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);

							// AudioService hears of the new list first; the broadcast then makes
							// it the current playlist, and only after that may a save start,
							// moving the status to SAVING and then SAVED or ERROR_SAVING.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);

							if (shouldSave) {
								savePlaylist(expandedPlaylist, filename);
							}
						}else{
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}else{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds at this moment; savePlaylist treats a
				// null playlist or an empty file name as an error.
				updateStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued for the worker, so a
		// CANCEL reaches a load or expansion that is still running; super still queues the CANCEL
		// intent, and onHandleIntent then ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Only a non-null playlist with a non-empty file name is written; every other path,
		// including an IOException from save, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so onStartCommand can mark it cancelled; onDestroy leaves
			// it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}else{
				try {
					playlistFile.save(this, filename);

					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
	
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus status) {
		// The field feeds this instance's broadcasts, and the preference lets the static readers
		// see the same value.
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				final String val = value.name();
				editor.putString(key, val);
				// commit writes synchronously, so a readStatus call right after this sees the new
				// status.
				editor.commit();
			}
		}
	}

	/**
	 * Every kind of error shares one action, so receivers tell them apart by the status name; file
	 * name and playlist id are added only when not null, so an expand error carries at most the
	 * id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_INTERFACE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @param playlistFilename filename*/
	private void broadcastPlaylistSaved(String playlistFilename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED_INTERFACE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_INTERFACE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @param expandedPlaylist*/
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED_INTERFACE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is replaced before sending; LocalBroadcastManager delivers later on
		// the main thread, so receivers that call getCurrentPlaylist find the new list.
		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @param filename
	 * @param playlist*/
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED_INTERFACE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same order as the expanded broadcast: the shared playlist is set before any receiver
			// runs.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**从文件加载播放列表
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the shared field before loading so a cancel from onStartCommand or onDestroy
		// can mark it while load runs.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus newStatus;
			try {
				// now is taken before load, so time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// Don't proceed any further
				// if the task is already done (meaning the load operation was cancelled)
				// or if the file loading didn't work
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// A failure sets ERROR_LOADING; a cancel leaves the status as it was, and the
					// caller decides between CANCELLED_LOADING and the not-loaded broadcast.
					if (playlistFile.isFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: now 10,000, timestamp 4,000 and max age 5,000 give age 6,000, so STALE
				// and a null result; a timestamp later than now gives a negative age and is also
				// stale; a max age of 0 or less accepts any age.
				final long age = now - playlistFile.timestamp;

				// if the file is too old, don't keep loading it
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					newStatus = PlaylistStatus.STALE;

					updateStatus(newStatus);
				}else{
					// Only a fresh file becomes a Playlist, and AudioService hears of it here,
					// before the caller's cancellation check and broadcast.
					playlist = playlistFile.getPlaylist(this);
					newStatus = PlaylistStatus.FRESH;

					updateStatus(newStatus);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;

				updateStatus(newStatus);
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;

				updateStatus(newStatus);
			}
		}

		return playlist;
	}

}
