/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and keeps one static current playlist that the static accessors share. Progress is
 * stored as a PlaylistStatus in a field and, by name, in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers without a service instance.
 * onHandleIntent chooses the work from the action string, and results go out as local broadcasts
 * under the getKeyPrefix namespace. A CANCEL intent is acted on in onStartCommand, which sets
 * flags that the worker checks after loading or expanding.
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

public class Audio521403_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is replaced after a successful LOAD or
	 * EXPAND, or by setCurrentPlaylist, and it is the input for EXPAND and SAVE.
	 */
	static private Playlist currentPlaylist = null;
	static final private String PREFS_NAME = "com.EvleVex.Audio521403.PlaylistManager";
	/**
	 * The single preferences key holding the status as its enum name, which readStatus turns back
	 * with valueOf.
	 */
	static final private String STATUS_KEY = "STATUS";
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Mirrors the last value written to preferences; broadcasts copy it into their STATUS extra,
	 * so a status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent and checked by the worker after loading and before and after
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, so every broadcast depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio521403_PlaylistManager() {
		super("Audio521403_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent whose action equals getKeyPrefix() plus "action.LOAD", the
	 * string onHandleIntent tests for.
	 */
	static Intent createLoadIntent(Context context, String aFileName) {
		Intent intent = new Intent("com.EvleVex.Audio521403.PlaylistManager.action.LOAD",
				null, context, Audio521403_PlaylistManager.class);

		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
				aFileName);
		// A max age of 0 fails the greater-than-zero test in loadPlaylist, so the age check is
		// skipped; without this extra onHandleIntent defaults to 24 hours.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Disable reload
		return intent;
	}

	/**
	 * Returns null when the file is missing or unreadable, or older than the allowed age, with the
	 * status set to say which. A loader that has failed gives null with ERROR_LOADING; one that is
	 * cancelled also gives null but leaves the status as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String aFileName, long newPlayListWhenOlderAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// Sampled before load, so the age is measured from when loading began.
				long currentTime = System.currentTimeMillis();
				this.playlistFile.load(this, aFileName);
				if (!this.playlistFile.isCancelled()
						&& !this.playlistFile.isFailed()) {
					// Example: timestamp 1,000, current time 90,000,000 and limit 86,400,000 give
					// an age of 89,999,000, which is over the limit, so the result is STALE; a
					// timestamp later than now gives a negative age and is also STALE.
					long playlistAge = currentTime - this.playlistFile.timestamp;
					if (newPlayListWhenOlderAgeMillis > 0
							&& (playlistAge < 0 || playlistAge > newPlayListWhenOlderAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.playlistFile.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.playlistFile.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException, and writeStatus only ever stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper aWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = aWrapper.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Shared prefix of the action and broadcast names that onHandleIntent and the broadcast
	 * methods build.
	 */
	static public String getKeyPrefix() {
		return "com.EvleVex.Audio521403.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist directly, without changing the status or sending a broadcast.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast, and
	 * no file is written.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName) {
		if (aPlaylist == null || aFileName == null
				|| "".equals(aFileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves this loader alone, so a save in progress is
		// not marked cancelled.
		updateStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistLoader(aPlaylist);
		if (this.playlistFile == null) {
			return;
		}
		try {
			this.playlistFile.save(this, aFileName);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(aFileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
			return;
		}
	}

	/**
	 * Keeps the field and the stored copy equal; the is... helpers see only the stored one.
	 */
	private void updateStatus(PlaylistStatus aStatus) {
		this.status = aStatus;
		writeStatus(STATUS_KEY, aStatus);
	}

	private void broadcastPlaylistSaved(String aFileName) {
		Intent intent = new Intent();
		intent.setAction(getKeyPrefix()
				+ "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
				aFileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously and returns a boolean that is not checked here, so the new
	 * status is stored before the caller goes on.
	 */
	private void writeStatus(String aKey, PlaylistStatus aValue) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(aKey, aValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Either extra is left out when its argument is null; EXPAND errors pass only the playlist id,
	 * LOAD and SAVE errors only the filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getKeyPrefix()
				+ "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, reads the stored status, so it reflects the last update from any
	 * instance of this service.
	 */
	static boolean isExpanding(ContextWrapper aWrapper) {
		PlaylistStatus status = readStatus(aWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper aWrapper) {
		PlaylistStatus status = readStatus(aWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper aWrapper) {
		PlaylistStatus aStatus = readStatus(aWrapper);
		return (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state field, the builder through its own cancel
	 * method.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
				&& (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistBuilder != null && (playlistBuilder.isRunning()
				|| playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread; an unmatched action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if ((getKeyPrefix() + "action.LOAD").equals(action)) {

				// Stored before the filename is checked, so pollers see LOADING at once.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");

				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when the intent has no such
				// extra.
				final long maxAge = intent
						.getLongExtra(
								"com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000); // milliseconds
														// in 24 hours

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns; any of the three cancellation sources
					// overrides whatever status loadPlaylist set.
					if (this.cancelled
							|| (this.playlistFile != null && this.playlistFile
									.isCancelled())
							|| (this.playlistBuilder != null && this.playlistBuilder
									.isCancelled())) {

						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent1 = new Intent();
								intent1.setAction(getKeyPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast goes out, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								intent1.putExtra(
										"com.EvleVex.PlaylistManager.extra.FILENAME",
										filename);
								intent1.putExtra(
										"com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								this.broadcastManager.sendBroadcast(intent1);
							}
						}
						else {
							// Covers NOT_FOUND, STALE and ERROR_LOADING, which a failed loader
							// also gives. The STATUS extra tells them apart.
							Intent intent1 = new Intent();
							intent1.setAction(getKeyPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra(
									"com.EvleVex.PlaylistManager.extra.STATUS",
									this.status.name());
							intent1.putExtra(
									"com.EvleVex.PlaylistManager.extra.FILENAME",
									filename);
							this.broadcastManager.sendBroadcast(intent1);
						}
					}
				}
			}
			else if ((getKeyPrefix() + "action.EXPAND").equals(action)) {
				// Expands the shared playlist with tracks read from four string-array resources
				// named by the extras.
				updateStatus(PlaylistStatus.EXPANDING);

				playlist = currentPlaylist;
				String playlistId = null;
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					playlistId = playlist.id;
					Playlist newPlaylist = null;
					// Each id defaults to 0 when its extra is absent; getStringArray throws
					// Resources.NotFoundException for an id with no array resource, so callers
					// have to supply all four.
					int fileNamesArrayId = intent
							.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titleArrayId = intent
							.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionArrayId = intent
							.getIntExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypeArrayId = intent
							.getIntExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					String filename = intent
							.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
					boolean isToSave = false;
					// A null filename passes this test, so SAVE_AFTER_EXPANDING is still read;
					// savePlaylist then ends with ERROR_SAVING for it.
					if (!"".equals(filename)) {
						isToSave = intent
								.getBooleanExtra(
										"com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										isToSave);
					}
					// A cancel that arrives before the resources are read stops here with no
					// expansion at all.
					if (this.cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					}
					else if (playlist == null) {
						newPlaylist = null;
					}
					else {
						Resources res = getResources();
						if ( res == null) {
							newPlaylist = null;
						}
						else {
							// Seeded with the current playlist's id and name, so the expanded
							// playlist keeps that id.
							this.playlistBuilder = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (this.playlistBuilder != null) {
								String[] fileNames = res.getStringArray(fileNamesArrayId);
								String[] titles = res.getStringArray(titleArrayId);
								String[] descriptions = res.getStringArray(descriptionArrayId);
								String[] trackTypes = res.getStringArray(trackTypeArrayId);
								// The expanded playlist inherits folder, owner class and modes
								// from the current one. Only the tracks are new.
								this.playlistBuilder.folder = playlist.folder;
								this.playlistBuilder.ownerClassName = playlist.ownerClassName;
								this.playlistBuilder.shuffleMode = playlist.shuffleMode;
								this.playlistBuilder.repeatMode = playlist.repeatMode;
								newPlaylist = this.playlistBuilder
										.addTracks(fileNames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation of the builder wins even when build returned a playlist, and
					// the old playlist stays current.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist != null) {
							// AudioService is told before currentPlaylist is replaced and the
							// broadcast is sent.
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent intent1 = new Intent();
								intent1.setAction(getKeyPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								intent1.putExtra(
										"com.EvleVex.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
								this.broadcastManager.sendBroadcast(intent1);
							}
							// Runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
							if (isToSave) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if ((getKeyPrefix() + "action.SAVE").equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
				// Saves whatever is shared at the moment; when none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getKeyPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a CANCEL reaches the flags while the worker is still busy; the
	 * intent still goes to super, where it is queued and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		if (aIntent != null
				&& (getKeyPrefix() + "action.CANCEL")
						.equals(aIntent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				this.playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(aIntent, aFlags, aStartId);
	}
}
