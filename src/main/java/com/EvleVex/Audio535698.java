package com.EvleVex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself as the click, item-click and context-menu listener: onClick handles
 * the player buttons, onItemClick plays a tapped row, and onCreateItemContextMenu builds per-row
 * menus whose group ids onContextItemSelected dispatches on.
 */
public class Audio535698 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about a parent with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy; it
     * keeps its reference after onStop unbinds, and most callers test it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection reports in; context actions that find it null fall back to
     * startService intents aimed at AudioCacheService, and CacheSyncTask touches no item without
     * it.
     */
    private AudioCacheService cacheService;
    /**
     * The list shown in the RecyclerView. It may be replaced by the service's own instance when
     * isSameAs matches on connect, or by the manager's list when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, saved under "StatusText"; several paths compare it with
     * the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Held only while needRefreshAction keeps the refresh item in the menu; when it is null,
     * showRefreshAction records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable accepts the track arrays; it selects the manager-driven
     * load, save and expand path over building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can start the
     * refresh progress once the item is created; hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Created in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by saveListState for the first fully visible row and by restoreListPosition to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Carries the service and manager broadcasts; receivers registered on it in onStart are
     * removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when bindService is called and cleared together with serviceBound in onStop, so onStart
     * does not issue a second bind while the first is still pending.
     */
    private boolean bindRequested = false;
    /**
     * True between onServiceConnected and an unbind or disconnect; playTrackAt binds again when it
     * is false.
     */
    private boolean serviceBound = false;
    /**
     * Guards the cache bind in onStart and the matching unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * When true and no specific track is requested, track 0 starts once both playlist and service
     * are available; it is cleared after each such check.
     */
    private boolean pendingAutoPlay;
    /**
     * Position read from the "AutoPlayTrack" extra; -1 means none. It is consumed once, by
     * whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles as the
     * permission request code so onRequestPermissionsResult can map the answer back to a sound
     * type.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position the pending sound request applies to, -1 when none. Both pending fields
     * are cleared on every denial, cancel or completion.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet resolved. Used
     * when share text falls back to the app name.
     */
    int appNameId = -1;
    /**
     * Tint for play, pause, previous, next, the track title and both time texts; overwritten by
     * applyThemeColors once a theme or swatch color is known.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the toolbar theme, starting from activeColor.
     */
    private int accentColor = -536870913;
    /**
     * Background color for the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled separately controls the share item in
     * the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Visibility that the next blink tick applies to the current time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created in the constructor, so it posts to the thread that constructed the activity;
     * showTrackInfo and the info-fetch error paths use it to get back to the UI thread.
     */
    private final Handler mainHandler;

    /**
     * Polls the service for the playback position once a second while playing; assigned in the
     * constructor because it refers to itself to reschedule.
     */
    private Runnable progressUpdater;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Most recently started cache sync task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Runs on the main thread once bindService completes. The binder cast only holds for an
     * in-process ServiceBinder.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Hands the activity's playlist to the service or adopts the service's matching instance,
        // then fulfills any pending auto-play request. onStart has already drawn the UI by the
        // time this runs, so it redraws it with the live service state first.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Indicate that we are now bound to the playback service.
            serviceBound = true;

            // Drawn before the playlist reconciliation below so the seek bar, title and buttons
            // reflect whatever the service already holds.
            updatePlaybackUi();

            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Audio is still paused. Start blinking the time text
                blinkPausedTime();
            }

            // Is there a current playlist?
            if (playlist != null && audioService != null) {
                // The service may already hold a list from an earlier session of this or another
                // screen.
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    // Playback service has a playlist. If it matches ours,
                    // use the service's instance.
                    if (playlist.isSameAs(serviceList)) {
                        // After this assignment both sides share one Playlist object, so index and
                        // state changes made by the service show up in the adapter without
                        // copying.
                        playlist = serviceList;

                        // Only the list is handed over here; start position 0 and autoplay off
                        // keep the service from starting by itself, so playback begins only
                        // through the requests below or the user.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Make sure the adapter has the same data
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Playback service has no playlist. Send it the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts a track only when the service is stopped, or paused on a
                // different playlist. For example, if the service is paused on this same list and
                // autoPlayTrack is 2, nothing starts, but the request is still consumed.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A specific track from the launching intent wins over pendingAutoPlay; both are
                // cleared whether or not playback started, so each request fires at most once.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            // Modes are read preference-first, so the shuffle and repeat icons are redrawn after
            // the sync.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference and bindRequested stays
            // set.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service gets its data file selected and a CacheSyncTask runs so
     * the list shows up-to-date cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Indicate that we are now bound to the cache service.
            cacheBound = true;

            // Set the cache data filenames
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio535698_cache.dat");
            // onStop cancels whatever task cacheTask holds, and the task reads everything through
            // owner, so owner must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio535698.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the playback
     * service's current track, on a background thread. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio535698 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true for any record changed below; it is the task's result.
            boolean changed = false;

            // Needs both the activity's playlist and the cache service; without the cache service
            // no item is touched and the result is false.
            if (owner.playlist != null && owner.cacheService != null) {
                // Read once per run; with caching disabled every file check below reports missing,
                // so downloaded records lose their flag and DOWNLOADED records fall back to NONE.
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // Copied once so the whole loop uses one service reference even if the field
                // changes while the task runs.
                final AudioService audioService = owner.audioService;
                if (audioService != null) {
                    // Is the playback service playing our playlist?
                    boolean isPlaying = owner.playlist.isSameAs(audioService.getPlaylist());

                    // If the playback service is playing our playlist, get the current track.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // Cancellation from onStop is checked on every iteration, so a cancelled run
                    // stops between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);

                            // Items without a cache record skip the file checks but can still
                            // receive a playback state further down.
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                boolean fileExists;

                                // Two consistency rules: a record flagged downloaded whose file is
                                // gone loses the flag, and a record in DOWNLOADED state without
                                // the flag gets the flag if the file exists or goes back to NONE
                                // if not. For example, a flagged record whose file was deleted
                                // becomes not downloaded and changed turns true.
                                if (cacheItem.downloaded) {
                                    // If the cached file is gone, mark it as unavailable.
                                    fileExists = cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName);

                                    if (!fileExists) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the downloaded file still exists.
                                    fileExists = cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName);

                                    // Either outcome alters the record, so changed is set in both
                                    // branches.
                                    if (fileExists) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Taken from the record as fetched at the top of this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are downloaded only with auto-download on, and only
                                // when cacheable and not a live stream; other queued items stay
                                // queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    // The item is marked as playing but is not the
                                    // current playback track. Stop it.
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    // Example: an item left in STREAMING while the service plays
                                    // another track, or another playlist, is set to STOPPED.
                                    changed = true;
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaying && isCurrent) {
                                // Set the current playback item's cache state
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: the record is left alone and
                                    // changed is not set for this item.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // There is no playback service, so just update all items according
                    // to the file system.
                    int count = owner.playlist.size();
                    // Without a playback service only the file-system rules apply; no playing,
                    // streaming or paused states are set or cleared.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                boolean fileExists;

                                if (cacheItem.downloaded) {
                                    fileExists = cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName);

                                    // A flagged record whose file exists is already consistent, so
                                    // it neither changes nor sets changed.
                                    if (fileExists) {
                                        continue;
                                    }

                                    owner.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Records that are neither flagged nor in DOWNLOADED state
                                    // need no file check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    fileExists = cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName);

                                    if (fileExists) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService playlistCache = owner.cacheService;
            }

            // Autoboxed to Boolean, the only kind of value doInBackground returns, which
            // onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            // A cancelled task leaves the list alone even if records changed, and an unchanged run
            // does not force a redraw.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                // Update the list view
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick applies blinkVisible and then flips it, so ticks alternate VISIBLE and INVISIBLE;
     * since blinkVisible starts false, the first tick hides the time. blinkPausedTime starts the
     * timer and startTimeBlink stops it.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets up the main-thread handler and the progress poller before any lifecycle callback runs.
     */
    public Audio535698() {
        // Handler for the main looper, used to post results of background tasks.
        mainHandler = new Handler();

        // Posted through seekBar.postDelayed, so it runs on the UI thread; each run reposts itself
        // after 1000 ms only while the service reports playing, and it stops once seekBar or
        // audioService is null.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();

                        // -1 means the service has no position; the time text then shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            // Continue to watch progress.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns "audio_event": "Audio" lower-cased, an underscore, then "event".
     */
    static private String getAudioEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps one of the three RingtoneManager types to its display name for error toasts; any other
     * value throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title,
     * any non-empty artist, album and year follow in parentheses in that order, comma-separated,
     * and remote items then get a space and their URI; without a title only the URI is used.
     * Example: title "Rain", artist "Ann", year "1999", no album gives "Rain (Ann, 1999)". A null
     * item wraps an empty string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            if (title != null && title.length() > 0) {
                String artist = item.artist;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                String album = item.album;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                String year = item.year;

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // a bare title is used unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";

                    if (hasArtist) {
                        result = result + artist;

                        if (hasAlbum) {
                            result = result + ", " + album;
                        }

                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;

                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }

                    // The decorated text is stored back in title so the assignment below works
                    // whether or not parentheses were added.
                    title = result + ")";
                }

                result = title;

                // Append the URI for remote items
                if (item.isRemote()) {
                    // The space is added only when something precedes the URI.
                    if (result.length() > 0) {
                        result = result + " ";
                    }

                    result = result + item.uri;
                }
            } else {
                // Without a title the URI is the whole description, so remote items do not get the
                // URI twice.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Passing -1 means take the toolbar theme's primary color as activeColor; if that theme
     * attribute is not set, activeColor keeps its previous value. Any other value is used
     * directly. accentColor then comes from the theme's secondary color, given activeColor, or
     * equals activeColor when no toolbar theme exists. Main controls and time texts take
     * activeColor, the shuffle and repeat indicators take accentColor, and updateShuffleIcon and
     * updateRepeatIcon may later re-tint those two per mode.
     */
    private void applyThemeColors(int color) {
        TextView textView;

        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.accentColor = this.activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Validates, then delegates the sound assignment to SetRingtoneService with the item, the
     * playlist folder and the sound type. It needs mounted external storage, a playlist, a valid
     * position and a non-live item, and each failure shows its own toast. Ringtones also need a
     * phone radio: on a device whose phone type is NONE a ringtone request is refused, while
     * notification and alarm sounds still go through.
     */
    private void setAsSound(int position, final int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (isCellularDevice() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and then reuses it; if the layout lacks R.id.time_current the text is
     * dropped without error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the request first because the dialog callbacks and onRequestPermissionsResult read
     * the fields, not the arguments. Three outcomes: a rationale dialog that requests on
     * confirmation, a direct request, or, when storage permission is already granted, an immediate
     * setAsSound with the stored code and position. The request code equals the sound code, 1 to
     * 3, so the permission result maps straight back.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingPermissionCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; after the user confirms, request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field, which still equals requestCode unless
                                    // another request started while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio535698.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // No, and any other button value, count as refusal and drop
                                    // the pending request.
                                    pendingPermissionCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (pendingPermissionCode) {
                // Codes match the context-menu groups: 1 ringtone, 2 notification, 3 alarm; other
                // values do nothing.
                case 1:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the synchronous call so a later permission result cannot repeat it.
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 are this activity's sound requests; the position comes from pendingItemIndex,
     * which requestRingtonePermission stored before asking. Example: code 2 granted calls
     * setAsSound with TYPE_NOTIFICATION. Other codes go to the superclass, and the pending fields
     * are cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Marks the position current in the activity's list, then asks the service to play it through
     * a play-action intent carrying TRACK_INDEX. The item is looked up through the adapter, so
     * nothing is sent when the adapter has no item at that position or the service is not
     * connected. Before the intent the playlist is handed to the service with start position 0 and
     * autoplay off.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Set the current track index in the playlist.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // Let the service know about the playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Signal playback service to play the selected index
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);

            startService(intent);

            // With the cached title view dropped, updatePlaybackUi treats the title as stale and
            // replaces it with the service's now-playing text.
            trackTitleView = null;

            // The same play intent is used to bind, so the activity gets connection callbacks for
            // the service it just started; when already bound, the UI is redrawn directly.
            if (!serviceBound) {
                // Bind to it so the activity can receive state changes
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Aligns the activity list's current index and player state with the service, then hands the
     * list to the service. If the service holds a list that neither matches the field playlist nor
     * isSameAs the given one, it returns without handing anything over; if the service holds no
     * list, the given one is handed over directly.
     */
    private void syncPlayback(Playlist activityList) {
        if (audioService != null && activityList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.checkState();

                if (!serviceList.matches(playlist)) {
                    // The service is playing another playlist, so don't do anything.
                    if (!serviceList.isSameAs(activityList)) {
                        return;
                    }

                    int trackIndex = serviceList.getCurrentIndex();

                    // The service list's own index is trusted only when it is not -1 and its item
                    // is the service's current item; otherwise the index is looked up in the
                    // activity list.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Get the service's current track
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // Find it in the activity playlist
                            trackIndex = activityList.indexOf(item);

                            // When the item itself is not in the activity list, a track with the
                            // same URI is accepted; if neither is found the index stays -1.
                            if (trackIndex == -1) {
                                // Fall back to matching the URI.
                                trackIndex = activityList.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Synchronize the active playlist item index with the service
                    if (activityList.isValidIndex(trackIndex)) {
                        // An invalid index, such as -1 after a failed lookup, leaves the
                        // activity's current index unchanged.
                        activityList.setCurrentIndex(trackIndex);
                    }
                }

                // Synchronize the playback state
                activityList.playerState = audioService.getState();
            }

            // Reached whenever the early return was not taken, including when the service had no
            // list.
            audioService.setPlaylist(activityList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets up controls and list, restores saved UI state, reads the auto-play request, and obtains
     * the playlist in one of three ways: build it from resources, ask the manager to load it, or,
     * while the manager is already loading or expanding, wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio535698_activity_title);

        // With View.NO_ID the inflated root keeps the id from its own layout instead of taking one
        // from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control registers the activity as its listener, and onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Lets the RecyclerView skip resizing itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        // True only when a track-info fetch was pending at save time; it switches the playlist max
        // age below to 0.
        boolean justResumed = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            //   The last track info HTML page reported as bad
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            //   If track info is being fetched, contains the item for which to get info.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // getParcelable returns null when no fetch was pending, since onSaveInstanceState
            // writes this key only in that case.
            justResumed = pendingInfoItem != null;

            //   Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            //   Track info scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The current playback status text to show in the UI
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Whether to start the refresh progress automatically
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Whether to show the refresh icon
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Whether the playlist can be expanded or not.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A missing extra gives -1, meaning no auto-play.
        if (intent != null) {
            // Get track to play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new load is started; the result
        // arrives as a PlaylistManagerReceiver broadcast.
        boolean managerRunning = Audio535698_PlaylistManager.isLoadingOrExpanding(this);

        if (!managerRunning) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio535698_track_types, R.array.Audio535698_track_files);

            // The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, on a normal start, and
            // 0 when restoring with the track-info dialog open or an info fetch pending.
            if (playlistExpandable) {
                // Directories can be expanded using Audio535698_PlaylistManager
                needRefreshAction = true;

                // Load the playlist; it is expanded when it has expired.
                loadPlaylist(!showingTrackInfo  && !justResumed ? (long) 24 * 60 * 60 * 1000 : 0l);
            } else {
                // Create the playlist directly from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id string, so directly built and manager-built
                // lists carry one id.
                builder.id = "Audio535698/playlist_19";

                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio535698_track_files,
                        R.array.Audio535698_track_titles, R.array.Audio535698_track_descriptions,
                        R.array.Audio535698_track_types);
                // Modes come from preferences, so a rebuilt list starts with the user's last
                // shuffle and repeat choice.
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                this.playlist = tracksBuilder.build();
                // Binds the new list to the adapter and, if the services are already connected,
                // runs the cache sync and any auto-play.
                refreshPlaylistView();
            }
        } else {
            // When state was saved these flags were already restored above, so they are computed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio535698_track_types, R.array.Audio535698_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the playlist manager is already expanding the playlist,
            // show the refresh action as active
            if (Audio535698_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-derived colors first; onToolbarSwatchReady may later replace them with swatch
        // colors.
        applyThemeColors(-1);
    }

    /**
     * barColor -1 leaves the controls' background alone; bodyTextColor goes straight to
     * applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyTextColor) {
        // Update controls background color so they fit in with the toolbar color
        if (barColor != -1) {
            this.toolbarColor = barColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * The share item is pinned to the toolbar when shareMenuEnabled and removed otherwise. The
     * refresh item is kept only with needRefreshAction, and a refresh requested before the menu
     * existed starts its progress now through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh progress if it was requested before the menu existed.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries follow the
     * stored modes. Example: repeat mode ONE_TRACK checks repeat_mode_single; OFF or any unlisted
     * mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; the repeat items without a playlist and both shuffle items
     * leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the manager replaces the list, so
            // refreshPlaylistView can scroll back to it afterwards.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:

                // Share text prefers the service's now-playing text, skipping it when empty or
                // equal to no_track, and appends the URI of a remote current item. Without a
                // service track it describes the activity's current item; if the text is still
                // empty it falls back to listening_to with the app name.
                String desc = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, trackTitle);
                    }

                    // Append the URI of remote items
                    AudioItem audioNow = audioService.getCurrentItem();

                    if (audioNow != null && audioNow.isRemote()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }

                        desc += audioNow.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeTrack(playlist.getCurrentItem());
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to,
                            AppConfig.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop needs the service's own action string; without a service the item is still
            // reported handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches the player controls by view id. Previous and next go to the service only while it
     * plays this playlist; otherwise they move the activity's own current index and redraw the
     * list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Hands over the list and asks for its current index, or 0 when there is no playlist,
            // as player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, reshuffling when turning
     * shuffle on, then redraws the icon and stores the mode name under PLAYLIST_MODE.
     * getShuffleMode reads that preference first, so the stored value is what later lookups see. A
     * null or empty toastMessage, as passed from the options menu, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            boolean isSame = playlist != null && serviceList.hasSameOrder(playlist);

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !isSame) {
                // Reshuffle the service's playlist unless it already matches ours.
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes before returning, so the next getShuffleMode call already sees the new
        // mode.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service, activity list, icon, then the
     * REPEAT_MODE preference that getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
     * value restore the plain shuffle drawable tinted with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the repeat drawable with accentColor; ALL_TRACKS uses the same
     * drawable ending up with activeColor; ONE_TRACK switches to the repeat-one drawable with
     * activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through the preference-first getters.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Persists the scroll row and the current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the playback service with the START action, then the cache service, registers each
     * receiver, and draws the UI from whatever audioService holds at this point; bindService is
     * asynchronous, so onServiceConnected draws again with live data.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind when onStart runs again before the first connection
        // reported.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.EvleVex.audio.action.START", null,
                                        this, AudioService.class);

            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for playback state broadcasts from the service.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // clears the fields, so there is one registration per start.
            IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register for Audio535698_PlaylistManager broadcasts
            IntentFilter filter = new IntentFilter("com.EvleVex.Audio535698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvleVex.Audio535698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvleVex.Audio535698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvleVex.Audio535698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvleVex.Audio535698.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Set the UI state.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order: save the playlist if expandable and the manager is not saving or expanding, cancel
     * the running cache sync, unbind from both services, unregister the receivers, then drop
     * cached views and hide refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio535698_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist when the manager is not working on it.
            savePlaylist();
        }

        // Stop updating cache status
        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread; doInBackground checks isCancelled
            // between items, and onPostExecute is not called for a cancelled task.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service, but do not stop it.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater chain at its next tick, because that
        // runnable does nothing when the field is null; onStart looks fresh views up again through
        // updatePlaybackUi.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Managed dialog 2 shows track info and dialog 3 shows progress while info is fetched. Closing
     * dialog 2 by OK or cancel clears showingTrackInfo, which onSaveInstanceState stores.
     * Cancelling dialog 3 cancels the fetch and removes the dialog, so the next showDialog(3)
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                // Progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, so dialog 2 is refilled from the trackInfo fields and dialog 3
     * starts a new fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each optional section, artist, album, year, stream details and description,
                // shows its heading, divider and text only when its string is non-empty and hides
                // all three otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollViewFinal = scrollView;

                                // Posted so the saved trackInfoScrollY is applied after the dialog
                                // has laid out its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollViewFinal.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3:
                // Chooses the fetcher by source: live streams use RemoteInfoTask unless their URI
                // equals lastBadUrl, in which case only the title is shown; assets go through
                // AssetInfoTask with an opened file descriptor; everything else uses
                // StreamInfoTask with the URI. The running task is kept in infoTask so the
                // progress cancel and onDestroy can stop it.
                if (this.pendingInfoItem != null) {
                    final AudioItem item = this.pendingInfoItem;

                    if (item.source.isLiveStream()) {
                        // This is a stream
                        if (isNewLastBadHtml(item.uri)) {
                            this.pendingInfoItem = item;

                            RemoteInfoTask.ResultListener listener = new Audio535698$16(this, item);

                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            // Show just the track's title.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingInfoItem = item;

                        TrackInfoListener listener = new Audio535698$17(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);

                            infoTask = assetTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and URI with a slash:
                                // folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                                // empty folder leaves the URI alone.
                                String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch state is cleared and
                                // the follow-up runs later through the main handler.
                                e.printStackTrace();
                                infoTask = null;
                                this.pendingInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Audio535698$18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);

                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, a follow-up is posted to the main handler.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio535698$19(this));
                    }
                }

                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the ones onCreate reads. GettingTrackInfo is written only while a fetch is
     * pending, and the scroll offset is read from the live dialog and written only while that
     * dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        //   If track info is being fetched, contains the item for which to get info.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        //   The last track info HTML page reported as bad
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        //   Track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        //   Track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists react to the manager's stored status: EXPANDED starts another
     * expansion, SAVED loads the file with a one-day maximum age of 86,400,000 ms, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio535698_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // The playlist manager has expanded the list; expand again
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // The playlist manager saved the list; load it
                loadPlaylist(86400000l);
            }
        }
    }

    /**
     * Sends an EXPAND request to the manager service with the resource arrays, the JSON file name
     * and save-after-expanding set, and shows refresh progress until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        // Start the playlist expander service
        Intent intent = new Intent("com.EvleVex.Audio535698.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio535698_PlaylistManager.class);

        // The manager's current playlist comes from a builder carrying only id, load mode, modes
        // and owner class, with no fromResources call; the track data travels as resource ids in
        // the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio535698/playlist_19";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio535698_PlaylistManager.setCurrentPlaylist(builder.build());

        // Specify filename and arrays at which to find the data
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535698_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535698_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535698_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535698_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio535698_playlist.json");

        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        // Start the intent service to load the playlist
        Intent intent = new Intent("com.EvleVex.Audio535698.PlaylistManager.action.LOAD", null,
                this, Audio535698_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio535698_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(intent);
    }

    /**
     * Handles the manager's results on the main thread. LOADED and EXPANDED both replace the
     * activity's list with the manager's current playlist, keep the user's shuffle and repeat
     * modes, sync with the service and redraw; LOADED also saves and redraws the playback UI,
     * while EXPANDED hides refresh progress. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EvleVex.Audio535698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the list is replaced, so it compares the service's list with
                // the previous activity list; a service holding no list also counts.
                boolean needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio535698.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio535698_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio535698.this.playlist = playlist;

                    // Apply the current shuffle and repeat modes.
                    Audio535698.this.playlist.repeatMode = repeatMode;
                    Audio535698.this.playlist.shuffleMode = shuffleMode;

                    // Sync the playback data with the service.
                    syncPlayback(Audio535698.this.playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    if (needSync) {
                        audioService.setPlaylist(Audio535698.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Audio is still paused. Start blinking the time text
                        blinkPausedTime();
                    }
                }
            } else if ("com.EvleVex.Audio535698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.EvleVex.Audio535698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio535698.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio535698_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio535698.this.playlist = playlist;

                    // Apply the current shuffle and repeat modes.
                    Audio535698.this.playlist.repeatMode = repeatMode;
                    Audio535698.this.playlist.shuffleMode = shuffleMode;

                    // Sync the playback data with the service.
                    syncPlayback(Audio535698.this.playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (needSync) {
                        audioService.setPlaylist(Audio535698.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.EvleVex.Audio535698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.EvleVex.Audio535698.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred loading and/or expanding the playlist
                String errorName = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list reaches the manager through setCurrentPlaylist before the SAVE intent is sent, not
     * inside the intent.
     */
    private void savePlaylist() {
        // Save the playlist to JSON
        Intent intent = new Intent("com.EvleVex.Audio535698.PlaylistManager.action.SAVE",
                null, this, Audio535698_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio535698_playlist.json");

        Audio535698_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reads the row saved by saveListState from the activity's private preferences; 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        // Restore the position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player-state name
     * and current index. Example: with row 3 partly scrolled off and row 4 fully visible,
     * listIndex becomes 4.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save current list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this activity's playlist.
     * STATE_CHANGED updates buttons, blink and seek bar per state and redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows
     * its message as the title. TRACK_CHANGED is registered but leads to no update here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                // The service is not playing this activity's playlist.
                return;
            }

            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                // stateName must be the exact name of an AudioService.PlaybackState constant; valueOf
                // throws on null or any other string.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: playing controls, no blink, and the time reset to
                    // 0:00.
                    case Preparing:
                        // Playback of the current track is starting
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped also clears the title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        // Clear the status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole playback UI, which also schedules the progress
                        // poller.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    // Paused shows the play button and blinks the time until the next state change
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkPausedTime();
                        break;
                    default:
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // Got playback time broadcast
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track; a new text arriving after the service
                // stopped, while the title is not no_track, blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Playback ended, so don't show the change in text.
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.EvleVex.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvleVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each context item's id is the playlist position and its group id selects the action. Group 6
     * opens track info, 1 to 3 set sounds, 4 shares, 11 downloads then plays, 12 downloads, 13
     * cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
     * cached file. Unknown groups and id -1 go to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();

            if (groupId == 6) {
                // Track info
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(id);

                    if (item1 != null) {
                        pendingInfoItem = item1;
                        // showDialog(3) triggers onPrepareDialog, which starts the fetch for
                        // pendingInfoItem.
                        showDialog(3);
                    }
                }

                return true;
            }

            switch (groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Without system-settings write access the settings screen comes first;
                        // onActivityResult then resumes with the storage permission step.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(id);

                            if (item1 != null) {
                                String desc = describeTrack(item1);

                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(id);

                        // Only cacheable, non-live items can be downloaded; others are ignored
                        // without a message.
                        if (item1 != null && item1.isCacheable() && !item1.source.isLiveStream()) {
                            // Download the item and play it when ready.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item1.title;

                            Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The deferred play request carries the track index, playlist id, the
                            // manager's action prefix, the title when present, and a PendingIntent
                            // that loads the saved playlist file.
                            playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio535698_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.EvleVex.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio535698_PlaylistManager.createLoadIntent(this,
                                    "Audio535698_playlist.json");
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). PendingIntents that differ only in extras would
                            // otherwise resolve to the same one and keep the first extras.
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (pendingPlay != null) {
                                // When the cache service is bound the download is queued directly
                                // with the play PendingIntent; otherwise a DOWNLOAD intent with
                                // AUTOPLAY true starts the cache service with the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item1.uri, false, true, pendingPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }

                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(id);

                        if (item1 != null && item1.isCacheable() && !item1.source.isLiveStream()) {
                            // When unbound, the DOWNLOAD intent starts the cache service with
                            // AUTOPLAY false, so the file is cached without playing.
                            if (cacheService == null) {
                                // Start the cache service to queue the download.
                                Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);

                                Audio535698.this.startService(intent);
                            } else {
                                cacheService.download(item1.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel works only through the bound cache service; when it is not bound the
                    // item is reported handled without effect.
                    if (this.playlist != null && cacheService != null) {
                        AudioItem item1 = this.playlist.getItem(id);

                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the chosen position.
                    playTrackAt(id);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, stop and rewind act on the service only when it holds this playlist
                    // and the position is the current index, so a menu on another row leaves the
                    // playing track alone.
                    if (audioService != null && this.playlist != null) {
                        // Pause only if this item is the current track of the playing playlist.
                        boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                        boolean isSameItem = isSamePlaylist && this.playlist.isCurrentIndex(id);

                        if (isSameItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null) {
                        // Stop only if this item is the current track of the playing playlist.
                        boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                        boolean isSameItem = isSamePlaylist && this.playlist.isCurrentIndex(id);

                        if (isSameItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && this.playlist != null) {
                        // Rewind the item to the start.
                        boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                        boolean isSameItem = isSamePlaylist && this.playlist.isCurrentIndex(id);
                        boolean resetUI = false;

                        // For the current track the service seeks to 0 and the cached progress is
                        // reset; for any other row only the cached progress is reset, and only
                        // with the cache service bound. The list is redrawn when either happened.
                        if (isSameItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(this.playlist.getUri(id), 0);
                            }

                            resetUI = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(id), 0);

                            resetUI = true;
                        }

                        if (resetUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(id);

                        if (item1 != null) {
                            // Delete goes through the bound cache service when possible, otherwise
                            // a DELETE intent starts it.
                            if (cacheService == null) {
                                // Start the cache service to delete the cached file.
                                Intent intent = new Intent("com.EvleVex.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvleVex.extra.FROM_URI", item1.uri);

                                startService(intent);
                            } else {
                                cacheService.deleteCached(item1.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Looks the seek bar up again on every call. While the service plays this playlist and has a
     * track, the bar spans the track's duration and shows the current position, the poller is
     * scheduled if playing, and user drags seek the service. Otherwise the bar is disabled, both
     * times read 0:00, the title becomes no_track, the blink stops and the list is redrawn.
     * Without a seek bar in the layout nothing is updated.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when the view is not cached, nothing
                    // was shown yet, or it shows no_track, as happens right after playTrackAt
                    // clears trackTitleView.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show the position immediately
                    int position = audioService.getCurrentPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set on every call, replacing the previous listener. Only user drags act: they
                // seek the service while it plays this playlist and always update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only the position and its text reset; the maximum and enabled state stay as they were.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // Stops blinking the current time and leaves it visible.
    private void startTimeBlink() {
        // Needs currentTimeView already cached; before the first setCurrentTimeText call the blink
        // timer is not stopped.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkPausedTime() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private static String formatTime(int time) {
        return TimeFormat.format(time);
    }

    //
    // ItemClickListener implementation
    //

    @Override
    public final void onItemClick(int index) {
        // Negative indexes mean no row was selected and are ignored.
        if (index < 0) {
            // No item selected, ignore
            return;
        }

        playTrackAt(index);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    //
    // ContextMenuListener implementation
    //

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Groups use Menu.FIRST, which is 1, so entries land in groups 6 for track info, 1
        // ringtone, 2 notification, 3 alarm and 4 share, matching onContextItemSelected; each item
        // id is the row position. The ringtone entry appears only on devices with a phone radio,
        // and track info only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535698_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the getPreferences file
     * where saveListState keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw. Returns null only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Same as loadRepeatPref, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Lookup order: stored preference, then the activity list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Attempt to fetch repeat pref
        Playlist.RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Attempt to fetch shuffle pref
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * statusText changes even when the view is missing, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use, with the activity as listener for clicks and context
     * menus, or swaps its playlist; then restores the scroll row, starts a cache sync if the cache
     * service is bound, and handles a pending auto-play with the same stopped-or-other-paused rule
     * as onServiceConnected. Without a RecyclerView nothing happens.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Update adapter data
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio535698));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Start the requested track
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a specific track or pendingAutoPlay there is nothing to start.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Start the first track
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * The gate for service-driven UI: true only when both exist and isSameAs reports the service's
     * list equal to the activity's.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the action view shows the refresh progress; without the menu item yet, the request
     * is stored for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu item does not exist yet; start when it is created.
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type except NONE counts.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        boolean isCellularDevice = true;

        if (telephonyManager != null) {
            isCellularDevice = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isCellularDevice;
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending request, then after confirmation opens the system screen for this
     * package's write-settings access with request code 50, where onActivityResult continues. Any
     * refusal clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionCode = requestCode;
        pendingItemIndex = position;

        // Explain to the user, then open the system settings on confirmation.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.EvleVex"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if access is now granted and a request is still pending,
        // the storage permission step follows; otherwise the request is dropped.
        if (requestCode == 50) {
            // Returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Yes and No share one listener, which tells them apart by its which argument; dismissing by
     * back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only for a non-empty name whose path, as resolved by the cache service, exists on disk;
     * false without a cache service.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // The last track info HTML page reported as bad
    volatile String lastBadUrl;

    // True when showing track info in the dialog, false otherwise.
    boolean showingTrackInfo;

    // If not null, contains the item for which to get info.
    AudioItem pendingInfoItem;

    // If not null, the object fetching info
    TrackInfoTask infoTask;

    private CacheSession cacheSession;

    // The view displaying track info in the dialog.
    private View trackInfoView;

    // Track info
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    // Track info scroll position
    int trackInfoScrollY;

    /**
     * TrackInfo2.empty() is compared by reference. With info present, the stream title follows the
     * track title after two line separators, for example "Rain", a blank line, then "Live". A
     * status of 0 means offline and any other value online. Artist, album and year are cleared,
     * and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String listeners;

        if (info != null && info != TrackInfo2.empty()) {
            String lineBreak = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle()
                    : item.title;

            listeners = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineBreak;

            // Current listeners, peak listeners, max listeners
            listeners += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak;
            listeners += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak;
            listeners += getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak;

            // Bit rate
            listeners += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            listeners = "";
        }

        // These stream details fill the dialog's shoutcast section, and the blank artist, album
        // and year make onPrepareDialog hide those sections.
        trackInfoShoutcast = listeners;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows track info in a dialog
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the fetch state at once, then on the main thread closes the progress dialog,
        // fills the fields, resets the scroll offset and shows the info dialog.
        infoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadUrl; a null URI is never new.
     */
    private boolean isNewLastBadHtml(String htmlUri) {
        boolean isNew = false;

        if (htmlUri != null && !htmlUri.equals(lastBadUrl)) {
            isNew = true;
        }

        return isNew;
    }
}
