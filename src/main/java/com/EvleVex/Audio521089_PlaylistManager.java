/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static is* helpers can check
 * progress without a service instance. The static currentPlaylist links the steps: LOAD stores the
 * loaded playlist, EXPAND reads it as the part and replaces it with the expanded whole, and SAVE
 * writes whatever it holds. EXPAND and SAVE therefore need an earlier LOAD or setCurrentPlaylist.
 * Results reach the app as local broadcasts and as AudioService callbacks.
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
import java.util.concurrent.TimeUnit;

/**
 * This app-specific class manages (i.e. loads, expands, and saves) Playlists on a background thread.
 */
public class Audio521089_PlaylistManager
extends IntentService
{
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a readable saved file is accepted however old it is.
	 */
	static final Intent buildLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent("com.EvleVex.Audio521089.PlaylistManager.action.LOAD", null, context, Audio521089_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Reads the status last written by setStatus, so callers outside the service can see progress;
	 * with no stored STATUS key, as before the first request, it returns UNKNOWN.
	 */
	static final PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.EvleVex.Audio521089.PlaylistManager", Context.MODE_PRIVATE);
		return (sp != null && sp.contains("STATUS") ?
			PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
			defaultStatus);
	}
	
	/**
	 * Prefix shared by the action and broadcast names. The extras use
	 * "com.EvleVex.PlaylistManager.extra." instead and do not start with it.
	 */
	public static final String prefix()
	{
		return "com.EvleVex.Audio521089.PlaylistManager.";
	}
	
	/**
	 * Set on the worker thread after a successful LOAD or EXPAND and read by EXPAND and SAVE;
	 * setCurrentPlaylist lets a caller supply it before sending EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;
	
	static final Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static final void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static final boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the stored status; volatile because onDestroy reads it on the main thread while the
	 * worker thread sets it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelRequested;
	
	/**
	 * Loader and expander are replaced on the worker thread for each request and cancelled from
	 * the main thread in onStartCommand or onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile Playlist.PlaylistLoader loader;
	
	public Audio521089_PlaylistManager()
	{
		super(Audio521089_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or failed after open. A failure sets ERROR_LOADING; a cancel leaves the status as it was.
	 */
	private final Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
		{
			return null;
		}
		
		Playlist playlist = null;
		try
		{
			long timestampMillis = System.currentTimeMillis();
			this.loader.load(this, fileName);
			// A cancel ends the load without a status change here; onHandleIntent then sees the
			// cancelled loader and reports CANCELLED_LOADING.
			if (this.loader.isCancelled() || this.loader.isFailed())
			{
				if (this.loader.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// The time taken before load is compared with loader.timestamp: with a one-day limit
			// (86,400,000 ms), a file stamped 90,000,000 ms ago gives STALE and no playlist, one
			// stamped 1,000 ms ago is kept, and a stamp in the future (negative age) is also
			// STALE.
			long ageMillis = (timestampMillis - this.loader.timestamp); 
			if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
			{
				this.setStatus(PlaylistStatus.STALE);
			}
			else
			{
				playlist = this.loader.getPlaylist(this);
				
				this.setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, its superclass, so a missing file is reported as
			// NOT_FOUND rather than as a load error.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private final void savePlaylist(Playlist playlist, String fileName)
	{
		// Stays null, so error broadcasts from a save never carry a playlist id.
		String playlistId = null;
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, playlistId);
			return;
		}
		
		// SAVING keeps onDestroy from cancelling this loader, so a save under way is left to
		// finish when the service stops.
		this.setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
		{
			return;
		}
		
		try
		{
			this.loader.save(this, fileName);
			
			this.setStatus(PlaylistStatus.SAVED);
			
			this.broadcastPlaylistSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			this.broadcastError(fileName, playlistId);
		}
	}
	
	private final void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		// Both copies are written so the instance and the static readStatus agree; commit writes
		// synchronously, so the new value is readable once this returns.
		this.saveStatus("STATUS", newStatus);
	}
	
	private final void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.EvleVex.Audio521089.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
		{
			intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private final void broadcastPlaylistSaved(String mediaTitle)
	{
		Intent intent = new Intent();
		intent.setAction("com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", mediaTitle);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private final void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences("com.EvleVex.Audio521089.PlaylistManager", Context.MODE_PRIVATE);
		if (sp == null)
		{
			return;
		}
		
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null)
		{
			return;
		}
		
		editor.putString(key, value.name());
		editor.commit();
	}
	
	@Override
	public final void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public final void onDestroy()
	{
		// Cancels a loader still pending or running, but not while SAVING.
		if (this.status != PlaylistStatus.SAVING && this.loader != null)
		{
			if (this.loader.isPending() || this.loader.isRunning())
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	protected final void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		
		if ("com.EvleVex.Audio521089.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is stored before the file name is checked, so a missing or empty name still
			// moves the status through LOADING to ERROR_LOADING.
			this.setStatus(PlaylistStatus.LOADING);
			
			final String playlistFileName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
			// With no MAX_AGE extra the limit is one day; buildLoadIntent passes 0 to switch the
			// check off.
			final long maxAgeMillis = intent.getLongExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));
			
			if (playlistFileName == null || "".equals(playlistFileName))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				String playlistId = null;
				this.broadcastError(playlistFileName, playlistId);
				return;
			}
			
			Playlist playlist = this.loadPlaylist(playlistFileName, maxAgeMillis);
			
			// The cancel check comes before the result is looked at, so a playlist loaded just
			// before a CANCEL is neither stored nor broadcast and CANCELLED_LOADING is reported.
			if (this.cancelRequested || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				String playlistId = null;
				this.broadcastError(playlistFileName, playlistId);
				return;
			}
			
			Intent bcastIntent;
			if (playlist != null)
			{
				if (playlist != null)
				{
					bcastIntent = new Intent();
					bcastIntent.setAction("com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					Audio521089_PlaylistManager.currentPlaylist = playlist;
					bcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", playlistFileName);
					bcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					this.broadcastManager.sendBroadcast(bcastIntent);
				}
				
				return;
			}
			
			bcastIntent = new Intent();
			bcastIntent.setAction("com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells
			// receivers why no playlist came back.
			bcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", this.status.name());
			bcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", playlistFileName);
			this.broadcastManager.sendBroadcast(bcastIntent);
		}
		else if ("com.EvleVex.Audio521089.PlaylistManager.action.EXPAND".equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// With no part stored by an earlier LOAD, the expansion fails as ERROR_EXPANDING
			// without a playlist id.
			Playlist part = Audio521089_PlaylistManager.currentPlaylist;
			String partId = (part != null ? part.id : null);
			if (part == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, partId);
				return;
			}
			
			Resources res;
			Playlist whole = null;
			
			// Each id is 0 when its extra is missing, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so the sender must supply
			// all four.
			int filesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descsResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int artistsResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String wholePlaylistFileName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
			// A null file name still passes the empty-string test, so the requested save goes
			// ahead and savePlaylist reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(wholePlaylistFileName) && intent.getBooleanExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			if (this.cancelRequested)
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, part.id);
				return;
			}
			else if (part != null && (res = getResources()) != null)
			{
				this.expander = new Playlist.PlaylistExpander(part.id, part.name);
				if (this.expander != null)
				{
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descs = res.getStringArray(descsResId);
					String[] artists = res.getStringArray(artistsResId);
					
					this.expander.folder = part.folder;
					this.expander.ownerClassName = part.ownerClassName;
					this.expander.shuffleMode = part.shuffleMode;
					this.expander.repeatMode = part.repeatMode;
					
					whole = this.expander.addTracks(files, titles, descs, artists).build();
				}
			}
			
			// A cancel arriving during addTracks or build is reported as CANCELLED_EXPANDING even
			// if build returned a playlist.
			if (this.expander != null && this.expander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, partId);
			}
			else if (whole == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, partId);
			}
			else
			{
				this.setStatus(PlaylistStatus.EXPANDED);
				
				// Passes the expanded playlist, not the original part.
				AudioService.onPlaylistExpanded(whole);
				
				Intent bcastIntent;
				if (whole != null)
				{
					bcastIntent = new Intent();
					bcastIntent.setAction("com.EvleVex.Audio521089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					Audio521089_PlaylistManager.currentPlaylist = whole;
					bcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", whole.id);
					
					this.broadcastManager.sendBroadcast(bcastIntent);
				}
				
				// Saving comes after the EXPANDED broadcast, so the status then moves on to SAVING
				// and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{
					this.savePlaylist(whole, wholePlaylistFileName);
				}
			}
		}
		else if ("com.EvleVex.Audio521089.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves the shared currentPlaylist, not a playlist from the intent; a null playlist or
			// file name yields ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = Audio521089_PlaylistManager.currentPlaylist;
			String playlistFileName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
			
			this.savePlaylist(playlist, playlistFileName);
		}
		else if ("com.EvleVex.Audio521089.PlaylistManager.action.CANCEL".equals(action))
		{
			// CANCEL takes effect in onStartCommand; the queued intent does nothing here.
			;
		}
	}
	
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the calling thread before the intent is queued, so a LOAD or EXPAND already
			// running on the worker thread sees the cancel at its next check.
			if ("com.EvleVex.Audio521089.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelRequested = true;
				
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
