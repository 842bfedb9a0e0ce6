/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request is chosen by an action string built from getActionPrefix(). Each step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences under "STATUS", so
 * the static readStatus and is...Expanding helpers can report progress to any ContextWrapper. The
 * playlist from the latest load or expand is kept in the static currentPlaylist, which EXPAND and
 * SAVE use as their input. Outcomes go out as LocalBroadcastManager intents carrying filename,
 * playlist id or status extras, while CANCEL is handled in onStartCommand before the request is
 * queued.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio521088_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance. It is set after a successful load or expand, or
     * through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by onStartCommand on a CANCEL intent and never cleared here, so afterwards every
	 * LOAD and EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

     
    public Audio521088_PlaylistManager() {
        super("Audio521088_PlaylistManager");
    }
    
    /**
     * With its trailing dot removed, this prefix is also the SharedPreferences file name used for
     * the stored status.
     */
    static public String getActionPrefix() {
    	return "com.EvleVex.Audio521088.PlaylistManager.";
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit. Without this extra,
     * onHandleIntent would fall back to 24 hours.
     */
    static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio521088_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }
   
    /**
     * Returns the loaded playlist, or null on cancellation, failure, staleness or a missing file.
     * Except for cancellation, each null case leaves a status that onHandleIntent passes on in its
     * not-loaded broadcast.
     */
    private Playlist loadPlaylist(String fileName, long requestedMaxAgeMillis) {
        Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo == null) {
			return playlist;
		}

		try {
			final long startMillis = System.currentTimeMillis();
			playlistIo.load(this, fileName);
			// Returns null. A failure sets ERROR_LOADING; a cancellation is reported by the caller.
			if (playlistIo.isCancelled() || playlistIo.isFailed()) {
				if (playlistIo.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: a start of 10,000 and a loader timestamp of 4,000 give 6,000, which is
			// rejected when the max age is 5,000. A negative result, where the timestamp is later
			// than the start, is also treated as stale.
			final long durationMillis = startMillis - playlistIo.timestamp;
			// A maximum age is only enforced when one was requested.
			if (requestedMaxAgeMillis > 0) {
				if (durationMillis < 0 || durationMillis > requestedMaxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			playlist = playlistIo.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before the caller broadcasts and replaces currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first or
            // NOT_FOUND would never be set.
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

    /**
     * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
	    if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
	    }
	    return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes from SAVING to SAVED, or to ERROR_SAVING on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(playlist);
		if (playlistIo == null) {
			return;
		}

		try {
			playlistIo.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
		}
	}
    
    private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		// Uses the current status field, so setStatus must be called before this to report the
		// right outcome.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);  
		}
		if (playlistId != null) {
			intent.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlistId);  
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the stored preference rather than an instance field, so other components can call it
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
	    if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
	    if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    /**
     * True when the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
	    if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
	    final SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
	    if (prefs != null) {
	        final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a status read right after setStatus sees the
                // new value. All callers run on the worker thread.
                editor.commit();
		    }
		}
	}
    
    /**
     * Keeps the field and the stored preference in step. Broadcasts read the field and the static
     * helpers read the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		saveStatusPref("STATUS", this.status);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// Cancel any currently running operation.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Checked after loadPlaylist returns, so a cancel that arrives during loading
				// gives CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
				if (cancelRequested || (playlistIo != null && playlistIo.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
                if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.EvleVex.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
					final Intent intent2 = new Intent();
					intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so receivers that
					// call getCurrentPlaylist see the new playlist.
					Audio521088_PlaylistManager.currentPlaylist = playlist;
					intent2.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", fileName);
					intent2.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent2);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The local copy keeps the input fixed even if setCurrentPlaylist changes the
                // static field during expansion.
                final Playlist currentPlaylistCopy = Audio521088_PlaylistManager.currentPlaylist;
                if (currentPlaylistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
				String playlistId = currentPlaylistCopy.id;
                // Resource ids default to 0. getStringArray throws Resources.NotFoundException for
                // an id that has no string array.
                int filesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
                // Only an empty name is excluded, so a null name still passes. savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistCopy.id);
					return;
				} else if (currentPlaylistCopy != null) {
					final Resources res = this.getResources();
                    if (res == null) {
                        playlist = null;
                    } else {
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.name);
						if (playlistExpander == null) {
                    		playlist = null;
						} else {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies folder, owner and modes from the source playlist so that the
							// rebuilt playlist keeps them.
							playlistExpander.folder = currentPlaylistCopy.folder;
							playlistExpander.ownerClassName = currentPlaylistCopy.ownerClassName;
							playlistExpander.shuffleMode = currentPlaylistCopy.shuffleMode;
							playlistExpander.repeatMode = currentPlaylistCopy.repeatMode;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. currentPlaylist is replaced just
				// below.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					final Intent intent2 = new Intent();
					intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					Audio521088_PlaylistManager.currentPlaylist = playlist;
					intent2.putExtra("com.EvleVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent2);
				}

				// Runs after the expanded broadcast and reports its own outcome, a saved broadcast
				// or an error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, fileName);
				}

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING on invalid input.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio521088_PlaylistManager.currentPlaylist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Ignore. The operation will be cancelled by onStartCommand.
			}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent takes requests one at a time and would only see
            // CANCEL after the current request finished.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelRequested = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service, which leads to onDestroy.
				stopSelf();  
			}
		}
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
