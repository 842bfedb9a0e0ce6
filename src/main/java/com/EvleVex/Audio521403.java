/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView and mirrors the bound
 * AudioService's playback state in a seek bar, time labels, a title and play/pause buttons. The
 * user can play, skip, shuffle, repeat, share and cache tracks, or set one as a system sound. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved through Audio521403_PlaylistManager, whose results come back as local broadcasts. onStart
 * binds the audio and cache services and registers three receivers, and onStop undoes all of it,
 * so audioService may be absent and most paths check it before use. The local and service
 * playlists are kept in step, and shuffle and repeat modes saved in shared preferences are put on
 * every new playlist.
 */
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callbacks, so the PlaylistAdapter sends row taps and long-presses back here.
 */
public class Audio521403 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Each receiver field is non-null only while that receiver is registered, between onStart and
     * onStop. onStart tests for null so it never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onCreate for a fresh launch. Whichever of onServiceConnected and refreshList first
     * has both a playlist and a connected service may play track 0, and then clears the flag, so
     * auto-start happens at most once.
     */
    private boolean initialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Static, so every instance of this screen shares one checker for whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sFirstResume = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. It can be swapped for the service's copy, a reloaded list or an
     * expanded list. Each swap must also reach the adapter, and where relevant the service, or
     * they keep showing or playing the old object.
     */
    private Playlist playlist;

    /**
     * Taken from the binder in onServiceConnected and only set to null in onDestroy, so a
     * disconnected service can still be referenced. serviceBound is the flag for a live
     * connection.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again. onStop clears it together with serviceBound.
     */
    private boolean serviceBindPending = false;

    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    private boolean cacheServiceBound;
    /**
     * The running cache reconciliation. A new one starts when the cache service connects and each
     * time refreshList runs while it is bound. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Copy of the text last put in the title view. It is kept so the title survives recreation
     * through the saved state, and so several paths can test whether the title still reads "no
     * track".
     */
    private String statusText;
    /**
     * A single Toast created on first use and given new text each time, so messages reuse one
     * toast object.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tints, kept until applyThemeColors replaces them from the toolbar theme. Primary
     * tints the active controls and secondary tints the inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True when the track resources call for expansion through the playlist manager. The list is
     * then loaded, expanded and saved as a JSON file instead of being built straight from the
     * resource arrays. The value is kept across recreation.
     */
    private boolean playlistExpandable;
    int appNameId = -1;

    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row a permission
     * request belongs to, because the answer arrives later in onRequestPermissionsResult or
     * onActivityResult. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Only exists after onCreateOptionsMenu has run. Until then a requested refresh animation is
     * recorded in progressStartPending. refreshNeeded decides whether the refresh item stays in
     * the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private boolean refreshNeeded;

    /**
     * Gates for the long-press menu entries and the toolbar share action. Each one is checked both
     * when the menu is built and again when an entry is selected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Which state the blinking current-time label switches to on the next tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the
     * track-info dialog work, run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track-info state. pendingInfoItem is the item whose info is being fetched behind the
     * progress dialog (3). infoTask is that fetch, kept so it can be cancelled. trackInfoView is
     * the inflated details layout for dialog 2. showingTrackInfo and trackInfoScrollY let the
     * details dialog and its scroll offset survive recreation.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * volatile, so a write on one thread is visible to any other thread that reads it.
     * isDifferentFromLast compares URIs against it, and it round-trips through the saved instance
     * state.
     */
    volatile String lastBadUrl;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by whichever of onServiceConnected and refreshList runs with both a playlist and a
     * service, and is reset to -1 there.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared static checker decides reachability, passing "material" with this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The possible parent screens are listed in a string-array resource, not in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521403_activity_title);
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
     * Lower-cases the type and appends '_' and "event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + '_' + "event";
    }

    /**
     * The checks are chained with && in this order so isSameAs is reached only after both
     * audioService and playlist are known to be non-null. Short-circuiting means a null never gets
     * dereferenced.
     */
    private boolean isServicePlayingThisPlaylist() {
        // True only if we are already connected to the service, and that service is playing this playlist
        boolean result = true;
        result = result && audioService != null;
        result = result && playlist != null;
        result = result && playlist.isSameAs(audioService.getPlaylist());
        return result;
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the answer is simply true.
     */
    private boolean canWriteSettings() {
        // True if the app is allowed to modify system settings
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Used to hide the ringtone menu entry and to refuse ringtone requests. A missing
     * TelephonyManager counts as having a phone, so on such devices those features stay on.
     */
    private boolean hasTelephony() {
        // True if the device has a phone radio, or if the telephony service is not available
        boolean result = false;
        TelephonyManager myTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (myTelephonyManager == null) {
            return true;
        }
        if (myTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // True if external storage is mounted
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * onCreateOptionsMenu checks progressStartPending and calls this again once refreshMenuItem
     * exists, so a request made early is carried out later.
     */
    private void startRefreshAnimation() {
        // If the menu item is not ready yet, start the animation once it is
        boolean pending;
        // Expanding the refresh item's action view is what shows the progress indicator.
        // Collapsing it in stopRefreshAnimation hides it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressStartPending = pending;
    }

    /**
     * The pending flag is cleared even when there is no menu item yet. A finished expansion
     * therefore cannot start the animation later when the menu is built.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Reads the index written by saveListPosition from this activity's private preferences and
     * scrolls straight to it. If nothing was saved, it goes to row 0.
     */
    private void restoreListPosition() {
        // Restore the saved position to the RecyclerView
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisiblePosition);
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity-private preferences that store the list position and playback index.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * When nothing is stored, the default is OFF. valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name. The result is null only when there is no preferences
     * object.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    /**
     * The saved preference comes first. The playlist's mode, then the service's mode, then OFF are
     * used only when readSavedRepeatMode returns null, which happens only without a preferences
     * object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: the saved preference first, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). It also
     * stores the playlist's player state and current index. commit writes synchronously, so the
     * values are persisted before onPause or a refresh goes on.
     */
    private void saveListPosition() {
        // Save the current RecyclerView position in SharedPreferences
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    // Save the current playback state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Re-reads every control from the service. With no service, or a service playing another
     * playlist, the controls go idle; otherwise the seek range, position, times, title and button
     * state come from the service. It runs on connect, in onStart, after playTrack, on a reloaded
     * playlist and on a Playing broadcast.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop sets the cached seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle branch: the seek bar is disabled and zeroed, both times read 0:00, the title
            // says "no track", the blink stops and every row of the list is redrawn.
            if (audioService == null || !isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Tell the adapter to refresh all of its views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Set up the seek bar
            seekBar.setEnabled(true);
            // The seek bar's range and progress use the service's duration and position values
            // directly. TimeFormat turns those same values into the label text.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when it is unset or still reads "no track". An error
                // message or a newer now-playing text that a broadcast already put there is left
                // alone.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means the position is unknown, so the bar and the
                // time label fall back to zero.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // Polling starts only while playing. progressRunnable then posts itself again
                // every second until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on each refresh. Only a drag by the user seeks, and only
            // when the service is playing this playlist, but the time label follows the drag in
            // either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

            });
            // Update the player state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time. Each button is looked up on first use
     * and cached in its field.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // playing must be true AND the current item must be in the audio service for the Pause button to show
        playing = (playing && isServicePlayingThisPlaylist() ? true : false);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The label is looked up once and cached. When the layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when there is no title view, so the saved state and the "no
     * track" checks still see the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the cached Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Connection for the playback service. The binder carries serviceRef, whose get() returns the
     * service instance, so this screen calls the service's methods directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so they show the service's state before the
            // playlist reconciliation below changes anything.
            refreshPlaybackUi();
            // Keep the time blinking if the service is paused on this playlist
            if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciliation. A service with no list, or an empty one, gets this playlist without
            // auto-play. A service that already holds an equivalent list is adopted instead: the
            // activity and adapter switch to the service's object, so both share one current index
            // and state.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // We have a real playlist, but the service doesn't: hand it over
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // See if the audio service's playlist is the same as our local playlist
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Same playlist; use the service's copy
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Update the view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // canStart is true when the service is stopped, or paused on a different playlist.
                // A session paused on this same list is never replaced. For example, a service
                // paused on this list gives false, so neither auto-play nor the first load
                // restarts it.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack request wins over the first-load default of track 0.
                // Either way both markers are cleared, so a later reconnection never auto-plays
                // again.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad) {
                    if (canStart) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // The indicators are set last, so they show the saved modes after any playlist swap
            // above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * On connect it selects the shared cache file, then calls mergeAndDelete with this screen's
     * own cache file name. After that a CacheSyncTask brings the cache entries in line with the
     * list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Select our cache set
            audioCacheService.selectFile("audio_cache.dat");
            // Runs after selectFile, so the merge works on the file chosen one line before.
            audioCacheService.mergeAndDelete("Audio521403_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio521403.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheSession is dropped along with the flag. audioCacheService itself keeps its
            // reference.
            cacheServiceBound = false;
            cacheSession = null;
        }

    };

    /**
     * Each tick switches the current-time label between visible and invisible to mark a paused
     * track. It is started on Paused and stopped by stopTimeBlink, which also forces the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // Toggle the visibility of the time view
                timeVisible = !timeVisible;
            }
        }

    });

    /**
     * Polls the service's position once a second while it plays. It posts itself on the seek bar,
     * so the loop ends when playback stops, when there is no service, or when onStop has set
     * seekBar to null.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    // Update the seek bar
                    seekBar.setProgress(position);
                    // Update the current time
                    String currentTime = TimeFormat.format(position);
                    setCurrentTime(currentTime);
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Schedule the runnable to execute again in one second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }

    };

    /**
     * Background pass over the playlist. It corrects each cache entry against the files on disk
     * and against what the service is playing. It returns whether anything changed, so
     * onPostExecute redraws the list only when needed. It checks isCancelled in every loop because
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute. doInBackground reads the playlist and both services
         * through this reference on its worker thread.
         */
        Audio521403 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns the boolean changed, which arrives here boxed as a
            // Boolean.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Refresh the list if any cache state has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service, nothing is checked and changed stays
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                final AudioService audioService = activity.audioService;
                // With a service, entries are also marked as playing, streaming or paused. Without
                // one, the else branch only corrects the downloaded flags.
                if (audioService != null) {
                    // playing means the service holds this list. current is then the service's
                    // item; otherwise AudioItem.empty(), so no row matches it.
                    boolean playing = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, current);
                            // If the file is contained in the cache set, make sure the cache object and cache file is in sync
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem savedCacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is missing, or that remains while
                                // caching is off, is cleared. A DOWNLOADED state without the flag
                                // gets the flag when the file exists, and drops to NONE otherwise.
                                if (savedCacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(savedCacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (savedCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(savedCacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED items are sent to download again when auto-download is
                                // on, except non-cacheable items and live streams. A PLAYING or
                                // STREAMING state left on an item the service is not currently
                                // playing becomes STOPPED.
                                CacheItem.CacheState cacheState = savedCacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        // Renew the download item
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent)) {
                                    // The item is no longer being played by the service
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the item already has a cache entry. The current
                            // item is stamped STREAMING or PLAYING while playing, or PAUSED while
                            // paused. Any other service state skips the item through continue, so
                            // changed is not set.
                            if (playing && isCurrent) {
                                // Make sure the state of the current item is correct
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No service: only the downloaded flag and the DOWNLOADED state are corrected.
                    // Entries that are already consistent are skipped with continue, so changed is
                    // set only for real corrections.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem savedCacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (savedCacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(savedCacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (savedCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(savedCacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Returned even if the loop ended early through cancellation; onPostExecute then
            // ignores it because isCancelled is true.
            return changed;
        }

    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the cache
     * service turns the name into a path, and the file's presence on disk decides the result.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds share text. It uses the title, followed by any artist, album and year in parentheses,
     * then the URI for remote items; with no title it uses just the URI. Example: title "Song",
     * artist "A", year "1999", remote uri "u" gives "Song (A, 1999) u". The result always goes
     * through the listening_to format string.
     */
    private String getAudioDisplayName(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // We have a title, see if we have anything else
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one detail exists, so a bare title
                // stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // title is non-empty in this branch, so the URI is always separated from it by a
                // space.
                if (item.isRemote()) {
                    // Append the URI
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    result = title;
                }
            }
            else {
                // No title, use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * requestCode both picks the sound type (1 ringtone, 2 notification, 3 alarm) and serves as
     * the permission request code, so onRequestPermissionsResult can resume the same action. The
     * pending fields are stored first because the rationale dialog and the system prompt both
     * answer later.
     */
    private void setAsSoundWithPermission(int requestCode, int i) {
        // See if we have write permission for external storage
        pendingRequestCode = requestCode;
        pendingTrackIndex = i;
        // The storage permission is needed before SetRingtoneService is asked to do anything.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the argument,
                                // since this listener runs later.
                                ActivityCompat.requestPermissions(Audio521403.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            }
            else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission is already granted, so the action runs now and the pending request is
            // cleared right after.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(i, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(i, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(i, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * stringRes carries a RingtoneManager TYPE_ constant, which getSoundTypeLabel maps to a label.
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for ringtones only. The work then goes to SetRingtoneService with
     * the item, playlist folder and type; each failed check shows a long toast.
     */
    private void setAsRingtoneOrSound(int i, int stringRes) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // Get the clicked item
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(stringRes)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed without telephony. Only the
                        // ringtone type needs it.
                        if (hasTelephony() || stringRes != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", stringRes);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio521403.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(stringRes)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int stringRes) {
        switch (stringRes) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + stringRes);
        }
    }

    /**
     * Yes and No share one click listener, which tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). Back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener oncancellistener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The dialog work is posted to the main-thread handler, so it runs there from any caller. It
     * clears the pending fetch and fills the track* fields from the item and any stream metadata.
     * It then replaces progress dialog 3 with details dialog 2, whose onPrepareDialog reads those
     * fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Called once the track info is available, either the empty TrackInfo2 or a regular one
        pendingInfoItem = null;
        // Clearing infoTask means the progress dialog's cancel listener has nothing left to cancel
        // once the result is in.
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds it again.
                    removeDialog(3);
                    String status = "";
                    // TrackInfo2.empty() is compared by identity and means no metadata. In that
                    // case only the item's title is shown and the status block stays empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // When the stream reports a current song, it goes under the item title
                        // after a blank line made of two line separators.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // A non-zero status reads as online and zero as offline. Each line ends
                        // with the platform line separator except the last, the bitrate.
                        status += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator;
                        status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
                        status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
                        status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = status;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }

            });
        }
    }

    /**
     * False for a null URI or for one equal to lastBadUrl. A null lastBadUrl makes every non-null
     * URI count as different.
     */
    private boolean isDifferentFromLast(String newUri) {
        return (newUri != null && !newUri.equals(lastBadUrl));
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the secondary tint. SHUFFLE keeps the current
     * icon and uses the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each when turning
     * shuffle on. The service list is shuffled only if it is not already in the same order as the
     * local one, or when there is no local list. The mode is then saved under PLAYLIST_MODE and
     * the optional message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When both references point to the same playlist object, hasSameOrder is compared
            // against itself, so that object is shuffled only once, above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint. ONE_TRACK shows the repeat-one icon
     * with the primary tint. ALL_TRACKS shows the plain icon with the primary tint, which the
     * SRC_IN filter after the switch applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and writes it into the local playlist's field. It is then
     * saved under REPEAT_MODE, which getRepeatMode reads back first. A null or empty message shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the playback service's local broadcasts while this screen is started. Every
     * broadcast is dropped unless the service is playing this screen's playlist, so events for
     * another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Do nothing if the service is playing a different playlist
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            // Handle the action
            if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.EvleVex.extra.STATE");
                intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button already, reloads the title from the service
                    // and resets the position to zero for the incoming track.
                    case Preparing:
                        // Set the title; this might be a different track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been set to null in onStop, so it is looked up
                        // again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Clear the title unless it already shows no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads everything from the service, which also restarts the
                    // once-a-second progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused leaves the position where it is and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:;
                }
                // Tell the adapter to refresh all of its views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts are applied only while a seek bar is cached. A missing
                // SEEK_POSITION reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
                    // Update the seek bar
                    seekBar.setProgress(seekPosition);
                    // Update the current time
                    String currentTime = TimeFormat.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped, non-empty text is
                // replaced by an empty title, unless the title already reads "no track"; in that
                // case the new text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Do not show a track title once the player has stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
                // An error replaces the track title until the next title change. A missing message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Show the error in the track title
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the local
     * playlist with the saved shuffle and repeat modes, is synced to the service, shown, and
     * reflected in the indicators. A failed load falls back to expansion, and expansion results or
     * expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean startPlaylist;
            if ("com.EvleVex.Audio521403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the service is compared with
                // the old list. It is true when the service has no list or holds an equivalent
                // one.
                startPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, because the new playlist object carries its
                // own modes and those are overwritten with the saved ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist reloadedPlaylist = Audio521403_PlaylistManager.getCurrentPlaylist();
                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track and state onto the new
                    // list before refreshList redraws it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once. An expanded list is not saved here,
                    // because expandPlaylist already asks the manager for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // Hands the new list to the service a second time and resets its start
                    // position when the service had no list or an equivalent one.
                    if (startPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Update the view
                    refreshPlaybackUi();
                    // Keep the time blinking if the service is paused on this playlist
                    if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.EvleVex.Audio521403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand it
                expandPlaylist();
            }
            else if ("com.EvleVex.Audio521403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that no save follows, and the refresh animation
                // stops even when no list came back.
                startPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio521403_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.EvleVex.Audio521403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.EvleVex.Audio521403.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING has an effect,
                // stopping the animation that expandPlaylist started.
                String status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:;
                    }
                }
            }
        }

    }

    /**
     * A row tap plays that row. Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // Ignore if the position is invalid
        if (position < 0) {
            return;
        }
        // Start playing in that position
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Sanity check
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Click-hold context menu
        AudioItem item = playlist.getItem(position);
        // The info entry, and the item's own title as header, are used only when the item exists;
        // otherwise a generic header is set.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a phone radio. Notification and alarm need
        // only their flags.
        if (showRingtoneMenu) {
            // Show the ringtone menu option only on devices with a phone
            if (hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationMenu) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, and reads the row position from the
     * item id. Groups 11 to 19 cover download, cancel, play, pause, stop, rewind and delete for a
     * row. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Sanity check
        if (position == -1) {
            // -1 cannot be a row position, so the selection is left to the base class.
            return super.onContextItemSelected(item);
        }
        // See which menu item was selected
        switch (item.getGroupId()) {
            case 6:
                // Only stores the item and opens progress dialog 3. The actual fetch starts in
                // onPrepareDialog.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null) {
                        pendingInfoItem = clickedItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Each sound type first needs write-settings access, asked for through the system
                // settings screen, and then storage permission. The code chosen here (1, 2 or 3)
                // travels through both steps.
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            case 4:
                // Share builds a plain-text ACTION_SEND from the item's display name, and falls
                // back to the app name when that text comes out empty.
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            String message = getAudioDisplayName(clickedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and then play. A PendingIntent for the service's PLAY action carries the
            // track index, the playlist id, the manager's key prefix, an optional title and a
            // nested PendingIntent that reloads the playlist. It goes to the cache service to fire
            // after the download, and new IdGenerator request codes stop repeated requests from
            // reusing an earlier PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String itemTitle = clickedItem.title;
                        // Intent that plays the track once the download has finished
                        Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio521403_PlaylistManager.getKeyPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.EvleVex.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylistIntent = Audio521403_PlaylistManager.createLoadIntent(this, "Audio521403_playlist.json");
                        // FLAG_IMMUTABLE means whoever fires these PendingIntents cannot change
                        // the intent or extras set here.
                        playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent afterDownloadIntent = PendingIntent.getService(this, requestCode,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (afterDownloadIntent != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise the service is started with a DOWNLOAD intent carrying the
                            // same uri and PendingIntent.
                            if (audioCacheService != null) {
                                // Enqueue the download via the service
                                audioCacheService.enqueueDownload(clickedItem.uri, false, true, afterDownloadIntent);
                            }
                            else {
                                // Start the cache service
                                Intent serviceIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.EvleVex.extra.FROM_URI", clickedItem.uri);
                                serviceIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", afterDownloadIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay. It is started or queued the same way as above,
            // depending on whether the cache service is bound.
            case 12:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.source.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Start the cache service
                            Intent serviceIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.EvleVex.extra.FROM_URI", clickedItem.uri);
                            serviceIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.download(clickedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling works only through the bound cache service. When it is not bound, nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null) {
                        audioCacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            // Both groups simply play the selected row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently playing from this list.
            // Other rows are ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause the track
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Stop the track
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Rewind. On the current row the service seeks to 0 and the row's saved cache progress
            // is cleared. On any other row only the cache progress is cleared, which needs the
            // cache service. The list is redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean different = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Rewind the current track
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        different = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        different = true;
                    }
                    if (different) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy through the bound cache service, or starts that
            // service with a DELETE intent for the uri.
            case 19:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(clickedItem.uri);
                        }
                        else {
                            // Start the cache service
                            Intent serviceIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.EvleVex.extra.FROM_URI", clickedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, even when its guard skipped the action.
        return true;
    }

    /**
     * Inflates the transport controls, wires the buttons, sets up the list, restores saved state
     * and reads the launch extras. It then either leaves the list to the playlist manager or
     * builds it from resources at once. Service binding and playback wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521403_activity_title);
        // Set up the view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // When inflation yields nothing, the placeholder is hidden.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up the player buttons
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
        // Create the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Create the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }
        // True when the details dialog was open or an info fetch was in progress before
        // recreation. It changes the maximum age passed when loading the saved playlist.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingInfoItem means progress dialog 3 was waiting for this item.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is put into the view at once, so it shows before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh-menu and expandable flags are restored, so the menu and onRestart behave
            // as they did before recreation.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // Get extras for playback
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no requested track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Auto-start on first load happens only for a fresh launch. A recreation or a launch from
        // the notification leaves current playback alone.
        initialLoad = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so nothing is started here. Otherwise an expandable list is loaded if stale, and a fixed
        // list is built at once from the four resource arrays.
        if (!Audio521403_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521403_track_types, R.array.Audio521403_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms (24 hours) normally, and 0 when the track info
                // dialog was open or being fetched.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio521403/playlist_5";
                expander = expander.fromResources(this, R.array.Audio521403_track_files,
                        R.array.Audio521403_track_titles, R.array.Audio521403_track_descriptions,
                        R.array.Audio521403_track_types);
                // The builder gets the saved modes, so the list starts in the user's last shuffle
                // and repeat modes.
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Expandability is worked out again only on a fresh start. After recreation the
                // restored flags are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio521403_track_types, R.array.Audio521403_track_files);
            }
            // If the manager is in the middle of expanding, the refresh animation resumes,
            // deferred until the menu exists.
            if (Audio521403_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad fills the contentAdLayout container; onDelayedAdLoad loads it again
        // later.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors read the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The share action is either pinned to the toolbar or removed. The refresh item is kept only
     * when refreshNeeded is set, and it is captured so a pending animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // Captured here because startRefreshAnimation needs the item to exist. A request made
            // earlier is carried out on the next line.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ids not handled here go to the base class. Repeat items need a playlist. The shuffle items
     * apply their mode but still report false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, since the list will be rebuilt when the
                // expanded result arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text plus the remote URI. Without a service
            // track it uses the playlist's current item, and with neither it falls back to the app
            // name.
            case R.id.share: {
                String message = "";
                // Now-playing text that reads "no track" is not shared, though a remote URI is
                // still appended.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getAudioDisplayName(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the service as a start command carrying its stop action. Without a
            // service it still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Before each display, ticks the submenu entries that match the current shuffle and repeat
     * modes. Any mode other than ONE_TRACK or ALL_TRACKS ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the sound action saved by setAsSoundWithPermission when storage permission was
     * granted, using pendingTrackIndex. The pending fields are cleared in every case: on denial,
     * for other request codes, and after the base class call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(Audio521403.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets this back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, title and menu flags that onCreate reads back. The scroll offset
     * is read from the live scroll view and written only while the details dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Store the scroll position of the track info
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the screen comes back with an expandable list, the manager's saved status decides what
     * happens. EXPANDED expands again. SAVED reloads the file if it is older than 86400000 ms (24
     * hours). Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload or re-expand the playlist depending on the playlist manager's status
        if (playlistExpandable) {
            // The ad refresh happens only on this expandable-list path.
            AdHelper.refresh();
            PlaylistStatus status = Audio521403_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Binds the playback service, guarded by the pending flag, and the cache service. It then
     * registers the three local receivers and refreshes the controls. onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The START action and the player type travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The download, cancel and delete items work through the bound cache service.
        if (!cacheServiceBound) {
            // Binding makes the download, cancel and delete actions use the cache service
            // directly. onServiceConnected then starts a sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Init audio service receiver
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver handles. An action missing from
            // the filter is never delivered to it.
            IntentFilter intentFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.EvleVex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Init ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Init playlist manager receiver
        if (playlistManagerReceiver == null) {
            // The five manager actions; the filter and PlaylistManagerReceiver must stay in step.
            IntentFilter intentFilter = new IntentFilter("com.EvleVex.Audio521403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EvleVex.Audio521403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EvleVex.Audio521403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EvleVex.Audio521403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EvleVex.Audio521403.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Set up the view
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops the cached title
     * and seek-bar views so they are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The manager-status check stops a second save from starting while one is running or while
        // an expansion is about to save its own result.
        if (playlistExpandable && !Audio521403_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the audio service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Stop handling receiver update messages
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Setting seekBar to null also ends the progress polling loop, which checks it on every
        // tick.
        titleView = null;
        seekBar = null;
        // The animation stops here, and onCreate or onCreateOptionsMenu start it again only if the
        // manager is still expanding.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback index are saved each time the screen loses focus.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDestroy() {
        // Any running track-info fetch is cancelled before the service reference is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Dialog 2 fills the details view from the track* fields and hides the heading, line and text
     * for each empty field. Dialog 3 starts the fetch for pendingInfoItem: remote info for live
     * streams, asset info for bundled files, stream info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackTitle;
                    // An empty title shows the "no title" text instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                // Set the artist
                View verticalDividerLine = trackInfoView.findViewById(R.id.artist_heading);
                // Each section is a heading, a divider line and a text view, shown or hidden
                // together depending on whether its field has text.
                View verticalDividerLine1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textView1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setText(trackArtist);
                        textView1.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.GONE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.GONE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.GONE);
                    }
                }
                // Set the album
                verticalDividerLine = trackInfoView.findViewById(R.id.album_heading);
                verticalDividerLine1 = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.GONE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // Set the year
                verticalDividerLine = trackInfoView.findViewById(R.id.year_heading);
                verticalDividerLine1 = trackInfoView.findViewById(R.id.year_line);
                TextView textView3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(trackYear);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.GONE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                // Set the shoutcast
                verticalDividerLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                verticalDividerLine1 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(trackShoutcast);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.GONE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                // Set the description
                verticalDividerLine = trackInfoView.findViewById(R.id.description_heading);
                verticalDividerLine1 = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Description is the last section. The return after it only skips the else branch.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.VISIBLE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has laid out its new text;
                            // scrolling sooner could be clamped to a shorter height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (verticalDividerLine != null) {
                        verticalDividerLine.setVisibility(View.GONE);
                    }
                    if (verticalDividerLine1 != null) {
                        verticalDividerLine1.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Progress dialog while the track info is fetched
            if (pendingInfoItem != null) {
                final AudioItem info = pendingInfoItem;
                // Live streams are fetched remotely only when the URI differs from lastBadUrl.
                // Otherwise empty info is shown straight away.
                if (info.source.isLiveStream()) {
                    // Only fetch the info if the URI differs from the last one
                    if (isDifferentFromLast(info.uri)) {
                        // pendingInfoItem is set again before the task starts, so the saved state
                        // still records the fetch if the screen is recreated.
                        pendingInfoItem = info;
                        RemoteInfoTask.ResultListener listener = new Audio521403$16(this, info);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        // infoTask holds the running fetch, so the progress dialog's cancel
                        // listener and onDestroy can stop it.
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { info.uri });
                    }
                    else {
                        // The URI equals lastBadUrl, so no fetch is made and empty info is shown
                        // at once.
                        showTrackInfo(info, TrackInfo2.empty());
                    }
                }
                else {
                    pendingInfoItem = info;
                    TrackInfoListener listener = new Audio521403$17(this, info);
                    // Bundled assets are opened as file descriptors from the playlist's folder
                    // when one is set. For example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (info.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = info.uri;
                            // Open the asset, prepend the folder name if provided
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // File not found
                            e.printStackTrace();
                            // A missing asset clears the pending state and posts a runnable built
                            // with this activity and the item.
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio521403$18(this, info));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { info.uri });
                    }
                }
            }
            else {
                // With no pending item, a runnable built with this activity is posted to the
                // handler.
                if (handler != null) {
                    handler.post(new Audio521403$19(this));
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the details layout and keeps it in trackInfoView for onPrepareDialog. OK
     * or cancel clears showingTrackInfo, so the saved state no longer reports it open. Dialog 3 is
     * an indeterminate progress dialog; cancelling it stops the fetch and removes the dialog so
     * the next request builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = alertBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
            }
            break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a fetch is running. Once showTrackInfo has cleared
                        // infoTask, cancelling does nothing here.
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
     * Contents of the details dialog. showTrackInfo sets them, saved state restores them, and
     * onPrepareDialog reads them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Request 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsThenSet. If access is now granted, the stored sound action moves on to
     * the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set, since a cancelled dialog clears them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age in
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long lastMillisecs) {
        Intent intent = new Intent("com.EvleVex.Audio521403.PlaylistManager.action.LOAD", null, this, Audio521403_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521403_playlist.json");
        intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", lastMillisecs);
        startService(intent);
    }

    /**
     * Sets the manager's current playlist to one built from an expander with this screen's id and
     * current modes. It then asks the manager to expand the four track resource arrays and save
     * the result to the JSON file. The result arrives as PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist() {
        // Start the service for expansion
        Intent intent = new Intent("com.EvleVex.Audio521403.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521403_PlaylistManager.class);
        // Create the playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio521403/playlist_5";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander gets no resource arrays here; the arrays go to the manager in the intent
        // extras below.
        Audio521403_PlaylistManager.setCurrentPlaylist(expander.build());
        // Put the resource arrays
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521403_track_files);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521403_track_titles);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521403_track_descriptions);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521403_track_types);
        // Put the location to save to
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521403_playlist.json");
        // Save the playlist when done
        intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * The list to save goes through the manager's static current playlist, not the intent, so it
     * is set before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.EvleVex.Audio521403.PlaylistManager.action.SAVE", null, this, Audio521403_PlaylistManager.class);
        intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio521403_playlist.json");
        // Save the current playlist
        Audio521403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist. It then
     * restores the scroll position, runs the cache sync again if the cache service is bound, and
     * does the one-time auto-play under the same rule as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Create an adapter
        if (recyclerView.getAdapter() == null) {
            // This activity is passed three times: as context, as item-click listener and as
            // context-menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521403);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore position
        restoreListPosition();
        // The list came after the cache service connected: sync it with the cache now.
        if (audioCacheService != null) {
            // A fresh sync runs for the new list, because entries synced earlier may belong to the
            // old one.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // Only a stopped service, or one paused on another list, is told to play. A session paused
        // on this list is never restarted.
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (initialLoad) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        }
        else {
            // Not an initial load; do nothing
            return;
        }
        // Reached only after handling autoPlayTrack or the first load, so the first load never
        // repeats.
        initialLoad = false;
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carry the service's current track and state over to the new playlist, then hand it to the service
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list differs from the old local one but equals the new one,
                // the service's current track is located in the new list. The service's own index
                // is used if it still points at the current item; otherwise the new list is
                // searched by item and then by URI. Example: index -1 with the current item at
                // position 2 of the new list gives 2.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service on an unrelated playlist is left alone and is not given the
                        // new list.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, the new list also takes over the service's
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list or when its list matched; the new list then
            // replaces it with start position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Moves the local current index. If the adapter has an item there and a service is known, it
     * gives the service this list and sends PLAY with the track index. Without a bound connection
     * it binds again so the controls update on connect; otherwise it refreshes them at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Ensure the track exists at that location
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is asked for the item to confirm the index points at a real row. With no
        // adapter, nothing is sent.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Set the playlist for the duration of our connection to the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction());
            Intent serviceIntent = new Intent(intent.getAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Reset the title view so it gets refreshed
            titleView = null;
            // The play intent doubles as the bind intent, so binding here carries the same action
            // and track index.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the request, then offers to open the system screen for this package's write-settings
     * access with request code 50. onActivityResult picks up the stored type and track. No or
     * cancel drops them.
     */
    private void requestWriteSettingsThenSet(int requestCode, int i) {
        // Ask the user to allow modifying system settings
        pendingRequestCode = requestCode;
        pendingTrackIndex = i;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.EvleVex"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Routes the transport buttons. Play gives this playlist to the service and resumes its
     * current index, or 0 without a playlist. Prev and next go to the service only when it plays
     * this list; otherwise they move the local cursor and redraw. Shuffle and repeat step through
     * their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                // Set the playlist for the duration of our connection to the service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction());
                Intent audioServiceIntent = new Intent(intent.getAction(), null, this, audioService.getClass());
                // The service will resume the current track
                audioServiceIntent.putExtra("com.EvleVex.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // The resume index comes from this playlist. Any index the service holds for
                // another list is replaced along with the list.
                audioServiceIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
                startService(audioServiceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction());
                Intent audioServiceIntent = new Intent(intent.getAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction());
                Intent audioServiceIntent = new Intent(intent.getAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if (id == R.id.prev) {
            // Without the service on this list, prev and next only move the playlist's current
            // position and redraw the rows. Nothing starts playing.
            if (isServicePlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction());
                Intent audioServiceIntent = new Intent(intent.getAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else {
                // Prev track
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isServicePlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction());
                Intent audioServiceIntent = new Intent(intent.getAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else {
                // Next track
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle from the current mode to the other one. Display appropriate message
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toggle reads the saved mode, not the playlist's field, so the two stay in
                // step through setShuffleMode.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Toggle from repeat off -> current -> all. Display appropriate message
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:;
            }
        }
    }

    /**
     * A value other than -1 is used directly as the primary color. -1 reads it from the toolbar
     * theme and keeps the previous color if no theme is set. Secondary starts as a copy of primary
     * and is derived from the theme when there is one. Primary tints the buttons and time and
     * title text; secondary tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means: take the color from the toolbar theme
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        // Secondary defaults to the primary color so the indicators stay tinted when there is no
        // toolbar theme.
        secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        // play/pause
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        // current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        // prev/next
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // shufflemode/repeatmode
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // These starting tints are replaced as soon as updateShuffleIndicator or
        // updateRepeatIndicator applies the current mode.
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * The swatch color paints the background of the controls bar. The second value becomes
     * applyThemeColors' primary color, so -1 there means reading it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int resolvedLightTheme) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(resolvedLightTheme);
    }

}
