/*
 * Drives a music-player screen: a RecyclerView list of tracks held in a Playlist, playback
 * controls with a seek bar, and per-track context actions for ringtones, sharing, track info and
 * cache downloads. Playback runs in a bound AudioService and downloads in a bound
 * AudioCacheService; the activity sends them start-service intents, calls them directly once
 * bound, and listens for their local broadcasts. The list comes either straight from resource
 * arrays or from the Audio409589_PlaylistManager service, whose load, expand and save results
 * arrive through PlaylistManagerReceiver. onCreate starts the list, onStart binds both services
 * and registers the receivers, the connection callbacks reconcile the playlists and run any launch
 * auto-play, and onStop saves, cancels, unbinds and unregisters. Permission prompts and dialogs
 * answer later, so fields such as pendingRequestType, gettingTrackInfoItem and autoPlayTrack carry
 * a request from one callback to the next.
 */
package com.EvleVex;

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

public class Audio409589 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the screen and created once in the static initializer;
     * isParentReachable asks it whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker sActivityHelper;
    private static boolean sEnabled;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts, and the "on"
     * look of the shuffle and repeat indicators. It keeps the constructor's starting value until
     * applyThemeColors assigns a theme or swatch color.
     */
    private int accentColor;
    /**
     * Non-null exactly while registered with the LocalBroadcastManager: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null, so a second
     * onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in serviceConnection and set to null in onDestroy. Nearly every use
     * checks for null because the binding finishes asynchronously after onStart, and the screen
     * must work before it does.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects. Download, delete and auto-download actions fall back to
     * sending an intent to AudioCacheService while this is null; cancel and progress reset need it
     * and do nothing without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * The most recent cache reconciliation run. Each new run replaces the reference, and onStop
     * cancels whichever is current so no run touches the list after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The six trackInfo strings hold the track info dialog's sections. showTrackInfo fills them,
     * onSaveInstanceState keeps them across a restart, and onPrepareDialog for dialog 2 shows a
     * section only when its string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is read from the view when state is
     * saved, reapplied in onPrepareDialog, and reset to 0 whenever new info is shown so a fresh
     * track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. A non-null value makes onPrepareDialog for dialog 3
     * start a fetch; it is saved as a parcelable so that after a restart onCreate knows a fetch
     * was in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track path by hasChangedText and saved under the key "LastBad7Html".
     * Declared volatile, so a write on one thread is visible to later reads on another.
     */
    volatile String lastBadUrl;

    /**
     * True when Playlist.isExpandable reports the resource tracks need expanding. The list then
     * goes through the playlist manager (load, expand, save on stop, reload on restart) instead of
     * being built directly from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 starts as soon as both a playlist and the playback service are available
     * and the service is free to start. onCreate sets it to false; refreshList and the service
     * connection clear it once they handle it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, marking that the
     * activity is being kept across a configuration change.
     */
    private boolean retainedInstance;
    private CacheSession cacheSession;
    /**
     * Kept so the first fully visible row can be saved in saveScrollPosition and scrolled back to
     * in restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose expanded action view serves as the loading spinner. Null until
     * onCreateOptionsMenu runs, and also when the refresh item is removed because no refresh is
     * needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it. Saved in the instance state so a spinner shown during a restart comes back.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistIsExpandable in onCreate
     * and is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Together with the ringtone, alarm and share flags, this decides which actions
     * onCreateItemContextMenu offers and whether onContextItemSelected acts on them.
     */
    private boolean notificationMenuEnabled;
    /**
     * When true the share item is pinned to the action bar with its own icon; when false it is
     * removed from the menu.
     */
    private boolean shareInActionBar;
    private boolean shareMenuEnabled;
    /**
     * Registered for the SetRingtoneService result broadcasts between onStart and onStop, with the
     * same null-means-unregistered rule as the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The play and pause buttons are looked up lazily and cached; updatePlayPauseButtons keeps
     * exactly one of them visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    /**
     * Display rotation read in onCreate; stays -1 if no default display is available.
     */
    private int rotation;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", or -1 for none. Whichever of
     * refreshList and the service connection first sees both the playlist and the service tries it
     * once and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it; it is saved so a restart can reopen the dialog and reload the list with a zero max
     * age.
     */
    boolean showingTrackInfo;

    private boolean ringtoneMenuEnabled;
    private boolean alarmMenuEnabled;
    /**
     * Phase of the blinking current-time text; each blinker tick applies it and then flips it.
     */
    private boolean indicatorVisible;

    static {
        // The static initializer runs once per class load, so sActivityHelper is a single helper
        // shared by every instance.
        Audio409589.sEnabled = true;
        Audio409589.sActivityHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Resource id of the app name, -1 until onCreate resolves it; the share actions use it for
     * their fallback text when no track text is available.
     */
    int appNameId;
    /**
     * The ringtone kind (1 ringtone, 2 notification sound, 3 alarm) waiting on a permission
     * prompt; the value is also passed as the storage permission request code. Both pending fields
     * return to -1 once the request is carried out or declined.
     */
    private int pendingRequestType;
    /**
     * Playlist index of the track waiting for a ringtone permission, or -1 when nothing is
     * pending.
     */
    private int pendingRequestItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType;
    /**
     * Set when bindService is called and cleared only in onStop. It stops onStart from binding a
     * second time while a connection is still being made or is being restored after a disconnect.
     */
    private boolean bindRequested;
    /**
     * True between onServiceConnected and onStop's unbind. playTrackAt binds on demand when it is
     * false.
     */
    private boolean serviceBound;

    /**
     * One Toast reused for every showToast message, so a new message replaces the text of the one
     * on screen instead of queueing behind it.
     */
    private Toast toast;
    private int toolbarAccentColor;
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, even when no title view was found. Comparisons against
     * the no_track string decide whether later updates may overwrite it, and it is saved in the
     * instance state.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True between the cache connection's onServiceConnected and the unbind in onStop or a
     * disconnect; onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last swatch color applied to the music controls background.
     */
    private int toolbarColor;
    /**
     * Looked up again on every refreshPlaybackUi and set to null in onStop, so a stale view is
     * never updated after the screen stops.
     */
    private SeekBar seekBar;
    /**
     * The current-time, total-time and title views are found lazily on first use; onStop and
     * playTrackAt drop the title view so it is looked up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * activity. showTrackInfo and the info-fetch error paths post to it so their dialog work runs
     * there whatever thread calls them.
     */
    private final Handler handler;
    /**
     * Blinks the current-time text while playback is paused: the Paused state starts it, and
     * resetTimeDisplay stops it and leaves the text visible.
     */
    private BlinkTimer blinker;
    /**
     * Seek bar updater that reposts itself every 1000 ms while the service is playing.
     */
    private Runnable progressRunnable;
    private ServiceConnection cacheServiceConnection;
    private ServiceConnection serviceConnection;

    /**
     * Sets every field to its starting value (-1 means "none" for the ids, indices and rotation)
     * and builds the handler, the blinker, the progress updater and both service connections,
     * which need a reference to this activity.
     */
    public Audio409589() {
        super();
        this.trackInfoScrollY = 0;
        this.playlistIsExpandable = false;
        this.autoPlayPending = false;
        this.retainedInstance = false;
        this.startProgressWhenReady = false;
        this.needRefreshAction = false;
        this.notificationMenuEnabled = true;
        this.shareInActionBar = true;
        this.shareMenuEnabled = true;
        this.appNameId = -1;
        this.pendingRequestType = -1;
        this.pendingRequestItem = -1;
        this.playerType = PlayerType.STREAM;
        this.bindRequested = false;
        this.serviceBound = false;
        this.cacheServiceBound = false;
        this.toast = null;
        // Starting tint for the controls; applyThemeColors replaces it when the theme or toolbar
        // swatch supplies a color.
        this.accentColor = -536870913;
        this.toolbarAccentColor = -536870913;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareInActionBar = true;
        this.indicatorVisible = false;
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.handler = new Handler();
        // Each tick shows or hides the current-time text according to indicatorVisible and then
        // flips the flag, so successive ticks alternate. Ticks before the time view is first
        // looked up change nothing.
        this.blinker = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (indicatorVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    indicatorVisible = !indicatorVisible;
                }
            }
        });
        // Copies the service's position into the seek bar and the time text; a position of -1
        // shows "0:00". It reposts itself only while isPlaying is true, so the loop ends by itself
        // when playback pauses or stops, and refreshPlaybackUi starts it again.
        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
        // Called when the cache service binding completes. It keeps the service instance, selects
        // "audio_cache.dat", then calls mergeAndDelete with "Audio409589_cache.dat", in that
        // order, and starts a CacheSyncTask. If the playlist has not arrived yet that run changes
        // nothing, and refreshList starts another once the list is set.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio409589_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio409589.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheServiceBound = false;
                // cacheSession is tied to the cache binding and is dropped with it.
                cacheSession = null;
            }
        };
        // Called when the playback binding completes. It refreshes the controls, starts the pause
        // blink if this screen's playlist is the paused one, reconciles the two playlists, runs
        // any pending auto-play, and repaints the shuffle and repeat indicators from the saved
        // modes.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused
                        && blinker != null) {
                    blinker.start();
                }
                // A non-empty service playlist that isSameAs the activity's replaces the
                // activity's own object, so both sides share one current index and state; an empty
                // or missing service playlist receives the activity's list instead. A different
                // non-empty list is left in place.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter;
                            if ((adapter = (PlaylistAdapter) recyclerView.getAdapter()) != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // The service may start a launch track only when it is stopped, or paused on
                    // some other playlist. Example: autoPlayTrack is 3 and the service is paused
                    // on another list, so sameAs is false and track 3 plays; if it is playing
                    // anything, nothing starts. The request is dropped either way, so it is tried
                    // at most once.
                    final boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                    final boolean canStart = audioService.isStopped() || (audioService.isPaused() && !sameAs);
                    if (autoPlayTrack >= 0) {
                        if (canStart) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canStart) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the bound flag is cleared; bindRequested stays true, so onStart does not issue
            // a second bind while the system restores the connection.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                serviceBound = false;
            }
        };
    }

    /**
     * Builds the share text for one track: the title followed by whichever of artist, album and
     * year are present, in parentheses and joined by ", ". Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)"; a title alone gives "Song". Without a title the
     * track's uri is used, and a null item gives an empty name. The result is always wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    String string = sb.toString();
                    if (hasArtist) {
                        final StringBuilder sb2 = new StringBuilder();
                        sb2.append(string);
                        sb2.append(artist);
                        string = sb2.toString();
                        if (hasAlbum) {
                            final StringBuilder sb3 = new StringBuilder();
                            sb3.append(string);
                            sb3.append(", ");
                            sb3.append(album);
                            string = sb3.toString();
                        }
                        if (hasYear) {
                            final StringBuilder sb4 = new StringBuilder();
                            sb4.append(string);
                            sb4.append(", ");
                            sb4.append(year);
                            string = sb4.toString();
                        }
                    } else if (hasAlbum) {
                        final StringBuilder sb5 = new StringBuilder();
                        sb5.append(string);
                        sb5.append(album);
                        string = sb5.toString();
                        if (hasYear) {
                            final StringBuilder sb6 = new StringBuilder();
                            sb6.append(string);
                            sb6.append(", ");
                            sb6.append(year);
                            string = sb6.toString();
                        }
                    } else if (hasYear) {
                        final StringBuilder sb7 = new StringBuilder();
                        sb7.append(string);
                        sb7.append(year);
                        string = sb7.toString();
                    }
                    final StringBuilder sb8 = new StringBuilder();
                    sb8.append(string);
                    sb8.append(")");
                    text = sb8.toString();
                } else {
                    text = title;
                }
                // Remote tracks get their uri appended after a space, e.g. "Song (A)" plus " "
                // plus the uri.
                if (audioItem.isRemote()) {
                    String prefix = text;
                    if (text.length() > 0) {
                        final StringBuilder sb9 = new StringBuilder();
                        sb9.append(text);
                        sb9.append(" ");
                        prefix = sb9.toString();
                    }
                    final StringBuilder sb10 = new StringBuilder();
                    sb10.append(prefix);
                    sb10.append(audioItem.uri);
                    text = sb10.toString();
                }
            } else {
                final String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second permission step of setting a ringtone, after WRITE_SETTINGS. Without storage
     * permission it either explains first (when the system says a rationale should be shown) or
     * requests at once, using the ringtone kind as the request code so onRequestPermissionsResult
     * can map the answer back. With permission it sets the sound immediately and clears the
     * pending request.
     */
    private void setRingtoneWithPermission(final int pendingRequestType, final int pendingRequestItem) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestItem = pendingRequestItem;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Only
                        // "yes" goes on to the system permission request; any other answer drops
                        // the pending request.
                        switch (which) {
                            case -2:
                                Audio409589.this.pendingRequestType = -1;
                                Audio409589.this.pendingRequestItem = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio409589.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio409589.this.pendingRequestType);
                                break;
                            default:
                                Audio409589.this.pendingRequestType = -1;
                                Audio409589.this.pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio409589.this.pendingRequestType = -1;
                        Audio409589.this.pendingRequestItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
            }
        } else {
            // Kinds outside 1 to 3 do nothing here, but the pending fields are still cleared.
            switch (pendingRequestType) {
                case 1:
                    this.setRingtoneFor(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFor(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFor(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the list saved as "Audio409589_playlist.json",
     * passing the given max age in milliseconds. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the list from resources.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent intent = new Intent("com.EvleVex.Audio409589.PlaylistManager.action.LOAD", null, this, Audio409589_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409589_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives a fetch result. The task and item are cleared at once so a later onPrepareDialog
     * for dialog 3 does not fetch again and onSaveInstanceState no longer records a fetch in
     * progress. The dialog work is posted to the handler, where the progress dialog is removed,
     * the info strings are built and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String trackInfoShoutcast;
                    // A null result, or the very object returned by TrackInfo2.empty(), leaves
                    // only the item's title and blanks the stream section so it is hidden.
                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With stream data the title becomes the item title, a blank line and the
                        // reported song title, and the stream section lists status (online when
                        // status is non-zero), listeners, peak, maximum and bitrate on separate
                        // lines.
                        final String lineSeparator = System.getProperty("line.separator");
                        String string;
                        if (trackInfo2.getSongTitle().length() > 0) {
                            final StringBuilder sb = new StringBuilder();
                            sb.append(audioItem.title);
                            sb.append(lineSeparator);
                            sb.append(lineSeparator);
                            sb.append(trackInfo2.getSongTitle());
                            string = sb.toString();
                        } else {
                            string = audioItem.title;
                        }
                        trackInfoTitle = string;
                        final StringBuilder sb2 = new StringBuilder();
                        String status;
                        if (trackInfo2.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        sb2.append(status);
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_current_listeners, new Object[]{trackInfo2.currentListeners, trackInfo2.uniqueListeners}));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_peak_listeners, new Object[]{trackInfo2.peakListeners}));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_max_listeners, new Object[]{trackInfo2.maxListeners}));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_bitrate, new Object[]{trackInfo2.bitrate}));
                        trackInfoShoutcast = sb2.toString();
                    }
                    Audio409589.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are cleared, so those sections stay hidden for
                    // fetched info; only values restored from saved state can show them.
                    trackInfoAlbum = (trackInfoArtist = (trackInfoYear = ""));
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    Audio409589.this.showingTrackInfo = true;
                    Audio409589.this.showDialog(2);
                    Audio409589.this.hasChangedText(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with the accent color; SEQUENTIAL and any other mode reset the icon
     * and use the toolbar accent, so the button reads as off.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, repaints
     * the button, saves the mode under "PLAYLIST_MODE" and shows the optional message. Menu items
     * pass null to skip the toast; the toolbar button passes a message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        // The service's list is shuffled only when there is no activity list to compare with or
        // hasSameOrder returns false against it; this is meant to keep a list that the two sides
        // share from being shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences playbackPrefs = this.getPlaybackPrefs();
        if (playbackPrefs != null) {
            final SharedPreferences.Editor edit = playbackPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this returns
                // the new mode.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color; OFF and any other mode show the plain icon in the toolbar accent, so it reads as off.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, repaints the indicator,
     * saves it under "REPEAT_MODE" and shows the optional message; null skips the toast, as the
     * options menu does.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences playbackPrefs = this.getPlaybackPrefs();
        if (playbackPrefs != null) {
            final SharedPreferences.Editor edit = playbackPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A true argument counts only when the service is playing this screen's own playlist, so
     * another screen's playback shows the play button here. The two buttons always get opposite
     * visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && this.isPlayingCurrentPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * disk path that the cache service reports for the name. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean cachedFileExists(final String file) {
        return this.audioCacheService != null && file != null && file.length() > 0
                && new File(this.audioCacheService.getFilePath(file)).exists();
    }

    /**
     * A null path never counts as changed. While lastBadUrl is null, any non-null path counts as
     * changed.
     */
    private boolean hasChangedText(final String path) {
        return path != null && !path.equals(this.lastBadUrl);
    }

    /**
     * Final step of setting a ringtone, run once permissions are settled. Checks in order:
     * external storage mounted, a playlist present, a valid index, not a live stream, and
     * telephony present when the kind is the phone ringtone. Each failure shows a long toast;
     * success starts SetRingtoneService with the item, the playlist folder and the kind.
     */
    private void setRingtoneFor(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First permission step for ringtones on systems that need WRITE_SETTINGS. "Yes" opens the
     * system's write-settings screen for this package with request code 50, and onActivityResult
     * continues from there; any other answer or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingRequestItem) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestItem = pendingRequestItem;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2:
                        Audio409589.this.pendingRequestType = -1;
                        Audio409589.this.pendingRequestItem = -1;
                        break;
                    case -1:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.EvleVex"));
                        Audio409589.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio409589.this.pendingRequestType = -1;
                        Audio409589.this.pendingRequestItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio409589.this.pendingRequestType = -1;
                Audio409589.this.pendingRequestItem = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded list to the playback service without losing its place. When
     * the service holds a list that neither matches the activity's nor isSameAs the new one, the
     * method returns early and the service keeps its own list. Otherwise the service's current
     * track is carried across, the player state copied, and the new list installed.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used when it still points at the item the
                    // service is playing; otherwise the new list is searched for that item, first
                    // as an item and then by uri. Example: service index -1, playing X, and X sits
                    // at index 6 of the new list, so the new list's current index becomes 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // A service with no playlist at all receives the list directly, without any index or
            // state carried over.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Finds the total-time view on first use and caches it; calls before the controls exist change
     * nothing.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means "derive it": the accent becomes the primary color of the toolbar theme,
     * or keeps its current value when no toolbar theme is set. The toolbar accent defaults to the
     * accent and is replaced by the theme's secondary color when a toolbar theme exists. The
     * controls then take the accent, and the shuffle and repeat buttons take the toolbar accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.toolbarAccentColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }

    /**
     * Selects a track and asks the service to play it from the start. The index is set on the
     * playlist first; the item is then taken from the adapter, and without an adapter, item or
     * service nothing is sent. The service receives the whole playlist and a play action with the
     * index.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(currentIndex);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.EvleVex.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When not yet bound, the play intent also binds the service, and the connection
            // callback refreshes the controls; when bound they are refreshed at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Finds the current-time view on first use; the blinker and the pause handling also use this
     * cached view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for the error toasts. Any type other
     * than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    nameId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    nameId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * Stores the text before looking for the view, so statusText reflects the latest title even
     * when the view is missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. The manager's current playlist is first set to a fresh one with this screen's
     * id, modes and owner class, and the four resource array ids go in the intent. The spinner
     * shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.EvleVex.Audio409589.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio409589_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio409589/playlist_36";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio409589_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio409589_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio409589_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio409589_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio409589_track_types);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409589_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Shows the activity's playlist: creates the adapter on first use or swaps the list into the
     * existing one, then restores the saved scroll position. Nothing happens before onCreate has
     * set up the RecyclerView.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio409589));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
        // Auto-play follows the same rule as the service connection: start only if the service is
        // stopped, or paused on a different list. A launch track takes precedence over
        // autoPlayPending; without either the method returns here. Both flags are consumed only
        // when the service is available, so otherwise the connection callback handles them later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAs2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Private preferences file "com.EvleVex.AudioActivity", holding the PLAYLIST_MODE and
     * REPEAT_MODE keys.
     */
    private SharedPreferences getPlaybackPrefs() {
        return this.getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode supplies OFF when nothing is stored,
     * the playlist and service fallbacks apply only if no preferences object is returned. Example:
     * a fresh install with nothing saved gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference (SEQUENTIAL when nothing is stored), then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored name that matches no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences playbackPrefs = this.getPlaybackPrefs();
        Playlist.RepeatMode valueOf = null;
        if (playbackPrefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(playbackPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return valueOf;
    }

    /**
     * A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences playbackPrefs = this.getPlaybackPrefs();
        Playlist.ShuffleMode valueOf = null;
        if (playbackPrefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(playbackPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return valueOf;
    }

    /**
     * Reads "listIndex" from this activity's own preferences (default 0) and scrolls there; needs
     * the layout manager from onCreate.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1). The playlist's player state name and
     * current index are stored in the same commit.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int completelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleItemPosition == -1) {
                completelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", completelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gate for all service-driven UI: true only when the service is bound and holds a playlist
     * that isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE
     * counts as having no phone.
     */
    private boolean isTelephonyAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu built, the refresh action view is expanded now; otherwise the request is
     * recorded in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshSpinner() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Also clears any recorded request, so a later menu build does not start the spinner again.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * playing this screen's list, they show its track; otherwise they are reset to "0:00" and
     * no_track and the list is redrawn. Screens without a seek bar change nothing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service text replaces the title only when there is no cached view, no
                    // text yet, or the no_track placeholder, so other text already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int progress = this.audioService.getCurrentPosition();
                    String format;
                    // A position or duration of -1 from the service is shown as "0:00".
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        format = TimeFormat.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTimeText(format);
                    final int duration = this.audioService.getDuration();
                    String format2;
                    if (duration != -1) {
                        format2 = TimeFormat.format(duration);
                    } else {
                        format2 = "0:00";
                    }
                    this.setTotalTimeText(format2);
                    // The progress loop starts only while playing; it stops by itself once
                    // isPlaying turns false.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this screen's list is the one playing; the
                // time text follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                // Stops any pause blink so the reset time text stays visible.
                this.resetTimeDisplay();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager's current playlist must be set before the SAVE request starts, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.EvleVex.Audio409589.PlaylistManager.action.SAVE", null, this, Audio409589_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409589_playlist.json");
        Audio409589_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stopping the blink mid-cycle could leave the text hidden, so it is forced visible
     * afterwards.
     */
    private void resetTimeDisplay() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row position, which
     * onContextItemSelected decodes. The ringtone entry needs telephony; a row without an item
     * gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isTelephonyAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio409589_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper about this activity under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio409589.sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If the permission is
     * now held and a request is pending, the flow continues to the storage permission step;
     * otherwise the pending request is dropped. Other codes go only to super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestItem != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestType, this.pendingRequestItem);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays the playlist's
     * current index (0 when there is no playlist). Previous and next go to the service when it is
     * playing this list, and otherwise only move the list's selection and redraw it. Shuffle
     * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches long-press actions by group id; the item id is the playlist index. An item id of
     * -1, or an unknown group, goes to super. Every recognised group returns true even when its
     * checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (!this.ringtoneMenuEnabled) {
                    break;
                }
                // Ringtone kinds 1 to 3 share one flow: WRITE_SETTINGS first (through the system
                // screen if needed), then storage permission, then setRingtoneFor.
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(1, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(1, itemId);
                break;
            case 2:
                if (!this.notificationMenuEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(2, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(2, itemId);
                break;
            case 3:
                if (!this.alarmMenuEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(3, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(3, itemId);
                break;
            case 4:
                if (!this.shareMenuEnabled) {
                    break;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    // The shared text comes from buildNowPlayingText, with the app-name text as a
                    // fallback for an empty result; no intent is started when the item or playlist
                    // is missing.
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String shareText = this.buildNowPlayingText(item);
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.appNameId)});
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    break;
                }
                break;
            case 6:
                // The item is stored and the progress dialog shown; onPrepareDialog for dialog 3
                // then starts the fetch for it.
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        this.gettingTrackInfoItem = item2;
                        this.showDialog(3);
                    }
                }
                break;
            // Download-then-play: only cacheable items that are not live streams qualify. A
            // PendingIntent that plays this index in AudioService, carrying the playlist id, the
            // manager prefix and the title, goes with the download request, along with a second
            // PendingIntent that reloads the playlist file.
            case 11:
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 == null || !item3.isCacheable() || item3.source.isLiveStream()) {
                        break;
                    }
                    final int nextId = IdGenerator.next();
                    final Playlist playlist = this.playlist;
                    final String title = item3.title;
                    final Intent intent2 = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
                    intent2.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
                    intent2.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent2.putExtra("com.EvleVex.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent2.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio409589_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent2.putExtra("com.EvleVex.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio409589_PlaylistManager.createLoadIntent(this, "Audio409589_playlist.json");
                    final int nextId2 = IdGenerator.next();
                    // Each PendingIntent gets a fresh request code from IdGenerator.
                    // PendingIntents that differ only in extras would otherwise match one another
                    // and reuse the first track index. FLAG_IMMUTABLE alone keeps any existing match unchanged.
                    intent2.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, nextId2, loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    final PendingIntent service = PendingIntent.getService(this, nextId, intent2, PendingIntent.FLAG_IMMUTABLE);
                    if (service != null) {
                        // The bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY set starts the cache service and carries the
                        // PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item3.uri, false, true, service);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        final Intent intent3 = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("com.EvleVex.extra.FROM_URI", item3.uri);
                        intent3.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                        intent3.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", service);
                        this.startService(intent3);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            // Plain download without auto-play, with the same eligibility rules; it goes through
            // the bound service or, when unbound, a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isCacheable() && !item4.source.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent4 = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.EvleVex.extra.FROM_URI", item4.uri);
                            intent4.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            this.startService(intent4);
                            break;
                        }
                        this.audioCacheService.download(item4.uri);
                        break;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.audioCacheService.cancelDownload(item5.uri);
                        break;
                    }
                    break;
                }
                break;
            // Deleting the cached copy goes through the bound service, or through a DELETE intent
            // when unbound.
            case 19:
                if (this.playlist != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        if (this.audioCacheService == null) {
                            final Intent intent5 = new Intent("com.EvleVex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.EvleVex.extra.FROM_URI", item6.uri);
                            this.startService(intent5);
                            break;
                        }
                        this.audioCacheService.deleteCached(item6.uri);
                        break;
                    }
                    break;
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the chosen row is the current track of the
            // list the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            // Restart from the beginning: the current playing track is sought to 0 and its saved
            // cache progress reset; for any other track only the saved progress is reset, which
            // needs the bound cache service. The list is redrawn only if something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean setProgress = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        final boolean b = true;
                        setProgress = b;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        setProgress = true;
                    }
                    if (setProgress) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen in order: inflate the controls stub, wire the buttons, set up the list,
     * restore saved dialog and title state, read the launch auto-play index, then start getting
     * the playlist. The playlist result and service callbacks arrive later, after onStart has
     * registered receivers and bound services.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio409589_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // Without a layout manager the RecyclerView shows nothing; the same manager is kept for
        // saving and restoring the scroll position.
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        if (this.appNameId == -1) {
            this.appNameId = AppConfig.getAppNameId(this);
        }
        boolean gettingTrackInfo = false;
        // Restored dialog state comes back first, so the reload below can tell whether the info
        // dialog was open or a fetch was running.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent names no track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already busy, an expandable list is loaded from its saved file,
        // and otherwise the list is built from the resource arrays on the spot and shown at once.
        // When it is busy, the flags are derived only for a fresh start (a restart restores them
        // from the bundle), and the spinner shows if an expansion is running.
        if (!Audio409589_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio409589_track_types, R.array.Audio409589_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // The max age is 0 when the track info dialog was open or being fetched before the
                // restart, and otherwise 86400000 ms (24 hours). The flag gettingTrackInfo records
                // a fetch that was in progress when state was saved.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = Audio409589_PlaylistManager.MAX_AGE_DEFAULT;
                }
                this.loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio409589/playlist_36";
                final Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio409589_track_files, R.array.Audio409589_track_titles, R.array.Audio409589_track_descriptions, R.array.Audio409589_track_types);
                withResources.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio409589_track_types, R.array.Audio409589_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audio409589_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may apply a swatch
        // color later.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel handlers clear showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog shown while info is fetched. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio409589.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio409589.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the wait cancels the fetch task and removes dialog 3, so the
                        // next showDialog(3) creates and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Pins share to the action bar when enabled, and keeps refresh only when the playlist needs
     * refreshing, replaying any spinner request recorded before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInActionBar) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference so no later callback uses a
     * dead screen.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before expansion replaces the
     * list. The repeat items need a playlist. The shuffle items leave handled false, so super also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share prefers the service's now-playing text unless it is the no_track
                // placeholder, adding the uri for remote tracks; without a service track it falls
                // back to the playlist's current item, and finally to the app-name text.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String string = nowPlaying;
                        if (nowPlaying.length() > 0) {
                            final StringBuilder sb = new StringBuilder();
                            sb.append(nowPlaying);
                            sb.append(" ");
                            string = sb.toString();
                        }
                        final StringBuilder sb2 = new StringBuilder();
                        sb2.append(string);
                        sb2.append(currentItem.uri);
                        nowPlaying = sb2.toString();
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if ((shareText = nowPlaying).length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.appNameId)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position and player state are saved whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainedInstance = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream, description) shows its heading, divider
     * and text only when its string is non-empty, and the title falls back to track_has_no_title.
     * Dialog 3: starts the info fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position saved with the instance state
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the view has been laid out, when the
                            // content height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio409589.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Non-live assets are read through a file descriptor from the app's assets, and other
            // tracks through their uri; a failed open clears the request and posts a follow-up to
            // the handler.
            final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
            if (gettingTrackInfoItem != null) {
                // For a live stream a fetch starts only when the path differs from lastBadUrl.
                // Otherwise the dialog opens with empty info at once.
                if (gettingTrackInfoItem.source.isLiveStream()) {
                    if (this.hasChangedText(gettingTrackInfoItem.uri)) {
                        this.gettingTrackInfoItem = gettingTrackInfoItem;
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio409589$16(this, gettingTrackInfoItem));
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{gettingTrackInfoItem.uri});
                        return;
                    }
                    this.showTrackInfo(gettingTrackInfoItem, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = gettingTrackInfoItem;
                final TrackInfoListener listener = new Audio409589$17(this, gettingTrackInfoItem);
                if (gettingTrackInfoItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String path = gettingTrackInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the uri. Example: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives
                        // "a.mp3".
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio409589$18(this, gettingTrackInfoItem));
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{gettingTrackInfoItem.uri});
                return;
            }
            // Dialog 3 prepared with no item, as after a restart once the fetch finished, posts a
            // follow-up to the handler instead of fetching.
            if (this.handler != null) {
                this.handler.post(new Audio409589$19(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; modes outside
     * the known ones check repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind chosen in setRingtoneWithPermission. A grant sets that
     * kind for the pending track; the pending fields are cleared afterwards in every case,
     * including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        int granted = 0;
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = 1;
                }
                if (granted != 0) {
                    this.setRingtoneFor(this.pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = 1;
                }
                if (granted != 0) {
                    this.setRingtoneFor(this.pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = 1;
                }
                if (granted != 0) {
                    this.setRingtoneFor(this.pendingRequestItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingRequestItem = -1;
    }

    /**
     * For a managed list, coming back to the screen re-runs the manager step that matches its
     * status: EXPANDED expands again, SAVED loads with the default max age. Other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio409589_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(Audio409589_PlaylistManager.MAX_AGE_DEFAULT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The fetch item is stored only when present, so its presence on restore means a fetch was
     * running. The dialog's scroll position is captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service once (START action, player type 0) unless bound or already
     * binding, binds the cache service, and registers the three local receivers. The final refresh
     * usually runs before the connection callback, so it shows the idle state until the callback
     * refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Local broadcasts stay within this app's process; STATE_CHANGED,
            // NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR come from the
            // playback side.
            final IntentFilter filter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            filter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvleVex.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter2 = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.EvleVex.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // The manager's result broadcasts carry this screen's class name, so results for other
            // playlists are not received here.
            final IntentFilter filter3 = new IntentFilter("com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.EvleVex.Audio409589.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves a managed list unless the manager is already saving or expanding, then cancels the
     * cache run, unbinds both services, unregisters all receivers and drops cached views.
     * Resetting bindRequested lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio409589_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged; the text color goes to
     * applyThemeColors, where -1 again means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background run that reconciles the cache service's records with the files on disk and with
     * what the service is playing, then redraws the list if anything changed. It reads the
     * activity's fields directly, checks isCancelled before each track so onStop's cancel ends it
     * early, and returns a Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio409589 activity;

        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean enabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = this.activity.audioService;
                if (audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, isCurrent is tested against
                    // AudioItem.empty() instead of a real item.
                    final AudioItem currentItem = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < size && !this.isCancelled(); n++) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String path = item.uri;
                            final boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (this.activity.audioCacheService.containsItem(path)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                // A record marked downloaded is cleared when caching is off or its
                                // file is gone. A record in state DOWNLOADED but not marked is
                                // marked when the file exists and caching is on, and otherwise
                                // reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(enabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED record starts downloading if the
                                // item is cacheable and not a live stream. A record left PLAYING
                                // or STREAMING for a track the service is not playing becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (sameAs && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run: records lose or
                    // gain the downloaded mark, or return to NONE, as the files and the cache
                    // setting require.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < size && !this.isCancelled(); n++) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String path = item.uri;
                            if (this.activity.audioCacheService.containsItem(path)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    if (enabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled run or one that changed nothing leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvleVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current list,
     * reapply the saved shuffle and repeat modes, sync it to the service and redraw. NOT_LOADED
     * falls back to expanding from resources. An ERROR whose status is ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service takes the new list only if
                // it had none or held the previous activity list.
                final boolean serviceTakesPlaylist = Audio409589.this.audioService != null && (Audio409589.this.audioService.getPlaylist() == null || Audio409589.this.audioService.getPlaylist().isSameAs(Audio409589.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio409589.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio409589.this.getShuffleMode();
                final Playlist currentPlaylist = Audio409589_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio409589.this.playlist = currentPlaylist;
                    Audio409589.this.playlist.repeatMode = repeatMode;
                    Audio409589.this.playlist.shuffleMode = shuffleMode;
                    Audio409589.this.syncServicePlaylist(Audio409589.this.playlist);
                    Audio409589.this.refreshList();
                    Audio409589.this.updateShuffleIndicator(Audio409589.this.getShuffleMode());
                    Audio409589.this.updateRepeatIndicator(Audio409589.this.getRepeatMode());
                    // A loaded list is saved again; an expanded one is not, since the expand
                    // request already asked the manager to save.
                    Audio409589.this.savePlaylist();
                    if (serviceTakesPlaylist) {
                        Audio409589.this.audioService.setPlaylist(Audio409589.this.playlist);
                        Audio409589.this.audioService.startPosition = 0;
                    }
                    Audio409589.this.refreshPlaybackUi();
                    // A paused service on this list restarts the blink, which the UI refresh above
                    // has just stopped.
                    if (Audio409589.this.audioService != null && Audio409589.this.isPlayingCurrentPlaylist() && Audio409589.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio409589.this.blinker != null) {
                        Audio409589.this.blinker.start();
                    }
                }
            } else if ("com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio409589.this.expandPlaylist();
            } else if ("com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceTakesPlaylist = Audio409589.this.audioService != null && (Audio409589.this.audioService.getPlaylist() == null || Audio409589.this.audioService.getPlaylist().isSameAs(Audio409589.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio409589.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio409589.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio409589_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio409589.this.playlist = currentPlaylist2;
                    Audio409589.this.playlist.repeatMode = repeatMode2;
                    Audio409589.this.playlist.shuffleMode = shuffleMode2;
                    Audio409589.this.syncServicePlaylist(Audio409589.this.playlist);
                    Audio409589.this.refreshList();
                    Audio409589.this.updateShuffleIndicator(Audio409589.this.getShuffleMode());
                    Audio409589.this.updateRepeatIndicator(Audio409589.this.getRepeatMode());
                    if (serviceTakesPlaylist) {
                        Audio409589.this.audioService.setPlaylist(Audio409589.this.playlist);
                        Audio409589.this.audioService.startPosition = 0;
                    }
                }
                Audio409589.this.hideRefreshSpinner();
            } else {
                if ("com.EvleVex.Audio409589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("com.EvleVex.Audio409589.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        // valueOf throws IllegalArgumentException for a status name that matches
                        // no PlaylistStatus constant.
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_EXPANDING: {
                                Audio409589.this.hideRefreshSpinner();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts, ignoring all of them unless the service is playing this
     * screen's list. State changes update the title, buttons, seek bar and blink, and then redraw
     * the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio409589.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio409589.this.audioService != null) {
                            Audio409589.this.setTrackTitle(Audio409589.this.audioService.getNowPlayingText());
                        }
                        Audio409589.this.updatePlayPauseButtons(true);
                        Audio409589.this.resetTimeDisplay();
                        if (Audio409589.this.seekBar != null) {
                            Audio409589.this.seekBar.setProgress(0);
                        }
                        Audio409589.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position and, unless the title already reads no_track,
                    // blanks it.
                    case Stopped:
                        if (Audio409589.this.seekBar == null) {
                            Audio409589.this.seekBar = (SeekBar) Audio409589.this.findViewById(R.id.seekbar);
                        }
                        if (Audio409589.this.seekBar != null) {
                            Audio409589.this.seekBar.setProgress(0);
                        }
                        Audio409589.this.setCurrentTimeText("0:00");
                        Audio409589.this.updatePlayPauseButtons(false);
                        Audio409589.this.resetTimeDisplay();
                        if (Audio409589.this.statusText != null && !Audio409589.this.statusText.equals(Audio409589.this.getString(R.string.no_track))) {
                            Audio409589.this.setTrackTitle("");
                            break;
                        }
                        break;
                    case Playing: {
                        Audio409589.this.refreshPlaybackUi();
                        Audio409589.this.updatePlayPauseButtons(true);
                        Audio409589.this.resetTimeDisplay();
                        break;
                    }
                    // Paused starts the blink of the current time; Playing's resetTimeDisplay
                    // stops it again.
                    case Paused: {
                        Audio409589.this.updatePlayPauseButtons(false);
                        if (Audio409589.this.blinker != null) {
                            Audio409589.this.blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio409589.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (Audio409589.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    Audio409589.this.seekBar.setProgress(intExtra);
                    Audio409589.this.setCurrentTimeText(TimeFormat.format(intExtra));
                }
            } else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and the title shows
                // real text, new text is replaced by an empty string.
                String nowPlayingText = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio409589.this.getString(R.string.no_track);
                } else if (Audio409589.this.audioService != null && Audio409589.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio409589.this.statusText != null && !Audio409589.this.statusText.equals(Audio409589.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio409589.this.setTrackTitle(nowPlayingText);
            } else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action) && "com.EvleVex.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio409589.this.setTrackTitle(stringExtra);
                }
            }
        }
    }
}
