/*
 * A playlist screen that lists tracks in a RecyclerView, drives an AudioService through start
 * intents and a bound reference, and mirrors playback in a seek bar, time labels, play and pause
 * buttons and a title line. onStart binds the audio and cache services and registers three local
 * broadcast receivers. onStop saves the playlist file when it is expandable, cancels the cache
 * sync, unbinds and unregisters everything and drops the cached title and seek bar views. The list
 * is either built directly from resource arrays or delivered by Audio409585_PlaylistManager
 * broadcasts, then pushed to the service and the adapter. Shuffle and repeat modes live in
 * SharedPreferences and are copied onto both playlists. A per-track context menu routes
 * sound-setting requests through write-settings and storage permission steps, whose pending
 * request is held in pendingRequestCode and pendingRequestType.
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

public class Audio409585 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Applies the audio service's local broadcasts to the on-screen controls. A broadcast is acted
	 * on only while the service holds this screen's playlist, as decided by
	 * isCurrentPlaylistPlaying. Broadcasts about another list are dropped at the first check, so a
	 * second playlist screen cannot overwrite these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.EvleVex.extra.STATE");
				intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name: valueOf throws on any other string,
				// and on null.
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
					// Paused shows the play button, because updatePlayPauseButtons gets false. It
					// also starts blinking the current-time label, which keeps going until a
					// Preparing, Playing or Stopped broadcast calls stopBlinking.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					// Preparing takes the new title from the service before playback begins. It
					// shows the pause button early and resets the bar and the time label to zero
					// for the coming track.
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Playing re-reads max, position, times and title through updateSeekBarState.
					// That call also starts the once-a-second progress polling.
					case Playing: {
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Stopped: {
						// onStop nulls seekBar, so it is looked up again here before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already shows the no-track string. A
						// stopped player therefore shows an empty line instead of the last track's
						// name, while the no-track text stays as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					}
				}
				// After every state change the whole list is redrawn, so rows that reflect play
				// state pick up the new one.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position, 0 when the extra is missing, becomes the seek bar
					// progress. TimeFormat also formats it into the current-time label.
					int displayPosition = intent
							.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(displayPosition);
					String time = TimeFormat.format(displayPosition);
					setCurrentTimeText(time);
				}
			}
			else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
				// A missing or empty title falls back to the no-track string. A real title is
				// replaced by "" when the service is Stopped and the label shows something other
				// than no-track, which matches the Stopped branch above.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitleText(trackTitle);
			}
			else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
				// An error message from the service takes the title line. A broadcast without the
				// extra changes nothing.
				String error = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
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
	 * A background pass that reconciles each playlist item's cache record with the files on disk
	 * and with what the audio service is playing. It returns whether any record changed. It is
	 * started from refreshAdapter and from the cache service connection, and onStop cancels it.
	 * Both loops check isCancelled before each item, so a cancel stops the pass at the next item.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {

			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				// autoDelete gates every file-existence check below. When it is false, each check
				// is false, so a pinned item loses its downloaded flag and a DOWNLOADED record is
				// reset to NONE.
				boolean autoDelete = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				// The service field is copied once, so the whole pass works on one reference even
				// if onDestroy nulls the field during the pass.
				final AudioService audioService = Audio409585.this.audioService;
				if (audioService != null) {
					// playingItem is the service's current item only when the service holds this
					// same playlist. Otherwise AudioItem.empty() is what each item is compared
					// with.
					boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
					AudioItem playingItem = playlistPlaying ? audioService.getCurrentItem() :
							AudioItem.empty();
					int size = playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean itemIsPlaying = AudioItem.areSame(item, playingItem);
						boolean itemInCache = audioCacheService.containsItem(url);
						if (itemInCache) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							// synchronize item status with cache status
							if (cacheItem.downloaded) {
								{
									// A pinned item stays pinned only when caching is enabled, its
									// record names a file and that file exists at the cache
									// service's path. Otherwise the pin is cleared and the list is
									// marked changed.
									boolean check = autoDelete && audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!check) {
										audioCacheService.setItemDownloaded(url, false); // pinned, but
										// unpin
										changed = true;
									}
								}
							}
							else {
								// A record in state DOWNLOADED that is not flagged is either
								// flagged, when its file exists, or reset to NONE. Either way a
								// redraw is requested.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean check = autoDelete && audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (check) {
										audioCacheService.setItemDownloaded(url, true);
									}
									else {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;

							// if auto-downloading is on and an item is queued, download it now.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLiveStream()) {
									audioCacheService.download(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								// A record left in PLAYING or STREAMING is set to STOPPED unless
								// it is the item the service is playing from this very list. This
								// clears play markers left behind by an earlier session or another
								// list.
								if (!playlistPlaying || !itemIsPlaying) {
									audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

						}
						// The playing item's record then follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while it is paused. In any other service state
						// the item is skipped without marking a change.
						if (playlistPlaying && itemIsPlaying) {
							CacheItem.CacheState cacheStatus;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheStatus = CacheItem.CacheState.STREAMING;
								}
								else {
									cacheStatus = CacheItem.CacheState.PLAYING;
								}
							}
							else if (audioService.isPaused()) {
								cacheStatus = CacheItem.CacheState.PAUSED;
							}
							else {
								continue;
							}
							audioCacheService.setItemStatus(url, cacheStatus);
							changed = true;
						}
					}
				}
				else { // no one is playing
					// With no bound audio service, only file consistency is reconciled. Play-state
					// records are left as they are because there is nothing to compare them with.
					int size = playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean itemInCache = audioCacheService.containsItem(url);
						if (itemInCache) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							// synchronize item status with cache status
							if (cacheItem.downloaded) {
								{
									boolean check = autoDelete && audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (check) {
										continue; // file exists - everything is fine
									}
									else {
										audioCacheService.setItemDownloaded(url, false); // pinned, but
										// file is gone - unpin
										changed = true;
									}
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean check = autoDelete && audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (check) {
										audioCacheService.setItemDownloaded(url, true);
									}
									else {
										audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue; // status synchronization is not needed
								}
							}
							// Reached only after one of the two updates above. The continue
							// statements skip it when the file was present or the record needed no
							// change.
							changed = true;
						}

					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean returned by doInBackground decides the redraw. The redraw is skipped
			// when the task was cancelled or nothing changed.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded list replaces this screen's
	 * playlist. A list that could not be loaded triggers an expansion from resources. An expansion
	 * error only ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.EvleVex.Audio409585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is computed before playlist is replaced, so it tells whether the
				// service held the old list or no list at all. Only then is the service switched
				// to the new list further down.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() ==
						null || audioService.getPlaylist().isSameAs(playlist)));
				// The modes come from getRepeatMode and getShuffleMode, which read preferences
				// first. A freshly loaded list therefore takes the user's stored modes rather than
				// any it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio409585_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist already refers to newList here, so both comparisons inside
					// syncServicePlaylist are made against the new list.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// Only the LOADED path writes the file back here. The expansion request sent
					// by expandPlaylist already carries SAVE_AFTER_EXPANDING.
					savePlaylistFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// updateSeekBarState runs after the swap, so the controls reflect whether the
					// service now holds this list. A paused player resumes blinking.
					updateSeekBarState();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState playerState = audioService.getState();
						if (playerState == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.EvleVex.Audio409585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A list that could not be loaded from the file is rebuilt from the resource
				// arrays through the manager. Its result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.EvleVex.Audio409585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() ==
						null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio409585_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh progress is hidden whether or not the manager supplied a list.
				hideRefreshProgress();
			}
			else if ("com.EvleVex.Audio409585.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			}
			else if ("com.EvleVex.Audio409585.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.EvleVex.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws on a status string that is not a constant
					// name. Of the statuses, only ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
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
	 * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * Calling showDialog with DIALOG_TRACK_INFO_PROGRESS is what starts a track-info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private static boolean sFirstStart = true;
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity
			.ParentChecker();
	/**
	 * The trackInfo fields hold what the info dialog displays. showTrackInfo writes them, onCreate
	 * restores them and onSaveInstanceState saves them, so the dialog text survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. onPrepareDialog reads it to choose the fetch. It is
	 * saved across recreation, and onCreate treats its presence as resuming, which makes
	 * loadPlaylist get a zero maximum age.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isTrackChanged compares URLs with this value. A live item whose URI equals it gets an
	 * immediate empty info dialog instead of a network fetch.
	 */
	volatile String lastBadUrl;
	/**
	 * -1 means the app name id has not been looked up yet; onCreate fills it once.
	 */
	int appNameId = -1;
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The last text passed to setTrackTitleText. It is kept even when trackTitleView is null, so
	 * comparisons with the no-track string and the saved state still work.
	 */
	private String statusText;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private CacheSession cacheSession;
	/**
	 * True only for a fresh launch that did not come from a notification. It is cleared once the
	 * first auto-play decision is made, in refreshAdapter or in onServiceConnected.
	 */
	private boolean autoPlayOnStart;
	private Toast toast = null;
	private int toolbarColor;
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * bindRequested stops onStart from binding a second time while a bind is pending. onStop
	 * clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * No code in this class changes these flags. They decide which entries the track context menu
	 * and the options menu offer.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareItem = true;
	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager.
	 * Loading, saving, refresh and onRestart then go through that service.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu item existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressRunning;
	private boolean needRefreshAction;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The track index from the launching intent's AutoPlayTrack extra. -1 means none; it is reset
	 * to -1 after the first auto-play decision.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private boolean retainingForConfigChange;
	/**
	 * Holds a sound-setting request across the permission dialogs, the settings screen and the
	 * permission callback. The code is 1 for ringtone, 2 for notification and 3 for alarm, and the
	 * type holds the track position. -1 in both means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Builds share text: the title, then album, artist and year in parentheses separated by
	 * commas, skipping empty parts, then the URI for remote items. Without a title, only a
	 * non-empty URI is used. For example, title T with artist A and year Y but no album gives "T
	 * (A, Y)". The result is always passed through the listening_to format string.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String descr = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					descr = title + " (";
					if (hasAlbum) {
						descr += album;
						if (hasArtist) {
							descr += ", " + artist;
						}
						if (hasYear) {
							descr += ", " + year;
						}
					}
					else if (hasArtist) {
						descr += artist;
						if (hasYear) {
							descr += ", " + year;
						}
					}
					else if (hasYear) {
						descr += year;
					}
					descr += ")";
				}
				else {
					descr = title;
				}
				if (audioItem.isRemote()) {
					if (descr.length() > 0) {
						descr += " ";
					}
					descr += audioItem.uri;
				}
			}
			else {
				String url = audioItem.uri; // no title - identify by URL
				if (url != null) {
					if (url.length() > 0) {
						descr = audioItem.uri;
					}
				}
			}
		}
		return getString(R.string.listening_to, descr);
	}

	/**
	 * The storage step for setting a sound. It records the request first. If
	 * WRITE_EXTERNAL_STORAGE is already granted, it calls setAsSound at once and clears the
	 * request. Otherwise it either explains through showConfirmDialog or asks directly, and
	 * onRequestPermissionsResult finishes using the same request code.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackPosition) {
		pendingRequestCode = requestCode;
		pendingRequestType = trackPosition;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener listener = new DialogInterface
						.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes and No share this listener. Any button other than positive drops the
						// pending request, so a later permission result cannot act on it.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio409585.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface
						.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						cancelListener);

			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {permission},
						requestCode);

			}
		}
		else {
			// permission has been granted
			switch (requestCode) {
				// Request codes 1 to 3 map to the ringtone, notification and alarm types. They
				// match the context menu group ids that started the request.
				case 1: {
					setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * The first step when the app may not write system settings. After the user agrees, the system
	 * write-settings screen for this package opens with request code 50. onActivityResult then
	 * moves on to the storage step if access was given.
	 */
	private void showWriteSettingsPermission(int requestCode, int trackPosition) {
		pendingRequestCode = requestCode;
		pendingRequestType = trackPosition;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.EvleVex"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list. onCreate passes 0 when the
	 * info dialog was showing or a fetch was pending, and 86400000 otherwise. The outcome comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.EvleVex.Audio409585.PlaylistManager.action.LOAD", null,
				this, Audio409585_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409585_playlist.json");
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Delivers a finished track-info fetch. The task fields are cleared at once, and the dialog
	 * work is posted to the handler, which was created with the activity on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String descr;
					// A null result, or the same object as TrackInfo2.empty(), shows only the item
					// title. Otherwise the stream's song title follows after a blank line, and a
					// block of status, listener, peak, maximum and bitrate lines is built. A
					// nonzero status selects the online text.
					if (result == null || result == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						descr = "";
					}
					else {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title +
								lineSeparator + lineSeparator + result.getSongTitle() : item.title;
						descr = getString(result.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator + getString
								(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners) + lineSeparator + getString
								(R.string.metadata_peak_listeners,
										result.peakListeners) + lineSeparator + getString(R
								.string.metadata_max_listeners,
										result.maxListeners) + lineSeparator + getString(R.string
								.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = descr;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows for this kind of result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isTrackChanged(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints with the accent colour and keeps the current drawable. SEQUENTIAL and any
	 * other mode reset the shuffle drawable and use the icon colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicatorView
							.setImageDrawable(getResources().getDrawable(R.drawable
									.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicatorView
							.setImageDrawable(getResources().getDrawable(R.drawable
									.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The activity's playlist is reshuffled on every switch to SHUFFLE. A separate service list is
	 * shuffled only when hasSameOrder reports it differs from the activity's list. The mode is
	 * persisted synchronously with commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle;
				if (playlist == null) {
					shuffle = true;
				}
				else {
					shuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The indicator and the preference are updated even when both playlists are null. The mode
		// then reaches the next list built in onCreate or expandPlaylist through getShuffleMode.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK get the accent colour, with the repeat and repeat-one drawables
	 * respectively. OFF and any other mode use the repeat drawable with the icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		@SuppressWarnings("deprecation")
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (mode) {
				case ALL_TRACKS: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Pushes the mode to the service through its setRepeatMode, to the activity playlist, to the
	 * indicator and to the REPEAT_MODE preference, then shows the optional toast. The preference
	 * is what getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by its which argument. Back or
	 * an outside touch goes to cancelListener instead, so every way of closing the dialog reaches
	 * one of the two.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	// Brings the service's playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Rule: if the service's playlist differs in content from the activity's current playlist
		// and is not the same list as newPlaylist, the service keeps its own list and nothing is
		// replaced. In every other case newPlaylist is installed in the service with startPosition
		// reset to 0.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if the item at that index is the
					// service's current item. Otherwise the position is looked up in newPlaylist
					// by item, then by URI, and stays -1 if neither matches.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
					// Only a valid index is applied, so -1 leaves newPlaylist's own current index
					// in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service already had a list, the new list takes over the service's
				// playback state before it is installed.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A row tap: negative positions are ignored, and any other position is passed to playTrackAt.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the track position, both read back in onContextItemSelected. An
	 * invalid position gets a menu with no entries. The ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackPosition)) {
				AudioItem audioItem = playlist.getItem(trackPosition);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
                    menu.add(6, trackPosition, 0, R.string
							.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneMenu && hasTelephony()) {
					menu.add(1, trackPosition, 0, R.string
							.audio_context_menu_ringtone);
				}
				if (showNotificationMenu) {
					menu.add(2, trackPosition, 0, R.string
							.audio_context_menu_notification_sound);
				}
				if (showAlarmMenu) {
					menu.add(3, trackPosition, 0, R.string
							.audio_context_menu_alarm_sound);
				}
				if (showShareMenu) {
					menu.add(4, trackPosition, 0, R.string
							.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Handles the result of the write-settings screen, request 50. The permission is checked again
	 * with canWriteSettings instead of reading resultCode. With access and a pending request the
	 * storage step runs; without access the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the group id given when the menu was built and uses the item id as the track
	 * position. An item id of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				// The sound groups 1 to 3 share one pattern. Without write-settings access the
				// settings dialog comes first; with it, the storage permission step follows
				// directly.
				case 1: {
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, itemId);
						}
						else {
							showWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}
				case 2: {
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, itemId);
						}
						else {
							showWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}
				case 3: {
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, itemId);
						}
						else {
							showWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}
				case 4: {
					if (showShareMenu) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String description = buildTrackDescription(audioItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											AppConfig.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else {
								Toast.makeText(this, R.string
												.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast
									.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
                case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// This only stores the item and shows the progress dialog.
							// onPrepareDialog starts the actual fetch for pendingTrackInfoItem.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				}
				// Download and then play: for a cacheable item that is not a live stream, builds a
				// PendingIntent that plays this track of this playlist. The PendingIntent goes to
				// the cache service, as an enqueueDownload call when bound or inside a DOWNLOAD
				// start intent otherwise.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.source.isLiveStream()) {
							// Each PendingIntent gets its own request code. Extras take no part in
							// PendingIntent matching, and with FLAG_IMMUTABLE alone a repeated code and action
							// would return an earlier intent that still carries its old
							// TRACK_INDEX.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
									Audio409585_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.EvleVex.extra.TITLE", title);
							}
							// The play intent also carries a separate immutable PendingIntent for
							// the playlist manager's load request on the same JSON file. It has
							// its own generated request code.
							Intent loadIntent = Audio409585_PlaylistManager.createLoadIntent(this,
									"Audio409585_playlist.json");
							playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (playPendingIntent != null) {
								// if cache service is active, use controller, otherwise, send intent to service
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri, false, true,
											playPendingIntent);
								}
								else {
									Intent intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
									intent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Deletes the cached copy, through the bound cache service or, when it is not
				// bound, through a DELETE start intent carrying the URI.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							Intent intent;
							// if cache service is active, use controller, otherwise, send intent to service
							if (audioCacheService == null) {
								intent = new Intent("com.EvleVex.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							else {
								audioCacheService.deleteCached(audioItem.uri);
							}
						}
					}
					break;
				}
				// Downloads without auto-play, using the same bound-or-intent split as deletion.
				// Live streams and items that cannot be cached are ignored.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.source.isLiveStream()) {
							Intent intent;
							if (audioCacheService == null) {
								intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it, this entry does nothing.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrackAt(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// pause, if this list is playing
					if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					// stop, if this list is playing
					if (audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Resets the saved progress to 0. For the track the service is playing from this
				// list, it also seeks the service to 0. For other tracks only the cache record is
				// reset, and only when the cache service is bound. The rows are redrawn when
				// either reset happened.
				case 18: {
					// stop and reset to beginning, if this list is playing
					boolean stopped = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							}
							stopped = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
								stopped = true;
							}
						}
						if (stopped) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true; // all paths but the default case force a return
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio409585_activity_title);

		// Create the menu controls
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of receiving
			// one from the stub.
			controlsViewStub.setInflatedId(ViewStub.NO_ID);
			View inflated = controlsViewStub.inflate();
			if (inflated == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The RecyclerView must exist. It is used without null checks here and in several methods,
		// including playTrackAt and the receivers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Create new LayoutManager for the RecyclerView
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppConfig.getAppNameId(this);
		}

		boolean resuming = false;

		// Restore the current list's state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			resuming = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is considered only on a fresh creation that did not come from a notification.
		// Recreation keeps whatever the user was doing.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		// If the manager is idle, an expandable list is requested from it and a plain list is
		// built here from the resource arrays. If the manager is busy, its broadcast will deliver
		// the list, so only the flags are set and any running expansion shows progress.
		if (!Audio409585_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio409585_track_types, R.array.Audio409585_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A zero maximum age is used when the info dialog was open or a fetch was pending
				// before recreation; otherwise 86400000 is passed.
				long maxAge = showingTrackInfo || resuming ? 0 : 86400000L;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same id string, so both ways of building produce a list
				// with the same id.
				expander.id = "Audio409585/playlist_17";
				Playlist.PlaylistExpander trackExpander = expander
						.fromResources(this, R.array.Audio409585_track_files,
                                R.array.Audio409585_track_titles,
                                R.array.Audio409585_track_descriptions,
                                R.array.Audio409585_track_types);
				trackExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				// refreshAdapter, called right after building, may start auto-play if the service
				// is already bound.
				playlist = trackExpander.build();
				refreshAdapter();
			}
		}
		else {
			// On recreation while the manager is busy, the restored flags are kept. A fresh start
			// recomputes them from the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio409585_track_types, R.array.Audio409585_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio409585_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the accent from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyThemeColors(-1);
	}

	/**
	 * Each managed dialog is built only once; its content is set every time it is shown, in
	 * onPrepareDialog. Both the OK button and cancelling the info dialog clear showingTrackInfo,
	 * so state saving stops reporting it as open.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(Audio409585.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create()
				;
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops the task and removes the dialog, so the next
				// showDialog builds a fresh one and fetches again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share stays an always-visible action with its icon when showShareItem is set, and is removed
	 * otherwise. The refresh item exists only when needRefreshAction is set, and a progress
	 * request made before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareItem) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(Audio409585.this, (LinearLayout) findViewById(R.id
				.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference. Unbinding has already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean handled = false;

		if (id == R.id.refresh) {
			// The scroll position is saved before refreshing, so restoreListPosition in
			// refreshAdapter can return to it once the rebuilt list arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.share) {
			// Share text: when the service has a track, its now-playing text (unless it is the
			// no-track string) plus the URI of a remote item. Otherwise the activity list's
			// current item is described. If both give nothing, the app name is used.
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack()) {
				String buttonTitle = audioService.getNowPlayingText();
				if (buttonTitle != null && buttonTitle.length() > 0 && !buttonTitle.equals(getString
						(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, buttonTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}
			}
			else {
				int index = -1;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				if (index != -1) {
					listeningTo = buildTrackDescription(playlist.getCurrentItem());
				}
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppConfig.getAppName(this,
						appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);

			handled = true;
		}
		else {
			if (id == R.id.goto_current_track) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true; // don't continue
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			else if (id == R.id.repeat_mode_all) {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			else if (id == R.id.repeat_mode_off) {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			else if (id == R.id.repeat_mode_single) {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			else if (id == R.id.shuffle_mode_off) {
				// The shuffle entries update the mode but leave handled false, so the superclass
				// still receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			else if (id == R.id.shuffle_mode_on) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingForConfigChange = false;
	}

	/**
	 * For the info dialog, each optional section shows its heading, line and text only when its
	 * value is non-empty, and hides all three otherwise. For the progress dialog, this is where
	 * the fetch for pendingTrackInfoItem begins.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title string instead.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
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
					}
					else {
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
					}
					else {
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
					}
					else {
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
					}
					else {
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
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the new text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById
									(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.source.isLiveStream()) {
						// For live items, a URL not recorded in lastBadUrl starts a network
						// fetch. Otherwise the dialog opens at once with an empty result.
						if (isTrackChanged(item.uri)) {
							pendingTrackInfoItem = item;
							RemoteInfoTask fetcher = new RemoteInfoTask(new TrackInfoDownloadCallback(this, item));
							trackInfoTask = fetcher;
							fetcher.execute(new String[] {item.uri});
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						// Items that are not live streams use TrackInfoLoadListener. Assets are
						// read through an AssetFileDescriptor, and other items go by URI through
						// StreamInfoTask.
						pendingTrackInfoItem = item;
						TrackInfoListener controller = new TrackInfoLoadListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(controller);
							trackInfoTask = assetInfoTask;
							try {
								String shortcut = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								String resourceName;
								// The asset path adds the playlist folder when there is one:
								// folder "music" and URI "a.mp3" give "music/a.mp3".
								if (folderName != null && !"".equals(folderName)) {
									resourceName = folderName + "/" + shortcut;
								}
								else {
									resourceName = shortcut;
								}
								assetInfoTask.execute(new AssetFileDescriptor[] {getAssets()
										.openFd(resourceName)});
							}
							catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and
								// ShowTrackInfoRunnable is posted instead of running a task.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else {
							StreamInfoTask remoteInfoTask = new StreamInfoTask(controller);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] {item.uri});
						}
					}
					break;
				}
				else {
					// With no pending item, TrackInfoFailureRunnable is posted.
					if (handler != null) {
						handler.post(new TrackInfoFailureRunnable(this));
					}
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id
						.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleSubMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
				}
				MenuItem selectedItem = subMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes the storage step for codes 1 to 3, using pendingRequestType as the track position.
	 * If the first result is not a grant, no sound is set. The pending request is cleared in every
	 * case, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);

				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list: one left EXPANDED is expanded again, and a SAVED one is reloaded
		// with 86400000 as the maximum age. Other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio409585_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause resets the
		// flag.
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		AudioItem audioItem = pendingTrackInfoItem;
		if (audioItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", audioItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing, so a hidden dialog keeps
		// the last offset.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/*
	 * This is the first state visible to the user. Use this to update content in response to the user's ability to interact with the activity.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type is re-read from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service unless bound or already binding
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.EvleVex.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null. Every start therefore registers each receiver once.
		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EvleVex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.EvleVex.Audio409585.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EvleVex.Audio409585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EvleVex.Audio409585.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EvleVex.Audio409585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EvleVex.Audio409585.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Before the bind completes, audioService may still be null, so this first shows the
		// stopped state. onServiceConnected updates the controls again.
		updateSeekBarState();
	}

	/*
	 * Activity is no longer visible to the user. At this point the activity may be killed by the system to recover memory.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The list file is saved only if the manager is not already saving or expanding, to avoid
		// starting a second write of the same file.
		if (playlistExpandable && !Audio409585_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(mServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped here. setTrackTitleText and updateSeekBarState look them up
		// again, and a null trackTitleView makes updateSeekBarState take the title from the
		// service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A swatch colour other than -1 recolours the controls bar. The title colour is always passed
	 * to applyThemeColors, which treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio409585_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	/**
	 * Builds "Audio_event" and lowercases it, so the result is always "audio_event".
	 */
	private static String getAnalyticsEventName() {
		StringBuilder builder = new StringBuilder("Audio");
		builder.append('_');
		builder.append("event");
		String eventName = builder.toString();
		return eventName.toLowerCase();
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A URL equal to lastBadUrl counts as unchanged. A null URL always counts as unchanged.
	 */
	private boolean isTrackChanged(String url) {
		boolean changed = false;
		if (url != null) {
			changed = !url.equals(lastBadUrl);
		}
		return changed;
	}

	/**
	 * With -1, the accent becomes the toolbar theme's primary colour if the theme attribute
	 * resolves, and otherwise stays as it was. Any other value is used directly. The icon colour
	 * starts as the accent and becomes the theme's secondary colour when the theme resolves.
	 * Buttons and time and title texts use the accent; the mode indicators use the icon colour.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
				accentColor = ThemeUtils.getPrimaryColor(toolbarTheme);
			}
		}
		else {
			accentColor = color;
		}
		this.iconColor = accentColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
			this.iconColor = ThemeUtils.getSecondaryColor(toolbarTheme, accentColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid item, not a live stream, and telephony
	 * for ringtones. Each failure shows its own toast and returns. On success, SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsSound(int trackPosition, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackPosition)) {
					audioItem = playlist.getItem(trackPosition);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws for any type other than the three RingtoneManager types. Every caller in this class
	 * passes one of them.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Sets the list's current index. If the adapter has an item at that position and the service
	 * is bound, it hands the list to the service and starts the PLAY action with that index. If
	 * the binding was lost, the same intent is used to bind again, and the control update waits
	 * for onServiceConnected.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EvleVex.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the title view makes the next updateSeekBarState take the new track's title
			// from the service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updateSeekBarState();
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast naming the new
				// mode.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
								.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
								.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
									.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
									.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
									.repeat_is_off));
							break;
						}
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev: {
					// When the service holds this list, the service changes track. Otherwise only
					// the activity list's index moves and the rows are redrawn, without starting
					// playback.
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio409585.this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio409585.this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.play:
					if (audioService != null) {
						// Play always hands the activity list to the service and starts at the
						// list's current index, or at 0 when there is no list.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
                    }
					break;
			}
		}
	}

	/**
	 * Registers, as the manager's current list, a fresh playlist built from an expander that
	 * carries this screen's id, load mode, modes and owner class. It then asks the manager to
	 * expand the resource arrays and save the result to the JSON file. PLAYLIST_EXPANDED or an
	 * ERROR broadcast ends the progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.EvleVex.Audio409585.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio409585_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio409585/playlist_17";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio409585_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio409585_track_files);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio409585_track_titles);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio409585_track_descriptions);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio409585_track_types);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409585_playlist.json");
		intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Installs the adapter or gives the existing one the new list, then restores the scroll
	 * position. It starts a cache sync when the cache service is bound. When the audio service is
	 * bound, it makes the one-time auto-play decision; otherwise onServiceConnected makes it.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout
							.audio_list_row_audio409585));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// The list came after the cache service connected: sync it with the cache now.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					// Auto-play, of the requested track or of track 0, happens only if the service
					// is stopped, or paused on a different list. A paused session of this same
					// list is never restarted.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					// The requested track is used up even when playback did not start, so it
					// cannot fire on a later refresh.
					autoPlayTrack = -1;
				}
				else if (autoPlayOnStart) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
				}
				else {
					return;
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * The modes live in a named preferences file, separate from the activity's own preferences,
	 * which hold the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
	}

	// Returns a RepeatMode, based on first the preferences, then the current playlist, then the audioService, then the default value
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatModePref returns OFF when nothing is stored, so the stored or default
		// preference decides whenever the preferences are available.
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode
						.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat, the SEQUENTIAL default from loadShuffleModePref decides whenever the
		// preferences are available.
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				mode = audioService != null ? audioService.getShuffleMode() : Playlist
						.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeValue = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored string is not a RepeatMode constant name.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String shuffleModeValue = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored string is not a ShuffleMode constant name.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when no row is fully visible, with the
			// list's player state and current index. commit writes before returning.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True whenever the service holds this list according to isSameAs, whether or not it is
	 * actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService
				.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API level 23, writing system settings needs no runtime grant, so the method
		// returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * On connect, takes the service from the binder's serviceRef and refreshes the controls. It
	 * then reconciles the lists. An empty or missing service list receives the activity's list. A
	 * list that isSameAs this one replaces the activity's list object, so both sides share one
	 * instance and the adapter follows it. Any other service list is left alone. Finally the
	 * one-time auto-play runs.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBarState();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				AudioService.PlaybackState playerState = audioService.getState();
				if (playerState == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Starting is allowed only when the service is stopped, or paused on another list,
				// which is the same rule refreshAdapter uses.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (canStart) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at the shared cache file and folds this screen's own
	 * cache file into it through mergeAndDelete. It then starts a sync pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio409585_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick sets the current-time label from blinkVisible and flips the flag. The flag starts
	 * false, so the first tick hides the label and the second shows it again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				// toggle for next interval
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays, posting itself again on the seek
	 * bar. A position of -1 goes to the bar unchanged and shows as 0:00. Polling stops once the
	 * service is not playing, or when the seek bar or the service reference is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormat.format(position);
						setCurrentTimeText(time);
					}
					else {
						seekBar.setProgress(position);
						String noTime = "0:00";
						setCurrentTimeText(noTime);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					// Activity is being stopped
				}
			}
		}
	};

	/**
	 * When the menu item exists, its action view is expanded as the progress display. Otherwise
	 * progressRunning is recorded so that onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else {
			progressRunning = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Looks the seek bar up again and sets every playback control from the service. With this list
	 * in the service: max, position, times and title come from it, polling starts while it plays,
	 * and user drags seek. Otherwise the bar is disabled, times read 0:00, the title reads
	 * no-track, blinking stops and the rows are redrawn.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service when the view was dropped, or when
					// nothing or only no-track is shown, so a title set in another way is kept.
					if (trackTitleView == null || (statusText == null || statusText.equals
							(getString(R.string.no_track)))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitleText(trackTitle);
					}
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					if (duration != -1) {
						time = (TimeFormat.format(duration));
					}
					else {
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					// stopped
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean
							fromUser) {
						// A user drag seeks only while this list is the service's, but it always
						// updates the time label.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormat.format(progress);
							setCurrentTimeText(time);
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Stopped
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String time = "0:00";
				setCurrentTimeText(time);
				time = "0:00";
				setTotalTimeText(time);
				setTrackTitleText(getString(R.string.no_track));
				// stop blinking the currentTimeView
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		else {
			// Activity is being stopped
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when the service plays this list; in every other case the
		// play button is shown.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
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
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The intent carries only the file name. The list itself goes to the manager through
	 * setCurrentPlaylist, which is set before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.EvleVex.Audio409585.PlaylistManager.action.SAVE", null,
				this, Audio409585_PlaylistManager.class);

		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME",
				"Audio409585_playlist.json");
		Audio409585_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		// Acts only once the label has been found. It forces the label visible, because the timer
		// may have stopped while the label was hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitleText(String text) {
		// statusText is updated even when the view is missing, so state saving and no-track
		// comparisons see the latest text.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Shows a toast only if text is present
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created lazily and reused, so each message updates the same toast
			// rather than creating a new one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
}
