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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own row click listener, row context menu listener and click listener for
 * every playback control, so taps on the list and on the controls are all handled by methods of
 * this class.
 */
public class Audio620142 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	int appNameId = -1;
	private boolean playlistExpandable;
	private static boolean sInitialized = true;
	private boolean startFromFirstTrack;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean refreshProgressActive;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the last live-stream uri whose info page had no status or no stats, so the next track
	 * info request for that uri skips the remote fetch. It is volatile because RemoteInfoTask's
	 * error callback writes it, and it is saved under "LastBad7Html" so it survives recreation.
	 */
	volatile String lastBadUrl;
	/**
	 * The request code for the system write-settings screen; onActivityResult checks for it. The
	 * value is distinct from the storage request codes 1 to 3, so the two kinds of result are
	 * never mixed up.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These storage permission request codes also choose the ringtone type once the permission is
	 * granted: 1 for the ringtone, 2 for the notification sound and 3 for the alarm sound.
	 */
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Ids of the managed dialogs passed to showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog. They are separate from the request codes, even where the numbers match.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids. onCreateItemContextMenu puts one of these in the group slot and the
	 * track position in the item id slot, and onContextItemSelected switches on the group.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION = 2;
	private static final int MENU_ITEM_ALARM = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_CACHE_ACTION = 12;
	private static final int MENU_ITEM_CACHE_REFRESH = 13;
	private static final int MENU_ITEM_PLAY_CACHED_ITEM = 14;
	private static final int MENU_ITEM_STREAM_FROM_INTERNET = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_RESET_POSITION = 18;
	private static final int MENU_ITEM_CACHE_DELETE = 19;
	/**
	 * These two fields carry a ringtone request across the asynchronous permission steps: the
	 * request code (1 to 3) and the track index of the chosen row. Both return to -1 whenever the
	 * chain ends, whether it is granted, refused or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private Playlist playlist;
	private CacheSession cacheSession;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * The tints for controls: primary for the play, pause, previous and next buttons and the time
	 * texts, secondary for inactive shuffle and repeat indicators. applyThemeColors replaces both
	 * values.
	 */
	private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	private String statusText;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart doesn't bind a second time while a connection is still
	 * pending. The *Allowed flags gate the matching context menu entries and actions.
	 */
	private boolean serviceBound = false, bindRequested = false, ringtoneAllowed = true, notificationAllowed = true,
			alarmAllowed = true, shareAllowed = true, shareActionAllowed = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever
	 * of onServiceConnected and refreshPlaylistList runs with both the service and the playlist
	 * present plays it once and then resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Connects this activity to AudioService and reconciles the UI playlist with the service's
	 * playlist on every bind.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance is taken from the binder's serviceRef; the code below still
			// tests audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// Blink the current time while playback is paused
			if (audioService != null && isCurrentPlaylistPlaying()) {
				// On connecting to a service that holds this playlist while paused, the
				// current-time text starts blinking, as the Paused broadcast would do.
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Reconciling the playlists needs both sides. If the playlist isn't loaded yet,
			// refreshPlaylistList does the auto-play step later instead.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, is handed ours below. Otherwise
				// ours is replaced only when isSameAs reports the same playlist.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// If the service holds the same playlist, adopt the
					// service's instance.
					if (playlist.isSameAs(currentPlaylist)) {
						// After this both references point to one object, so index and shuffle
						// changes made here act on the playlist the service plays from.
						playlist = currentPlaylist;

						// Clearing the start position and auto-play keeps the bind itself from
						// starting or seeking playback.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the adopted instance so the rows show the
						// service's current track and state.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// The service doesn't have a current playlist set,
					// so give it ours.
					audioService.setPlaylist(playlist);

					// As in the adopting branch, the bind itself must not start playback.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// If a track was requested, go play it
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// canStart is true when the service is stopped, or paused on another playlist, so
				// a paused track of this same playlist is not restarted. Example: launched with
				// AutoPlayTrack 3 while the service is stopped, playTrackAt(3) runs, then the
				// index goes back to -1 so refreshPlaylistList won't play it again.
				if (autoPlayTrackIndex >= 0) {
					if (canStart) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					startFromFirstTrack = false;
				} else if (startFromFirstTrack) {
					if (canStart) {
						playTrackAt(0);
					}
					startFromFirstTrack = false;
				}
			}

			// Indicators are redrawn from getShuffleMode and getRepeatMode, which read the saved
			// preferences first, so they match the stored choice after every bind.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Connects to AudioCacheService, prepares its data file and starts the first cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// selectFile runs before mergeAndDelete, and both run before CacheSyncTask reads any
			// cache entries, so the task works on the selected file.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio620142_cache.dat");
			// activity must be set before execute, because doInBackground reads the playlist and
			// both services through it. If no playlist exists yet the task finds nothing to do,
			// and refreshPlaylistList starts another one later.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio620142.this;
			cacheSyncTask.execute();
		}

		// Dropping the cache session along with the flag means nothing keeps using a session from
		// a service that went away.
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			cacheSession = null;
		}
	};
	/**
	 * While playback is paused the blinker runs this runnable repeatedly, so the current time
	 * flashes. stopTimeBlink stops it and leaves the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		// Each tick applies the current blinkVisible and then flips it, so successive ticks
		// alternate between visible and invisible.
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
	 * Moves the seek bar and the current-time text from the service's position. It reposts itself
	 * every 1000 ms only while the service reports playing, so pausing or stopping ends the loop.
	 */
	private Runnable seekBarUpdater = new Runnable() {

		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has none. The bar is set to -1 and the
					// text shows "0:00".
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track. Example: title "Song", artist "Ann", no album, year
	 * "1999" gives "Song (Ann, 1999)". For a remote item, " " and the uri are added after it. A
	 * track with no title falls back to its bare uri. The result is passed through
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem tItem) {
		String nowPlayingText = "";

		if (tItem != null) {
			String trackTitle = tItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = tItem.artist;
				String trackAlbum = tItem.album;
				String trackYear = tItem.year;
				boolean haveArtist, haveAlbum, haveYear;

				haveArtist = trackArtist != null && trackArtist.length() > 0;
				haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				haveYear = trackYear != null && trackYear.length() > 0;

				// The parenthesis is added only when at least one of artist, album and year is
				// non-empty, and the present parts are joined with ", " in that order.
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle += " (";
					if (haveArtist) {
						trackTitle += trackArtist;
						if (haveAlbum) {
							trackTitle += ", " + trackAlbum;
							if (haveYear) {
								trackTitle += ", " + trackYear;
							}
						} else if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (haveAlbum) {
						trackTitle += trackAlbum;
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (haveYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}

				// A remote item also gets its uri appended, so a shared text names where the
				// stream lives.
				if (tItem.isRemote()) {
					nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + tItem.uri;
				} else {
					nowPlayingText = trackTitle;
				}
			} else if (tItem.uri != null && tItem.uri.length() > 0) {
				// Without a title only the uri is used; with neither, nowPlayingText stays "".
				nowPlayingText = tItem.uri;
			}
		}

		// The text is formatted into listening_to even when it is empty, so callers receive the
		// formatted string in every case.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * The second step of the ringtone chain, reached once write-settings access is available. It
	 * checks WRITE_EXTERNAL_STORAGE and either sets the sound at once or asks for the permission;
	 * onRequestPermissionsResult finishes the request when the answer arrives.
	 */
	private void requestStoragePermissionThenSet(int resultCode, int type) {
		// Save request and playlist item
		pendingRequestCode = resultCode;
		pendingRingtoneType = type;

		int hasPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// When the permission is missing, the pending fields stay set so
		// onRequestPermissionsResult knows which track and sound type to apply.
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal the system asks for a rationale, so a confirm dialog is
			// shown first, and the system request is made only on "yes".
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is read here rather than resultCode,
									// since this click runs later and the field holds the value
									// saved above.
									ActivityCompat.requestPermissions(Audio620142.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// The negative button, and any other button value, abandon the
									// request and clear both pending fields.
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// With no rationale needed, the system prompt is requested straight away using the
				// same request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						resultCode);
			}
		} else {
			// With the permission already granted, the request code is mapped to a RingtoneManager
			// type here and the pending fields are cleared, because no result callback will
			// follow.
			switch (resultCode) {
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				setRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				setRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Clear pending request code and item
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Starts the Playlist Manager service to load a playlist from a saved file.
	 *
	 * @param fileMaxAge the maximum age in milliseconds that the saved file may have.
	 */
	private void loadPlaylistService(long fileMaxAge) {
		// The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles by installing the loaded playlist or expanding a new
		// one.
		Intent intent = new Intent("com.EvleVex.Audio620142.PlaylistManager.action.LOAD",
				null, this, Audio620142_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio620142_playlist.json");
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", fileMaxAge);
		startService(intent);
	}

	/**
	 * Called by the live-stream info listener, and on failures, with stream statistics. It clears
	 * the task fields first and then posts the dialog swap to the handler, so the dialogs are
	 * changed on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		// The progress dialog is removed before the result dialog is shown, so both are never open
		// together.
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					String text;

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A null info, or the shared TrackInfo2.empty() instance (compared by
					// reference), counts as no statistics and leaves the stats text empty.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// A non-empty song title from the stream is put under the item's title,
						// with a blank line between them.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The stats text lists, one per line, online or offline status, current
						// and unique listeners, peak listeners, maximum listeners and the bitrate.
						text = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners)
								+ lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// With no stats, only the title and description reach the dialog, and
						// onPrepareDialog hides the empty sections.
						trackInfoTitle = item.title;
						text = "";
					}

					// A stream's stats have no artist, album or year, so onPrepareDialog hides those
					// sections; a file's tags set them in the tag listener. The scroll offset is
					// reset so a new dialog opens at the top.
					trackInfoShoutcast = text;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle indicator: secondary when sequential, primary when shuffling. The SHUFFLE
	 * case keeps whatever drawable is already set and only changes the tint applied at the end.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton;
		Drawable drawable;
		int color;

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				// Any other mode resets the icon, tints it secondary and returns early, skipping
				// the shared tint below.
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the UI playlist and to the service's playlist, redraws the
	 * indicator, saves the mode under "PLAYLIST_MODE" and shows an optional toast. An empty or
	 * null toastMessage shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Set the UI playlist first
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Only switching to SHUFFLE reorders the UI playlist. Switching back to SEQUENTIAL
			// only changes the mode field here.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Now set the service playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Keep the service's order if it already matches the UI playlist
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					// The service playlist is shuffled only when its order differs from the UI
					// playlist. When both fields hold the instance adopted in onServiceConnected,
					// the shuffle above has already reordered it.
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The mode is stored by its enum name, which loadSavedShuffleMode turns back into
				// a constant with valueOf. commit() writes synchronously before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Picks the repeat icon and its tint: the plain repeat icon tinted secondary for OFF, the
	 * repeat-one icon in primary for ONE_TRACK, the plain icon in primary for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView;
		Drawable drawable;
		int color;

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					color = secondaryColor;
					break;

				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					color = primaryColor;
					break;

				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			// Every case that breaks out of the switch ends here, so this tint is the one that
			// stays on the indicator.
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat is passed to the service through setRepeatMode rather than a playlist
	 * field, then mirrored on the UI playlist, saved under "REPEAT_MODE" and shown on the
	 * indicator.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside tap reaches the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);

		builder.setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Shows pause and hides play when checkService is true and the service holds this playlist,
	 * whatever its playback state; otherwise shows play and hides pause.
	 */
	private void updatePlayPauseButtons(boolean checkService) {
		boolean isPlaying = false;

		if (checkService) {
			if (isCurrentPlaylistPlaying()) {
				isPlaying = true;
			}
		}

		// The buttons are looked up lazily and cached in the fields, so the method works before
		// and after onCreate has found them.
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

	/**
	 * True for any non-null uri except the one held in lastBadUrl. onPrepareDialog uses it to
	 * skip a remote fetch for that uri.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadUrl);
	}

	/**
	 * The first step of the ringtone chain, used when the app can't write system settings. It
	 * saves the pending request and asks the user, on "yes", to open the system screen that grants
	 * that access.
	 */
	private void requestWriteSettingsPermission(int resultCode, int type) {
		// Save request and playlist item
		pendingRequestCode = resultCode;
		pendingRingtoneType = type;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The settings screen is opened for this app's package.
							// onActivityResult re-checks the access when it returns and continues
							// with the storage permission step.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.EvleVex"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service, keeping the service's current
	 * track selected in it. It does nothing when the service holds some other playlist that
	 * matches neither the old UI playlist nor the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();

				// When the service playlist already matches the UI playlist, no index search is
				// needed, and only the player state and service playlist are updated below.
				if (!servicePlaylist.matches(playlist)) {
					// A service playing a different playlist is left alone, and the return also
					// skips setPlaylist below.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Keep the service's current track selected in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is reused as it is when it still points at the service's
					// current item. Otherwise the new playlist is searched by item and then by
					// uri. Example: index -1 with the current item's uri at position 4 of the new
					// list gives 4.
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem searchItem = audioService.getCurrentItem();
						if (searchItem != null) {
							trackIndex = newPlaylist.indexOf(searchItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(searchItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index that wasn't found (-1), or one out of range, leaves the new
					// playlist's current index untouched.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new playlist takes the service's playback state so the rows draw the right
				// playing or paused marker.
				newPlaylist.playerState = audioService.getState();
			}

			// Set the playlist on the service
			audioService.setPlaylist(newPlaylist);
			// Resetting startPosition keeps the handover from starting playback at an old seek
			// point.
			audioService.startPosition = 0;
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it. Null or empty messages are ignored.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets primaryColor and secondaryColor and applies them to the music controls. A themeColor of
	 * -1 means "take the color from the toolbar theme".
	 */
	private void applyThemeColors(int themeColor) {
		ImageView imageView;
		TextView textView;
		int theme;

		// The primary color comes from the given color or the toolbar
		// theme; the secondary color is derived from the toolbar theme.
		if (themeColor == -1) {
			theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = themeColor;
			}
		} else {
			primaryColor = themeColor;
		}

		// secondaryColor starts equal to primaryColor and is replaced only when a toolbar theme
		// exists to derive it from.
		secondaryColor = primaryColor;

		theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		// Also apply to controls
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * menuItemId is the track position from the context menu. The method validates storage,
	 * playlist, index, stream type and phone support, showing a long toast on each failure, and
	 * then has SetRingtoneService apply the chosen track as the given RingtoneManager type.
	 */
	private void setRingtoneOrSound(int menuItemId, int type) {
		// Check shared storage state before continuing
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			Intent intent;
			String message;

			if (playlist != null) {
				// An out-of-range index leaves item null, which ends in the could-not-get-item
				// toast below.
				if (playlist.isValidIndex(menuItemId)) {
					item = playlist.getItem(menuItemId);
				}

				if (item != null) {
					// Test for streaming tracks
					if (item.source.isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(Audio620142.this, message, Toast.LENGTH_LONG)
								.show();
						return;
					}

					// A ringtone can only be set on a device with phone service.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio620142.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the playlist folder and the type go to SetRingtoneService, whose
					// RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
					intent = new Intent(Audio620142.this, SetRingtoneService.class);
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(Audio620142.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio620142.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(Audio620142.this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor to trackIndex and asks AudioService to play that track. Nothing is
	 * sent when the adapter has no item at that index or the service isn't connected yet.
	 */
	private void playTrackAt(int trackIndex) {
		PlaylistAdapter adapter;
		AudioItem checkTrack;

		// Move the playlist to the given index and ask the service to play it.

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The adapter serves as the bounds check here: checkTrack is null for a missing adapter or
		// for an index it has no item for.
		adapter = (PlaylistAdapter) recyclerView.getAdapter();

		checkTrack = adapter != null ? adapter.getItem(
				trackIndex) : null;
		// Even when checkTrack is null, the playlist's current index has already been moved by
		// setCurrentIndex above.
		if (checkTrack != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				// The service is given this playlist first, so the TRACK_INDEX extra refers to it.
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio620142.this,
						audioService.getClass());
				intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Make sure the title is updated from the service
				titleView = null;

				// If the service is not bound yet, bind it now; the progress
				// is initialized once it is connected.
				if (!serviceBound) {
					// bindRequested is set before binding so onStart doesn't bind again while this
					// connection is pending.
					bindRequested = true;
					// Binding with the play intent lets onServiceConnected take over the seek bar
					// setup once the connection arrives.
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

				} else {
					// initialize the progress
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Produces "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			default:
				// Only the alarm, notification and ringtone types are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * statusText keeps the shown title so onSaveInstanceState can store it and other methods can
	 * compare it with the no_track string.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
	 * Audio620142_playlist.json. The finished playlist arrives in a PLAYLIST_EXPANDED broadcast,
	 * which also stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistExpander expander;

		intent = new Intent("com.EvleVex.Audio620142." +
				"PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio620142_PlaylistManager.class);

		// The expander carries the id, the load mode, the current shuffle and repeat modes and the
		// owner class, but no tracks from fromResources. The manager adds the tracks from the
		// arrays passed below.
		expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio620142/playlist_39";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		// The manager's current playlist is set before startService, so the expand request works
		// on this new playlist.
		Audio620142_PlaylistManager.setCurrentPlaylist(expander.build());

		// The four resource arrays (files, titles, descriptions, track types) are passed as ids
		// for the manager to read.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio620142_track_files);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio620142_track_titles);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio620142_track_descriptions);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio620142_track_types);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio620142_playlist.json");
		// Saving after expansion lets onRestart and the next onCreate load the file instead of
		// expanding again.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner starts now, or, if the menu isn't built yet, is marked to start once it is.
		startRefreshAnimation();
	}

	/**
	 * Points the list at the current playlist, restores the saved scroll position, syncs cache
	 * state and starts any requested track. It returns at once before the RecyclerView exists.
	 */
	private void refreshPlaylistList() {
		if (recyclerView == null) {
			return;
		}

		// Set the playlist on the adapter
		if (recyclerView.getAdapter() == null) {
			// The adapter is created only once. Later calls swap its playlist, so the list keeps
			// its layout manager and scroll state.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio620142));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position of the list
		restoreScrollPosition();
		// The list came after the cache service connected: sync it with the cache now.
		if (audioCacheService != null) {
			// This second sync covers a cache service that connected before the playlist existed.
			// That first sync found no playlist and returned false.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		// Start a requested track if the service is idle or holds another playlist.
		if (playlist != null && audioService != null) {
			boolean serviceMatchesPlaylist;

			// This mirrors the auto-play step in onServiceConnected, for the case where the
			// service connected first. Either way the track starts only if the service is stopped,
			// or paused on another playlist.
			if (autoPlayTrackIndex >= 0) {
				// Does our UI playlist match the one in the service?
				serviceMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !serviceMatchesPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}

				// Cleared even when nothing started, so the request can't fire on a later reload.
				autoPlayTrackIndex = -1;
			} else if (startFromFirstTrack) {
				// Does our UI playlist match the one in the service?
				serviceMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !serviceMatchesPlaylist)) {
					playTrackAt(0);
				}
			}

			// startFromFirstTrack is cleared whenever the service is present, consumed or not.
			startFromFirstTrack = false;
		}
	}

	/**
	 * This preferences file holds the shuffle and repeat modes; the scroll position goes in the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.EvleVex.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the repeat mode: the saved preference first, then the UI playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		// Get the mode saved in shared preferences.
		repeatMode = loadSavedRepeatMode();

		// loadSavedRepeatMode returns null only when getAudioPreferences returns null, since a
		// missing key reads as "OFF".
		if (repeatMode == null) {
			// Fall back to the UI playlist, then the service, then the default.
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;

		// Get the mode saved in shared preferences.
		shuffleMode = loadSavedShuffleMode();

		if (shuffleMode == null) {
			// Fall back to the UI playlist, then the service, then the default.
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Reads "REPEAT_MODE" from the shared audio preferences.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences preferences;
		String modeString;

		repeatMode = null;
		preferences = getAudioPreferences();

		if (preferences != null) {
			// A missing key gives "OFF", so a first run gets OFF rather than null.
			modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A stored name that matches no RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}

		return repeatMode;
	}

	/**
	 * Reads "PLAYLIST_MODE"; a missing key gives SEQUENTIAL, and an unknown name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences preferences;
		String modeString;

		shuffleMode = null;
		preferences = getAudioPreferences();

		if (preferences != null) {
			modeString = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the "listIndex" saved by saveScrollPosition, or to row 0 if none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Called from onPause and before a refresh. It stores the first fully visible row and, with a
	 * playlist, its player state name and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example during layout, so 0 is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						String playerState = playlist.playerState.name();
						editor.putString("playerState", playerState);

						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;

		if (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist())) {
			result = true;
		}

		return result;
	}

	/**
	 * Before API 23 apps could write system settings without a runtime grant, so only newer
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Decides whether the ringtone option and action are offered.
	 */
	private boolean hasPhoneService() {
		boolean result;
		TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A device that returns no TelephonyManager is treated as having phone service; only
		// PHONE_TYPE_NONE gives false.
		if (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Setting a sound requires shared storage in MEDIA_MOUNTED state; read-only or removed storage
	 * is refused.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A tap on a row plays that row's track.
	 */
	@Override
	public void onItemClick(int itemPosition) {
		// Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
		if (itemPosition < 0) {
			return;
		}

		// Play the clicked item
		playTrackAt(itemPosition);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Each entry puts its action in the group id and the
	 * row position in the item id, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item, which also supplies the
				// header title.
				menu.add(
						MENU_ITEM_TRACK_INFO,
						itemPosition,
						0,
						R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the allow flag and phone service, the same condition
			// setRingtoneOrSound enforces.
			if (ringtoneAllowed) {
				if (hasPhoneService()) {
					menu.add(
							MENU_ITEM_RINGTONE,
							itemPosition,
							0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationAllowed) {
				menu.add(
						MENU_ITEM_NOTIFICATION,
						itemPosition,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(
						MENU_ITEM_ALARM,
						itemPosition,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(
						MENU_ITEM_SHARE,
						itemPosition,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio620142_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Completes the write-settings step: with access granted and a pending request, the chain
	 * moves on to the storage permission; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermissionThenSet(pendingRequestCode,
								pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}

		// super runs for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the music control buttons and both mode indicators.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;

		if (view == null) {
			return;
		}

		switch (view.getId()) {
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 without a playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.EvleVex.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, Audio620142.this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio620142.this,
							audioService.getClass());
					startService(intent);
				}
				break;

			// Previous and next go to the service when it holds this playlist. Otherwise only the
			// local cursor moves and the list is redrawn to show the new selection, without
			// starting playback.
			case R.id.prev:
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getPrevAction(), null, Audio620142.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio620142.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, Audio620142.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio620142.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the resolved current
			// mode.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * Performs a context menu action. The group id selects the action and the item id is the track
	 * index set in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		boolean updateUI = false;

		int checkedItemId = menuItem.getItemId();

		// An item id of -1 carries no track index, so the framework handles it.
		if (checkedItemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		switch (groupId) {
			// For ringtone, notification and alarm alike, write-settings access is checked first;
			// without it the chain starts at requestWriteSettingsPermission and resumes in
			// onActivityResult.
			case MENU_ITEM_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, checkedItemId);
					} else {
						requestWriteSettingsPermission(
								REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE,
								checkedItemId);
					}
				}
				break;
			}

			case MENU_ITEM_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, checkedItemId);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, checkedItemId);
					}
				}

				break;
			}

			case MENU_ITEM_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, checkedItemId);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, checkedItemId);
					}
				}
				break;
			}

			// Sharing a row builds its text with buildNowPlayingText and sends it as plain text
			// through ACTION_SEND, or shows a toast naming why no item was found.
			case MENU_ITEM_SHARE: {
				if (shareAllowed) {
					Intent sharingIntent = null;
					AudioItem tItem = null;
					int messageId = R.string.error_could_not_get_selected_item;

					if (playlist != null) {
						tItem = playlist.getItem(checkedItemId);
						if (tItem != null) {
							String listeningTo = buildNowPlayingText(tItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to,
										AppConfig.getAppName(this, appNameId));
							}

							// If we got the track, create the sharing intent
							sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						} else {
							messageId = R.string.error_could_not_get_selected_item;
						}
					} else {
						messageId = R.string.error_no_playlist;
					}

					if (sharingIntent != null) {
						startActivity(sharingIntent);
					} else {
						Toast.makeText(Audio620142.this, messageId, Toast.LENGTH_LONG)
								.show();
					}
				}
				break;
			}

			// Queues a download of a cacheable, non-live track with a PendingIntent that plays it
			// once the download completes.
			case MENU_ITEM_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(checkedItemId);

					if (pItem != null && pItem.isCacheable() && !pItem.source.isLiveStream()) {
						// Separate codes from IdGenerator.next() keep the play and load
						// PendingIntents apart. PendingIntents whose request code and Intent match
						// are treated as one, and FLAG_IMMUTABLE alone would reuse the existing one with its old
						// extras.
						int playRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = pItem.title;

						// Intent that plays the track once the download is done
						Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", checkedItemId);
						playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						// The play request also carries the manager's action prefix, the playlist
						// id and a PendingIntent that loads Audio620142_playlist.json, along with
						// the track index.
						playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX",
								Audio620142_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.EvleVex.extra.TITLE", title);
						}

						Intent loadIntent = Audio620142_PlaylistManager.createLoadIntent(this,
								"Audio620142_playlist.json");
						playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
								playIntent, PendingIntent.FLAG_IMMUTABLE);
						// A null PendingIntent ends in an error toast and no download.
						if (playPendingIntent != null) {
							// A bound cache service gets the download directly; otherwise the
							// request is sent to AudioCacheService as a DOWNLOAD intent carrying
							// the same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(pItem.uri, false, true, playPendingIntent);
							} else {
								intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EvleVex.extra.FROM_URI", pItem.uri);
								intent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
								intent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Downloads a cacheable, non-live track without playing it, either through the bound
			// service or through a DOWNLOAD intent with AUTOPLAY false.
			case MENU_ITEM_CACHE_ACTION: {
				AudioItem mItem = null;
				if (playlist != null) {
					mItem = playlist.getItem(checkedItemId);

					if (mItem != null && mItem.isCacheable() && !mItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(mItem.uri);
						} else {
							intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EvleVex.extra.FROM_URI", mItem.uri);
							intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			// Both actions play the row through playTrackAt. Which copy the service uses is left
			// to the service.
			case MENU_ITEM_PLAY_CACHED_ITEM:
			case MENU_ITEM_STREAM_FROM_INTERNET: {
				// Move the playlist to the given index and play it.
				playTrackAt(checkedItemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// This action calls cancelDownload for the row's uri and works only while the cache
			// service is bound.
			case MENU_ITEM_CACHE_REFRESH: {
				if (playlist != null && audioCacheService != null) {
					AudioItem rItem = playlist.getItem(checkedItemId);

					if (rItem != null) {
						audioCacheService.cancelDownload(rItem.uri);
					}
				}
				break;
			}

			case MENU_ITEM_PAUSE: {
				boolean pausePlaylist;

				// Pause acts only when the service holds this playlist and the row is its current
				// track; any other row does nothing.
				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(checkedItemId)) {
					pausePlaylist = true;
				} else {
					pausePlaylist = false;
				}

				if (pausePlaylist) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}

			case MENU_ITEM_STOP: {
				boolean stopPlaylist;

				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(checkedItemId)) {
					stopPlaylist = true;
				} else {
					stopPlaylist = false;
				}

				if (stopPlaylist) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}

			// For the row the service is currently on, playback seeks to 0 and the stored cache
			// progress is cleared. For any other row only the stored progress is cleared, which
			// needs the bound cache service.
			case MENU_ITEM_RESET_POSITION: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(checkedItemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(checkedItemId), 0);
						}

						// The list is redrawn only when something was reset, so progress shown on
						// the rows updates.
						updateUI = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(checkedItemId), 0);

						updateUI = true;
					}

					if (updateUI) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// pendingItem is read by onPrepareDialog when the progress dialog appears, which
			// starts the fetch for this track.
			case MENU_ITEM_TRACK_INFO: {
				AudioItem item;

				if (playlist != null) {
					item = playlist.getItem(checkedItemId);
					if (item != null) {
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Deletes the row's cached copy through the bound service, or through a DELETE intent
			// when the service isn't bound.
			case MENU_ITEM_CACHE_DELETE: {
				AudioItem dItem = null;
				Intent deleteIntent;
				if (playlist != null) {
					dItem = playlist.getItem(checkedItemId);
				}

				if (dItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(dItem.uri);
					} else {
						deleteIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.EvleVex.extra.FROM_URI", dItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every handled group reports the event as consumed, even when its checks led to no
		// action.
		return true;
	}

	/**
	 * Builds the controls, the list and the playlist. It restores dialog and refresh state, then
	 * loads, expands or builds the playlist depending on whether the track arrays are expandable
	 * and whether the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager is fetched here because onStart registers the receivers with it and onStop
		// unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio620142_activity_title);

		// Inflate the music controls stub layout
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls are inflated from a stub; a failed inflate hides the stub.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking an
			// id from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Every control is wired to onClick on this activity; missing views are skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(Audio620142.this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio620142.this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(Audio620142.this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(Audio620142.this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(Audio620142.this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(Audio620142.this);
		}

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of its own bounds when the adapter content
		// changes.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppConfig.getAppNameId(this);
		}

		// Track if we need to have the action active and show an indeterminate
		// ProgressBar
		boolean startProgressWhenActionReady = false;

		// These reads match the keys written in onSaveInstanceState, so a rotation brings back the
		// track info dialog, a pending fetch, the title and the refresh spinner.
		if (savedInstanceState != null) {
			// reload persistent fields from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This local is used only to pick the saved playlist's maximum age below.
			startProgressWhenActionReady = showingTrackInfo;

			// Restoring lastBadUrl keeps a known bad stream uri from being fetched again after
			// recreation.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A restored pendingItem means a track info fetch was under way when the activity was
			// torn down.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startProgressWhenActionReady = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTrackTitleText is called so the restored title is both shown and kept in
			// statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			// refreshProgressActive is saved under "StartProgressWhenActionReady";
			// onCreateOptionsMenu starts the spinner when the flag is set.
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the intent has no AutoPlayTrack extra, which disables auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromFirstTrack = false;

		// When the manager isn't already loading, this activity starts the playlist work itself;
		// otherwise it waits for the manager's broadcast.
		if (!Audio620142_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio620142_track_types,
							R.array.Audio620142_track_files);

			// An expandable playlist is loaded from the saved file, and its menu gets a refresh
			// action for expanding again.
			if (playlistExpandable) {
				// Since the playlist is expandable, the user should
				// be able to refresh the list manually.
				needRefreshAction = true;

				long fileAge;
				// The maximum age is 86,400,000 ms (one day) on a plain start and 0 when a track
				// info dialog or fetch is being restored.
				if (!showingTrackInfo && !startProgressWhenActionReady) {
					fileAge = 24 * 60 * 60 * 1000L;
				} else {
					fileAge = 0L;
				}

				loadPlaylistService(fileAge);
			} else {
				// Get the playlist from the arrays of tracks
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// This id matches the one used by expandPlaylist, so the built and expanded
				// playlists compare as the same playlist.
				playlistExpander.id = "Audio620142/playlist_39";
				// fromResources returns the expander that the remaining settings are applied to.
				playlistExpander = playlistExpander.fromResources(
						this,
						R.array.Audio620142_track_files,
						R.array.Audio620142_track_titles,
						R.array.Audio620142_track_descriptions,
						R.array.Audio620142_track_types);

				playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();

				// The playlist is available right away, so the list is filled now without waiting
				// for a broadcast.
				playlist = playlistExpander.build();

				refreshPlaylistList();
			}
		} else {
			// On a fresh start during a running load, the expandable and refresh flags are
			// computed here. After recreation they come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio620142_track_types,
						R.array.Audio620142_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Start the refresh animation if a playlist expansion is running.
			if (Audio620142_PlaylistManager.isExpanding(this)) {
				// A running expansion restarts the spinner, which PLAYLIST_EXPANDED or an
				// ERROR_EXPANDING broadcast stops.
				startRefreshAnimation();
			}
		}

		// change the stream to control when a user presses the volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// initialize the last known screen rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Only the rotation at creation is recorded here.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the colors from the toolbar theme; onToolbarSwatchReady
		// applies them again once a swatch is known.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs; their contents are filled each time in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch (id) {
			// An indeterminate progress dialog shown while track info is fetched.
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(Audio620142.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							// Cancelling stops the running task and clears the pending item, so no
							// result dialog follows.
							public final void onCancel(DialogInterface dialog) {
								// Stop the task if it is currently
								// running
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;

									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				break;

			// The result dialog's view is inflated once and kept in trackInfoView for
			// onPrepareDialog and onSaveInstanceState.
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater
						.from(Audio620142.this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder dbuilder = new AlertDialog.Builder(Audio620142.this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public final void onClick(
									DialogInterface dialog,
									int trackIndex) {
								// OK and cancel both clear showingTrackInfo, so the dialog isn't
								// restored after the next rotation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				AlertDialog alertDialog = dbuilder.create();
				dialog = alertDialog;

				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, pins share as an action, and keeps or removes the refresh item
	 * according to needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove the share option since it is not allowed
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Store the menu item for updating the refresh progress indicator
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A spinner requested before the menu existed starts now that refreshMenuItem is
			// known.
			if (refreshProgressActive) {
				startRefreshAnimation();
			}
		} else {
			// Clearing the field makes startRefreshAnimation only set its flag while there is no
			// refresh item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops a running info task so its result doesn't try to show a dialog after the activity is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		// Cancel any running track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		// The service reference is dropped here; the binding itself is released in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the toolbar actions: refresh, shuffle and repeat choices, share and stop.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id;
		Intent intent;
		String listeningTo;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		id = item.getItemId();

		switch (id) {
			// The scroll position is saved first so restoreScrollPosition returns to the same row
			// once the expanded playlist arrives.
			case R.id.refresh:
				handled = true;

				// Save the current scroll position of the list
				saveScrollPosition();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// This action only reports that there is no current track.
			case R.id.goto_current_track:
				handled = true;

				Toast.makeText(Audio620142.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			// The repeat choices apply and report handled only when a playlist exists; otherwise
			// the item falls through to super.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// Builds share text from the service's now-playing text when the service has a track,
			// otherwise from the playlist's current item, and falls back to the app name.
			case R.id.share:
				handled = true;

				listeningTo = "";
				AudioItem tItem = null;

				if (audioService != null && audioService.hasTrack()) {
					listeningTo = audioService.getNowPlayingText();
					// An empty text, or one equal to the no_track string, leaves listeningTo empty
					// for the app-name fallback.
					if (listeningTo == null || listeningTo.length() == 0 || listeningTo.equals(getString(R.string.no_track))) {
						listeningTo = "";
					} else {
						listeningTo = getString(R.string.listening_to, listeningTo);
					}

					tItem = audioService.getCurrentItem();
					// For a remote track the uri is appended after a space, the same form
					// buildNowPlayingText gives.
					if (tItem != null && tItem.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += tItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						tItem = playlist.getCurrentItem();
						listeningTo = buildNowPlayingText(tItem);
					}
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to,
							AppConfig.getAppName(this, appNameId));
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							Audio620142.this, audioService.getClass());

					startService(intent);
				}

				handled = true;
				break;
		}

		// Unhandled items, and those with handled left false, go to super.
		return handled || super.onOptionsItemSelected(item);

	}

	/**
	 * Saves the scroll position and player state on each pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save the scroll position for the list
		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * Fills the dialogs each time they are shown. For the result dialog it sets title, artist,
	 * album, year, stream stats and description, hiding empty sections. For the progress dialog it
	 * starts the right fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);

					if (titleText != null) {
						String title;

						// A missing or empty title shows track_has_no_title.
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}

						titleText.setText(title);
					}

					View headingTextView = trackInfoView
							.findViewById(R.id.artist_heading);
					View descTextView = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					// Each section shows its heading, rule line and text together only when the
					// value is non-empty, and hides all three otherwise. Album, year, stats and
					// description below follow the same pattern.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingTextView != null)
							headingTextView.setVisibility(View.VISIBLE);

						if (descTextView != null)
							descTextView.setVisibility(View.VISIBLE);

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTextView != null)
							headingTextView.setVisibility(View.GONE);

						if (descTextView != null)
							descTextView.setVisibility(View.GONE);

						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					headingTextView = trackInfoView
							.findViewById(R.id.album_heading);
					descTextView = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingTextView != null)
							headingTextView.setVisibility(View.VISIBLE);

						if (descTextView != null)
							descTextView.setVisibility(View.VISIBLE);

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTextView != null)
							headingTextView.setVisibility(View.GONE);

						if (descTextView != null)
							descTextView.setVisibility(View.GONE);

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					headingTextView = trackInfoView
							.findViewById(R.id.year_heading);
					descTextView = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingTextView != null)
							headingTextView.setVisibility(View.VISIBLE);

						if (descTextView != null)
							descTextView.setVisibility(View.VISIBLE);

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTextView != null)
							headingTextView.setVisibility(View.GONE);

						if (descTextView != null)
							descTextView.setVisibility(View.GONE);

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					headingTextView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					descTextView = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (headingTextView != null)
							headingTextView.setVisibility(View.VISIBLE);

						if (descTextView != null) {
							descTextView.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingTextView != null)
							headingTextView.setVisibility(View.GONE);

						if (descTextView != null)
							descTextView.setVisibility(View.GONE);

						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					headingTextView = trackInfoView
							.findViewById(R.id.description_heading);
					descTextView = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (headingTextView != null)
							headingTextView.setVisibility(View.VISIBLE);

						if (descTextView != null)
							descTextView.setVisibility(View.VISIBLE);

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The restore scroll is posted to run after the current UI pass,
								// so it applies once the description text is in place. It runs
								// only when the description section is shown.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingTextView != null)
							headingTextView.setVisibility(View.GONE);

						if (descTextView != null)
							descTextView.setVisibility(View.GONE);

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is held in a final local because the listeners below outlive this call and
			// pendingItem may be cleared meanwhile.
			final AudioItem item = pendingItem;
			if (item != null) {
				RemoteInfoTask remoteInfoTask;
				AssetInfoTask assetInfoTask;

				// Live streams query a remote status page. Local assets read their tags through a
				// file descriptor, and other uris read tags from the http stream.
				boolean isLiveStream = item.source.isLiveStream();

				// Live streams are queried remotely unless their uri equals lastBadUrl. In that
				// case an empty result is shown at once, without a request.
				if (isLiveStream) {
					if (isDifferentFromLastHtml(item.uri)) {
						// pendingItem stays set while the fetch runs, so onSaveInstanceState can
						// store it and a recreated activity can fetch again.
						pendingItem = item;

						RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener() {
							public void onResult(TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}

							public void onError(String url, int code) {
								// Only a page that is no status page (-3) or has no stats (-1) is
								// skipped next time; a failed fetch may pass.
								if (code == -3 || code == -1) {
									lastBadUrl = url;
								}
							}
						};

						// The task is kept in trackInfoTask so the cancel listener and onDestroy
						// can stop it.
						remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					} else {
						// A uri known to be bad shows its title and description at once, without a
						// request.
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Files and non-live uris use tag readers whose listener fills artist, album
					// and year instead of stream stats.
					pendingItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						public void onTrackInfo(TrackInfo trackInfo) {
							// The task fields are cleared before the dialog swap is posted, so
							// cancel or onDestroy won't cancel a task that has already delivered
							// its result.
							trackInfoTask = null;
							pendingItem = null;
							// The file's tags fill artist, album and year, which a stream's stats lack.
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
										trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
										trackInfoYear = trackInfo != null ? trackInfo.year : "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						// Read from local files and assets
						String assetsFilename;
						AssetFileDescriptor fileDescriptor;
						AssetManager assets;

						assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try {
							// The playlist folder is prefixed to the asset name when it is
							// non-empty. Example: folder "tracks" and uri "intro.mp3" open
							// "tracks/intro.mp3"; a null or empty folder opens "intro.mp3".
							assetsFilename = item.uri;

							// Prefix the playlist's folder, if any
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								folder += "/";
								assetsFilename = folder + assetsFilename;
							}

							assets = getAssets();
							// An asset that can't be opened raises IOException and is handled
							// below.
							fileDescriptor = assets.openFd(assetsFilename);

							assetInfoTask.execute(fileDescriptor);
						} catch (IOException e) {
							// The task built above is dropped without running, and empty info is
							// shown instead, giving a dialog with just the title and description.
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						// Read from an http stream
						final StreamInfoTask streamInfoTask = new StreamInfoTask(
								listener);
						// The task is kept in trackInfoTask so the cancel listener and onDestroy
						// can stop it.
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
				}
			} else {
				// There is nothing to fetch, so the progress dialog is closed with an error toast. The
				// removal is posted so it runs after the current showDialog call.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries for the current shuffle and repeat modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		Playlist.ShuffleMode shuffleMode;
		int shuffleItemId;
		Playlist.RepeatMode repeatMode;
		int repeatItemId;

		// Show the correct shuffle mode

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleSubmenu = menuItem.getSubMenu();

			if (shuffleSubmenu != null) {
				shuffleMode = getShuffleMode();
				// SEQUENTIAL checks "shuffle off"; any other mode checks "shuffle on".
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				} else {
					shuffleItemId = R.id.shuffle_mode_on;
				}

				menuItem = shuffleSubmenu.findItem(shuffleItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Show the correct repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatSubmenu = menuItem.getSubMenu();

			if (repeatSubmenu != null) {
				// OFF's entry is the default in case the switch matches no case.
				repeatItemId = R.id.repeat_mode_off;

				repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}

				menuItem = repeatSubmenu.findItem(repeatItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes the storage permission step. A grant sets the sound for the pending track with the
	 * type that matches the request code; a refusal or an empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingRingtoneType holds the track index saved when the request started,
					// because the grant arrives in a later callback.
					setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			// Other request codes belong to super.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's saved status picks the next step.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio620142_PlaylistManager.readStatus(this);

			// EXPANDED expands again and SAVED loads the file if it is at most one day old; any
			// other status leaves the current playlist in place.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistService(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Call the superclass implementation
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog, title and refresh state under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save transient state

		super.onSaveInstanceState(savedInstanceState);

		// The item is stored as a Parcelable only while a fetch is pending; otherwise the key is
		// absent and onCreate reads null.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog so a restored dialog reopens at the same
		// place; onPrepareDialog applies it.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// The key name differs from the field name, but onCreate reads the same key back into
		// refreshProgressActive.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services, registers the three local receivers and refreshes the seek bar; onStop
	 * undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service to this activity if it is not bound already.
		if (!serviceBound && !bindRequested) {
			// Set before binding so a second onStart, or playTrackAt, doesn't bind again before
			// onServiceConnected runs.
			bindRequested = true;

			// The bind uses a START action intent with BIND_AUTO_CREATE, so the service is created
			// if it isn't running.
			Intent intent = new Intent("com.EvleVex.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheBound) {
			// The cache service is bound whenever cacheBound is false, and its connection starts
			// the first CacheSyncTask.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio service receiver
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only when its field is null, which onStop
			// resets, so one registration exists per start.
			IntentFilter intentFilter = new IntentFilter();

			// These are the playback broadcasts that AudioServiceReceiver reacts to.
			intentFilter.addAction("com.EvleVex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.EvleVex.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register the broadcast receiver for ringtones
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.EvleVex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register the broadcast receiver for playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();

			// These are the playlist manager broadcasts that PlaylistManagerReceiver reacts to.
			intentFilter.addAction("com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.EvleVex.Audio620142.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Shows the position and title at once, which covers a service that was already bound.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Save the playlist unless the playlist manager is busy
			if (!Audio620142_PlaylistManager.isSaving(this)) {
				// Saves an expandable playlist on each stop unless a save is already running in
				// the manager.
				savePlaylist();
			}
		}

		// Stop the cache sync task if it is running
		if (cacheSyncTask != null) {
			// A running sync is cancelled so it stops at its next isCancelled check.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service if it was bound previously
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(serviceConnection);

			serviceBound = false;
			bindRequested = false;
		}
		// The cache service is released the same way, and its next bind starts a new sync.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Receivers are unregistered and nulled so onStart registers fresh ones.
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

		// detach UI views so they are looked up again
		titleView = null;

		// The seek bar is dropped along with the title view; updateSeekBar looks it up again.
		seekBar = null;

		// stop the refresh animation
		stopRefreshAnimation();
	}

	/**
	 * Receives colors taken from the toolbar: the primary one paints the music controls'
	 * background and the complementary one goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int complementaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// A complementary color of -1 makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors(complementaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Expands the refresh item's action view as a spinner. Without the item, it records the
	 * request in refreshProgressActive for onCreateOptionsMenu to start later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a pending start is cancelled too.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. It runs on start,
	 * on connection, on each Playing broadcast and after a playlist load.
	 */
	private void updateSeekBar() {
		int currentPosition;
		int duration;

		// The bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is active only when the service holds this playlist; otherwise the controls
			// return to the no-track state below.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so progress values and seekTo share the
					// service's time unit.
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed when it was never looked up, has no text, or still
					// reads no_track; a title already set by a broadcast is kept.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// Make sure the title is up-to-date with the current
						// track
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// adjust seek bar to new service
					currentPosition = audioService.getCurrentPosition();
					// -1 means no position yet, shown as 0 and "0:00"; a duration of -1 below is
					// handled the same way.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// start updating the seek bar every second
					if (audioService.isPlaying()) {
						// The updater's first tick comes after one second and it keeps reposting
						// while the service plays.
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it holds this playlist, but the time text
				// follows the drag either way. Changes made by code are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public final void onProgressChanged(SeekBar seekBar,
														int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without this playlist in the service, the controls return to zero, show
				// no_track, stop blinking and redraw the list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starts the Playlist Manager service to save the current playlist to a file.
	 */
	private void savePlaylist() {
		// Hands the current playlist to the manager and asks it to write
		// Audio620142_playlist.json.
		Intent intent = new Intent("com.EvleVex.Audio620142.PlaylistManager."
				+ "action.SAVE", null, this, Audio620142_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio620142_playlist.json");
		// The manager's current playlist is set before the SAVE request is started, so the request
		// writes this playlist.
		Audio620142_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stopping the blinker could leave the time hidden on an odd tick, so the text is made visible
	 * again.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks the cache entry of every playlist track on a worker thread: it confirms downloaded
	 * files still exist, starts queued downloads and makes play states match what the service is
	 * playing. It returns whether anything changed so the list can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * The activity must be set before execute; doInBackground reads the playlist and both
		 * services through this field on the worker thread.
		 */
		Audio620142 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			int index;
			AudioItem item, currentItem;
			int trackCount;
			String uri;
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;
			boolean changed = false;
			boolean maintainCache;
			boolean downloadNewlyAddedItems;

			// Without both a playlist and a bound cache service the task returns false and changes
			// nothing.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When cache maintenance is off, file checks below count as missing, so downloaded
				// entries are marked not downloaded.
				maintainCache = CachePrefs.isCacheEnabled();
				downloadNewlyAddedItems = CachePrefs.isAutoDownloadEnabled();

				// A local copy is used for the service so the loop keeps one reference.
				final AudioService audioService = activity.audioService;
				if (audioService != null) {
					// Only when the service holds this playlist can one of its rows be the current
					// track; otherwise currentItem is the empty item and matches no row.
					boolean currentPlaylistIsPlaying = activity.playlist.isSameAs(audioService.getPlaylist());

					currentItem = currentPlaylistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					trackCount = activity.playlist.size();

					for (index = 0; index < trackCount; ++index) {
						// The loop stops early once the task is cancelled, and changes already
						// made stay in place.
						if (isCancelled()) {
							break;
						}

						item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						uri = item.uri;
						boolean isCurrentTrack = AudioItem.areSame(item, currentItem);

						// Tracks without a cache entry skip these checks but can still receive a
						// play state below.
						if (activity.audioCacheService.containsItem(uri)) {
							cacheItem = activity.audioCacheService.getCacheItem(uri);
							boolean cacheFileExists;

							// An entry flagged as downloaded whose file no longer exists, or which
							// can't be checked, loses the flag. Example: cache maintenance off and
							// the flag set give setItemDownloaded(uri, false).
							if (cacheItem.downloaded) {
								if (maintainCache &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									cacheFileExists = new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								} else {
									cacheFileExists = false;
								}

								if (!cacheFileExists) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An entry in DOWNLOADED state but without the flag gets the flag
								// when its file exists and falls back to NONE when it doesn't.
								if (maintainCache &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									cacheFileExists = new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								} else {
									cacheFileExists = false;
								}

								if (cacheFileExists) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// The state is read from the cacheItem fetched above.
							cacheState = cacheItem.state;

							// With auto-download on, queued cacheable non-live tracks start
							// downloading.
							if (downloadNewlyAddedItems && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING that isn't the service's
								// current track of this playlist is set to STOPPED.
								if (!currentPlaylistIsPlaying || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current row gets STREAMING, PLAYING or PAUSED to match the
						// service; a stopped service leaves it unchanged.
						if (currentPlaylistIsPlaying && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; play states are left as
					// they are.
					trackCount = activity.playlist.size();

					for (index = 0; index < trackCount; ++index) {
						if (isCancelled()) {
							break;
						}

						item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						uri = item.uri;

						if (activity.audioCacheService.containsItem(uri)) {
							cacheItem = activity.audioCacheService.getCacheItem(uri);
							boolean result = false;

							if (cacheItem.downloaded) {
								if (maintainCache &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									result = new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}

								if (!result) {
									activity.audioCacheService.setItemDownloaded(uri, false);

									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (maintainCache &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									result = new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}

								if (result) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// changed is boxed to Boolean here and unboxed in onPostExecute.
			return changed;
		}

		/**
		 * Runs on the UI thread after doInBackground and redraws the list only when some cache
		 * entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled()) {
				// Refresh the display
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Gets updates from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		/**
		 * Updates the controls for playback broadcasts that concern this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			// Broadcasts are ignored when the service holds another playlist or the service isn't
			// connected.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.EvleVex.extra.STATE");
				intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				RecyclerView.Adapter adapter;

				switch (state) {
					// Preparing shows the new track's title and resets the position to zero before
					// playback begins.
					case Preparing:
						if (audioService != null) {
							// Make sure the title is up-to-date with the
							// current track
							setTrackTitleText(audioService
									.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Playing re-runs updateSeekBar, which sets the new duration and restarts the
					// one-second updater.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Paused shows play and starts the time blinking; a later Playing or Stopped
					// calls stopTimeBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// The bar is looked up again if onStop cleared it.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// A stopped track's title is blanked unless the title already reads
						// no_track.
						if (statusText != null && !statusText.equals(getString(
								R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
				}

				// Every state change redraws the rows so each shows its current play marker.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentTime;

					// The new position moves the bar and the time text directly, without asking
					// the service.
					currentTime = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormat.format(currentTime));
				}
			} else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. A non-empty text that arrives while the service is
				// stopped is blanked when a title other than no_track is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitleText(text);
			} else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a broadcast without a message changes nothing.
				String message = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	/**
	 * Gets updates from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Gets events for selecting ringtones
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			if ("com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.EvleVex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Gets notifications from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		/**
		 * Installs playlists the manager loaded or expanded, expands when loading fails, and stops
		 * the spinner on an expansion error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			// Installs a playlist loaded from the file, keeping the current modes, syncing the
			// service and redrawing the controls.
			if ("com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				// Whether the service plays our playlist (or has none set)
				boolean servicePlaylistIsCurrentPlaylist = true;

				// The check compares against the playlist in use before the swap; it is true when
				// the service has no playlist or holds this one. A missing service gives false, so
				// the setPlaylist call below never runs on a null service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					servicePlaylistIsCurrentPlaylist = false;
				}

				// Get the current repeat mode
				repeatMode = getRepeatMode();

				// Get the current shuffle mode
				shuffleMode = getShuffleMode();

				// Get the playlist loaded from a file
				loadedPlaylist = Audio620142_PlaylistManager.getCurrentPlaylist();
				// When the manager has no current playlist, the broadcast leaves the UI unchanged.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Apply the current repeat mode and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before the adapter update so the service's current
					// track is selected in the new playlist first.
					syncServicePlaylist(playlist);

					// Refresh the attached PlaylistAdapter with the new playlist
					refreshPlaylistList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back through the manager.
					savePlaylist();

					// The service gets the new playlist when it held the old one or none, which
					// also covers the case where syncServicePlaylist returned early.
					if (servicePlaylistIsCurrentPlaylist) {
						// Set the playlist on the service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the progress seek bar and time
					updateSeekBar();

					// Blink the current time while playback is paused
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The load failed so expand the playlist again
				expandPlaylist();
			} else if ("com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist expandedPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				// Whether the service plays our playlist (or has none set)
				boolean servicePlaylistIsCurrentPlaylist = true;

				// Same check as for a load. After expansion the playlist isn't saved again here,
				// since the expand request already asked the manager to save.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					servicePlaylistIsCurrentPlaylist = false;
				}

				// Get the current repeat mode
				repeatMode = getRepeatMode();

				// Get the current shuffle mode
				shuffleMode = getShuffleMode();

				// Get the expanded playlist
				expandedPlaylist = Audio620142_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					// Apply the current repeat mode and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the attached PlaylistAdapter with the new playlist
					refreshPlaylistList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (servicePlaylistIsCurrentPlaylist) {
						// Set the playlist on the service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stop the refresh animation
				stopRefreshAnimation();
			} else if ("com.EvleVex.Audio620142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.EvleVex.Audio620142.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status;
				PlaylistStatus playlistStatus;

				// Handle playlist error
				status = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is
				// acted on, by stopping the spinner started in expandPlaylist.
				if (status != null) {
					playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Stop the refresh animation
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

}
