/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step's status goes to shared preferences under "STATUS", and each outcome is sent as
 * a local broadcast. The playlist most recently loaded or expanded is kept in a static field, and
 * EXPAND and SAVE act on it, so a LOAD or setLastPlaylist call must come before them or they
 * report an error. CANCEL is handled in onStartCommand on the main thread: it raises the cancelled
 * flag and marks the current loader and expander, and onHandleIntent checks these once its work
 * returns. Static helpers read the persisted status so other components can ask about progress.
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

public class Audio408157_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate, and every broadcast below goes through it, so the broadcasts reach
	 * only receivers registered with the same LocalBroadcastManager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last persisted by setStatus. It is volatile because onDestroy reads it on
	 * the main thread while the worker writes it. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current job, for loading or saving. It is volatile so that
     * onStartCommand and onDestroy, on the main thread, see the one the worker last assigned.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is shared by LOAD, EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    /**
     * Only ever set to true, in onStartCommand.
     */
    private volatile boolean cancelled;

    public Audio408157_PlaylistManager()
    {
    	// The name given to the IntentService worker thread.
    	super("Audio408157_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.EvleVex.Audio408157.PlaylistManager.action.LOAD", null, context,
                Audio408157_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so a stored copy is
        // accepted however old it is.
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the loader is cancelled or stopped, when the stored copy is stale, when
     * the file is missing, or on an I/O error. A stopped loader sets ERROR_LOADING; the cancelled
     * case leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus status = null;
        long now;

        // Each call makes a new loader and stores it in the field, so a CANCEL marks the load that
        // is currently running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before load(), so the age is measured from when the request
                // started.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancelled and failed both return null. Only failed records ERROR_LOADING, and
                // onHandleIntent then detects the cancelled case itself.
                if (loader.isCancelled() || loader.isFailed())
                {
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                
                // age of the stored playlist
                now = now - loader.timestamp;
                if (maxAgeMillis > 0 && (now < 0 || now > maxAgeMillis))
                {
                	setStatus(PlaylistStatus.STALE);
                	return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
            	// A missing file is recorded as NOT_FOUND, apart from other I/O errors. Both cases
            	// fall through to setStatus and return null.
            	status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has ever been written. The default passed to getString is
     * never used, because contains has already confirmed the key exists.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences("com.EvleVex.Audio408157.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    	{
    		String val = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// valueOf accepts the stored string because saveStatus writes status.name().
    		return PlaylistStatus.valueOf(val);
    	}
    	return status;
    }
 	
    /**
     * Matches the start of every action and broadcast name used here. The extra keys use a
     * different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.EvleVex.Audio408157.PlaylistManager.";
    }
    
    static void setLastPlaylist(Playlist playlist)
    {
    	lastPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename produces ERROR_SAVING and an error broadcast,
     * and so does an IOException. On success the status becomes SAVED and PLAYLIST_SAVED is
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
	    	// SAVING is set before the write so that isSavingOrExpanding is true during it, and so
	    	// that onDestroy does not mark the save's loader as cancelled.
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// The loader field is reused for writing, which is why onDestroy checks for SAVING
	    	// before cancelling it.
	    	loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null)
	        {
	        	try
	        	{
	        		loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		this.broadcastPlaylistSaved(filename);
	        		return;
	        	}
	        	catch (IOException e)
	        	{
	        		e.printStackTrace();
	        	}
	        }
	        else
	        	return;
    	}
    	
    	// This must come before broadcastError, which copies the status field into its STATUS
    	// extra.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the in-memory and persisted copies stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously, so readStatus sees the new value once this returns.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences prefs = getSharedPreferences("com.EvleVex.Audio408157.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The STATUS extra comes from the field, so callers set the status first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.EvleVex.Audio408157.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLastPlaylist()
    {
    	return lastPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, so they still reflect the last
     * setStatus after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
    	return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast path uses it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A pending or running loader is cancelled, except during SAVING, so that an unfinished
        // save is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.EvleVex.Audio408157.PlaylistManager.action.LOAD".equals(action))
            {
            	String filename = null;

            	// LOADING is persisted before the filename is checked, so a missing filename goes
            	// from LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
                filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the max age defaults to 86,400,000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename))
                {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked after the load returns and overrides any result,
                	// including a playlist that did load.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                	}
                    if (playlist != null)
                    {
                    	if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored so that later EXPAND and SAVE requests act on this playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    
                    // Reaching here means the status field holds STALE, NOT_FOUND or
                    // ERROR_LOADING, as set by loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
	            }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if ("com.EvleVex.Audio408157.PlaylistManager.action.EXPAND".equals(action))
            {
            	Playlist playlist = null;
            	boolean saveAfterExpanding = false;
            	
                setStatus(PlaylistStatus.EXPANDING);

            	// With no loaded playlist, control skips to the ERROR_EXPANDING broadcast, which
            	// carries no id.
            	playlist = lastPlaylist;
            	if (playlist != null)
            	{
            		String playlistId = playlist.id;
                    // Each of the four ids is passed to getStringArray below, so all four must
                    // name string-array resources.
                    int filesResourceId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResourceId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test as well. If saving was requested,
                    // savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename))
                    	saveAfterExpanding = intent.getBooleanExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		
                	// Catches a CANCEL that arrived before the expansion started.
                	if (cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		playlist = null;
                		return;
                	}
                    else if (playlist != null)
                    {
	                    Resources res = getResources();
	                    if (res != null)
	                    {
							// The expander starts from the playlist's id and name, then copies its
							// folder, owner, shuffle and repeat settings, so the rebuilt playlist
							// keeps them while gaining tracks.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		                    if (this.expander != null)
		                    {
		                        String[] files = res.getStringArray(filesResourceId);
		                        String[] titles = res.getStringArray(titlesResourceId);
		                        String[] descriptions = res.getStringArray(descriptionsResourceId);
		                        String[] types = res.getStringArray(typesResourceId);
		                        this.expander.folder = playlist.folder;
		                        this.expander.ownerClassName = playlist.ownerClassName;
		                        this.expander.shuffleMode = playlist.shuffleMode;
		                        this.expander.repeatMode = playlist.repeatMode;
		                        // The four arrays are passed together, and the built result
		                        // replaces the local playlist.
		                        playlist = this.expander.addTracks(files, titles, descriptions, types).build();
		                    }
		                    else
		                    	playlist = null;
	                    }
	                    else
	                    	playlist = null;
                    }
                    
                    // A cancel during the build wins even if a playlist was built, and
                    // lastPlaylist is left unchanged.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the newly built playlist, including the added tracks.
                        AudioService.onPlaylistExpanded(playlist);
                        
                    	if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.EvleVex.Audio408157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the save below, so a later SAVE writes the expanded
                            // playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    	
                    	// The save runs on the same worker thread after the broadcast and moves
                    	// the status on to SAVING, then SAVED or ERROR_SAVING.
                    	if (saveAfterExpanding)
                    		savePlaylist(playlist, filename);
                        return;
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
            	
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if ("com.EvleVex.Audio408157.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded, lastPlaylist is null and savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME"));
                return;
            }
            else if ("com.EvleVex.Audio408157.PlaylistManager.action.CANCEL".equals(action))
            {
            	// cancellation is handled in onStartCommand
            	return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
        // once instead of waiting behind the running job. The intent is still passed to super,
        // where it is queued and becomes a no-op in onHandleIntent.
        if (intent != null && "com.EvleVex.Audio408157.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    	{
    		cancelled = true;
    		if (loader != null)
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander != null)
    			expander.cancel();
    		stopSelf();
    		return super.onStartCommand(intent, flags, startId);
    	}
        
        return super.onStartCommand(intent, flags, startId);
    }
    
}
