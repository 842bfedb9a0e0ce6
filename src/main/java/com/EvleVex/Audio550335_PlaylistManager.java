/*
 * Runs LOAD, EXPAND and SAVE playlist requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus twice: in the
 * volatile field and in a private SharedPreferences file, so other components can poll it through
 * the static readStatus helpers. The playlist last loaded or expanded is kept in a static field
 * that EXPAND builds on and SAVE writes out. A CANCEL intent is handled in onStartCommand on the
 * calling thread. It flags the loader and expander, and onHandleIntent checks those flags after
 * each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio550335_PlaylistManager extends IntentService
{

	/**
	 * Replaced by every load and every save. It is volatile because onStartCommand and onDestroy
	 * mark it cancelled from the main thread while onHandleIntent is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before building,
	 * and either one then ends with a CANCELLED_ status.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last written to preferences. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so the status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single service instance, since an IntentService stops once
	 * its queue is empty. EXPAND and SAVE both start from this value.
	 */
	private static Playlist currentPlaylist;

	public Audio550335_PlaylistManager()
	{
		super("Audio550335_PlaylistManager");
	}

	/*
	 * Static intent builders
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.EvleVex.Audio550335.PlaylistManager.action.LOAD", null, context,
				Audio550335_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist ignore the age. Intents that lack this extra get the
		// one-day default in onHandleIntent instead.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Load a playlist from the specified file.
	 * 
	 * @param filename
	 *            The filename of the playlist to load.
	 * @param maxAgeMillis
	 *            Optionally specify the maximum allowable age for the
	 *            playlist. If the playlist is older than the specified
	 *            timespan, no playlist will be returned and a STALE
	 *            PlaylistStatus will be set for this service. Zero or less
	 *            loads the playlist regardless of age.
	 * @return The playlist or null if the playlist was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
		this.loader = l;
		if (this.loader != null)
		{
			try
			{
				// now is captured before the read starts. Example: if the timestamp is 1000 ms
				// older than now and maxAgeMillis is 500, then age 1000 > 500, the status becomes
				// STALE and null is returned.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A read that failed without throwing sets ERROR_LOADING; a cancelled read leaves the
				// status as it was (LOADING). Both return null.
				if (!this.loader.isCancelled() && !this.loader.isFailed())
				{
					final long age = now - this.loader.timestamp;
					// A negative age, meaning a timestamp later than now, is treated as stale too.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// FRESH is already stored when AudioService is notified.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save the specified playlist under the specified filename.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The filename to save the playlist under.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{

		// Missing input is reported as ERROR_SAVING without ever passing through SAVING. The error
		// broadcast may carry no filename.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field, so a CANCEL that arrives during a save marks this save
		// loader as cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent local = new Intent();
		local.setAction("com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_SAVED");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(local);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent local = new Intent();
		local.setAction("com.EvleVex.Audio550335.PlaylistManager.broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read at send time, which is why every caller sets the status first.
		local.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			local.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			local.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(local);
	}

	public static String getActionPrefix()
	{
		// Action and broadcast names share this prefix. Extra keys use
		// "com.EvleVex.PlaylistManager.", which has no "Audio550335." segment.
		return "com.EvleVex.Audio550335.PlaylistManager.";
	}

	/*
	 * Static status methods
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio550335_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio550335_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than an instance field, so any component with
	 * a context can call them while the service runs or after it stops.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.LOADING
				|| theStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.SAVING
				|| theStatus == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.EvleVex.Audio550335.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	private void writeStatusPref(String name, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences("com.EvleVex.Audio550335.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, value.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus theStatus)
	{
		this.status = theStatus;
		writeStatusPref("STATUS", theStatus);
	}

	/*
	 * Lifecycle methods
	 */

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is left alone so a save in progress is not cut short. The
		// expander is cancelled either way.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isPending() || this.loader.isRunning())
				{
					// The loader is cancelled by setting its state directly.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.EvleVex.Audio550335.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is stored before the filename is checked, so even an invalid request briefly
			// shows LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
			// The default is 86,400,000 ms and applies only when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000L /* default: one day */);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancelled load returns null from loadPlaylist. This check turns that case into
			// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED. An expander left cancelled by an
			// earlier EXPAND also matches here.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent local = new Intent();
					local.setAction("com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_LOADED");
					local.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is updated before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					Audio550335_PlaylistManager.currentPlaylist = playlist;
					local.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
					local.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(local);
				}
			}
			else
			{
				Intent local = new Intent();
				local.setAction("com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				local.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason: STALE, NOT_FOUND, or ERROR_LOADING (also when the read failed
				// without an exception).
				local.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
				local.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(local);
			}
		}
		else if ("com.EvleVex.Audio550335.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = Audio550335_PlaylistManager.getCurrentPlaylist();
			Playlist playlistExpanded = null;
			if (playlist != null)
			{
				String playlistId = playlist.id;
				// Resource extras that are absent default to 0. getStringArray cannot resolve 0
				// and rejects it with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
				// Saving happens only when the extra is true and the filename is not empty. A null
				// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(
						"com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources res = this.getResources();
					if (res != null)
					{
						// The constructor takes only id and name. Folder, owner, shuffle and
						// repeat are copied below so the expanded playlist keeps the settings of
						// the original.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (expander != null)
						{
							// Files, titles, descriptions and track types
							// come from string array resources.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.folder = playlist.folder;
							expander.ownerClassName = playlist.ownerClassName;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives while the tracks are being added is caught here. Any
				// playlist built in the meantime is dropped.
				if (this.expander != null && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlistExpanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before currentPlaylist is replaced and the
					// broadcast is sent.
					AudioService.onPlaylistExpanded(playlistExpanded);
					if (playlistExpanded != null)
					{
						Intent local = new Intent();
						local.setAction("com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						local.addCategory(Intent.CATEGORY_DEFAULT);
						Audio550335_PlaylistManager.currentPlaylist = playlistExpanded;
						local.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
						broadcastManager.sendBroadcast(local);
					}
					if (save)
					{
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlistExpanded, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// When there is no current playlist, the error broadcast carries neither a
				// filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.EvleVex.Audio550335.PlaylistManager.action.SAVE".equals(action))
		{
			// If there is no current playlist, savePlaylist overwrites this SAVING with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
			savePlaylist(getCurrentPlaylist(), filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// On ACTION_CANCEL, cancel any running work and stop the service
		// before returning.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.EvleVex.Audio550335.PlaylistManager.action.CANCEL".equals(action))
			{
				// This runs on the main thread, outside the work queue, so a LOAD or EXPAND
				// already running on the worker thread sees these flags.
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// onHandleIntent has no CANCEL branch, so if this intent reaches the queue nothing is done
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
