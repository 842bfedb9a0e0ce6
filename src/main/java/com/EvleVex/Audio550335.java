/*
 * Shows one fixed audio playlist with playback controls. It drives a bound AudioService through
 * start intents and keeps each row's cache state in step with a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Audio550335_PlaylistManager. That manager reports back through local broadcasts that
 * PlaylistManagerReceiver handles, and both routes end in refreshPlaylistView. onStart binds both
 * services and registers three receivers, and onStop undoes each step, so connection callbacks and
 * broadcasts reach the activity only between those two calls. Shuffle and repeat modes are stored
 * in shared preferences and copied onto both the activity's playlist and the service's playlist.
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

public class Audio550335 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity uses the same checker in isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background colour from onToolbarSwatchReady; it is painted onto the music controls bar.
	 */
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
	 * in the instance state, and is compared with the no_track string to decide whether the title
	 * may be overwritten.
	 */
	private String statusText;
	/**
	 * Set when the audio connection is made and cleared in onDestroy. The value read from the
	 * binder may be null, so every use checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Latest cache sync task. It is started from the cache connection and from
	 * refreshPlaylistView, and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and reapplied
	 * in onPrepareDialog so a recreated dialog reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings are filled by fillTrackInfo, read by onPrepareDialog for dialog 2 and
	 * carried across recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. A non-null value in the saved
	 * state tells onCreate that a dialog was up.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch. It is cancelled when progress dialog 3 is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml to skip a remote info fetch for a URL. It is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) rather than
	 * being built in place. It decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and a service exist. Whichever of
	 * onServiceConnected and refreshPlaylistView first sees both consumes it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and kept null when the refresh item is removed. The
	 * spinner methods check it before touching the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start the spinner later.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept. It is set for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while track info dialog 2 should be shown. Its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name id has not been looked up yet; onCreate fills it in.
	 */
	int appNameId = -1;
	/**
	 * Pending ringtone type (1 ringtone, 2 notification, 3 alarm) and row, held across the
	 * permission dialog or the write-settings screen. -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both tints start at this value until applyToolbarColors replaces them from the theme or the
	 * toolbar swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound follows the audio connection. bindRequested stops onStart and playTrack from
	 * binding a second time while a bind is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu and toolbar items appear, and they are checked again
	 * when an item is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the next blink tick will apply to the current-time text.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with no looper argument, so it posts to the thread that built the activity.
	 * showTrackInfo and onPrepareDialog use it to run dialog work later.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, adopts the service's playlist when it is the same list. Otherwise it gives the
	 * service this playlist without starting playback, then starts any requested auto-play only
	 * when doing so will not interrupt another session.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Called when the connection with the AudioService is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The reference held by the binder may yield null, which is why the following blocks
			// check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();

			// Reconnecting to a service that is paused on this playlist resumes the blinking
			// position text.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist playlistInService = audioService.getPlaylist();
				if (playlistInService != null && playlistInService.size() != 0) {
					if (playlist.isSameAs(playlistInService)) {
						// Taking the service's instance makes the list show the current index and
						// state of the session that is actually playing.
						playlist = playlistInService;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistInService);
						}
					}
				} else {
					// The service has no playlist or an empty one: it receives this one with a
					// zero start position and auto-play off, so it stays idle.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Playback may start only when the service is stopped, or is paused on another
				// playlist. Example: paused on this same playlist gives canStart false, so the
				// paused track is left alone.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack( autoPlayTrack );
					}
					// Cleared even when nothing started, so the launching intent's track is tried
					// only once.
					autoPlayTrack = -1;

					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					if (canStart) {
						playTrack( 0 );
					}
					pendingAutoPlay = false;
				}
			}
			updateModeIndicators();
		}

		// Called when the connection with the AudioService is lost
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, it points the cache service at the shared cache file, hands it the activity's
	 * own cache file through mergeAndDelete, then starts a sync of row cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the AudioCacheService is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Audio550335_cache.dat" );
			cacheTask = new CacheSyncTask();
			// The activity must be set before execute because doInBackground reads the playlist
			// and both services through it.
			cacheTask.activity = Audio550335.this;
			cacheTask.execute();
		}

		// Called when the connection with the AudioCacheService is lost
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache session is dropped together with the binding.
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, which makes a paused
	 * position blink. stopTitleBlink stops the ticks and makes the text visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service. It posts itself again one second
	 * later only while the service is playing, so a pause or stop ends the loop. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				final int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text. Example: title "Song", album "A", artist "B", no year gives "Song (A,
	 * B)". A remote item then gets a space and its URI added. With no title the URI alone is used.
	 * The result is finally formatted through listening_to.
	 */
	private String describeItem(AudioItem item) {
		String metadata = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					metadata += itemTitle + " (";

					if (hasAlbum) {
						metadata += album;
						if (hasArtist) {
							metadata += ", " + artist;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasArtist) {
						metadata += artist;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}
					metadata += ")";
				} else {
					metadata = itemTitle;
				}

				if (item.isRemote()) {
					if (metadata.length() > 0) {
						metadata += " ";
					}
					metadata += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					metadata = item.uri;
				}
			}
		}
		metadata = getString(R.string.listening_to, metadata);
		return metadata;
	}

	/**
	 * Stores the pending type and row first, because the permission result arrives later and reads
	 * them back. If storage write permission is missing, it shows a rationale dialog or asks
	 * directly, using the type as the request code. Otherwise it sets the sound at once and clears
	 * the pending state.
	 */
	private void setTypeWithPermission( final int ringtoneType, final int trackIndex ) {
		permissionRequestCode = ringtoneType;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored type, so
								// onRequestPermissionsResult maps it back to the matching
								// RingtoneManager type.
								ActivityCompat.requestPermissions(Audio550335.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							default:
								// The negative button drops the pending request.
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog with back or a touch outside also drops the
						// pending request.
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog( message, clickListener, cancelListener );
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (ringtoneType) {
				case 1:
					setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request is complete here, so nothing stays pending.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.EvleVex.Audio550335.PlaylistManager.action.LOAD", null, this, Audio550335_PlaylistManager.class);

		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550335_playlist.json" );
		intent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Fills the dialog fields from a stream status result. With a non-empty song title, the title
	 * becomes the item title, two line separators, then the song title. The stream text has five
	 * lines: status, current and unique listeners, peak, maximum and bitrate.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 result) {
		String trackInfoShoutcast_;
		// The result is compared by reference with TrackInfo2.empty(), so only that exact object
		// counts as empty.
		if (result != null && result != TrackInfo2.empty()) {
			String line_separator = System.getProperty("line.separator");

			trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + line_separator + line_separator + result.getSongTitle()
					: item.title;

			String statusString = getString(
					result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

			trackInfoShoutcast_ = statusString + line_separator
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line_separator
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + line_separator
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + line_separator
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast_ = "";
		}

		trackInfoShoutcast = trackInfoShoutcast_;
		// Artist, album and year are set to empty strings, so onPrepareDialog hides those
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and item first, so the cancel listener of dialog 3 no longer acts on a
	 * finished fetch. The dialog swap is posted to the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog before showing the info dialog, so it is not
					// restored later. Resetting the scroll makes new info open at the top.
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the primary colour. SEQUENTIAL and any
	 * other value reset the icon and tint it with the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, persists it under
	 * "PLAYLIST_MODE" and shows the optional toast. Turning shuffle on shuffles the local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from the local one.
				// If it is the same instance, or already matches after the local shuffle, it is
				// not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator( mode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value right away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK uses the repeat-one icon. Only OFF
	 * gets the secondary tint; the two active modes are tinted with the primary colour at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;

			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, updates the indicator and persists
	 * it under "REPEAT_MODE". Callers pass a null message for menu picks, so no toast is shown
	 * then.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator( mode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener serves yes and no and tells them apart by its which argument. Back
	 * or a touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener( cancelListener )
				.create().show();
	}

	/**
	 * Shows pause only when playback is running and the service holds this playlist. Otherwise
	 * play is shown. Button views are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * the file at the path the cache service gives for that name.
	 */
	private boolean isCachedFileExisting(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getFilePath( fileName ) ).exists();
	}

	/**
	 * True for any non-null URL that differs from lastBadUrl. When lastBadUrl is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewHtml(String itemUrl) {
		return (itemUrl != null && !itemUrl.equals(lastBadUrl));
	}

	/**
	 * Remembers the pending type and row, then offers the system write-settings screen.
	 * onActivityResult with request code 50 picks the request up again.
	 */
	private void requestWriteSettings( final int ringtoneType, final int trackIndex ) {
		permissionRequestCode = ringtoneType;
		permissionTrackIndex = trackIndex;

		String message = getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EvleVex"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Gives the service a freshly loaded playlist without losing its place. If the service holds a
	 * list that does not match ours and is not the same list as the loaded one, the method returns
	 * and leaves the service alone. If it is the same list, the service's current track is carried
	 * over to the loaded list.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(loadedPlaylist)) {
					return;
				}
				// keep the track that the service is on
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only if it still points at the service's
				// current item. Otherwise the current item is searched for in the loaded list,
				// first as an item and then by URI. If it is not found, the index is -1 and is not
				// applied.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem activeItem = audioService.getCurrentItem();
					if (activeItem != null) {
						index = loadedPlaylist.indexOf(activeItem);
						if (index == -1) {
							index = loadedPlaylist.indexOfUri(activeItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(index)) {
					loadedPlaylist.setCurrentIndex(index);
				}
			}
			// The loaded list takes the service's playback state, so the rows show whether a track
			// is playing or paused.
			loadedPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Reuses one Toast, so a quick series of messages replaces the text instead of queueing
	 * several toasts.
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

	/**
	 * A colour of -1 means the primary tint is taken from the toolbar theme; with no toolbar theme
	 * the current primary tint stays. The secondary tint is derived from the primary tint through
	 * the theme, or equals it when no theme exists. Controls and texts get the primary tint, and
	 * the two mode indicators get the secondary tint.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the row is valid, the track is
	 * not a live stream, and, for ringtones, that the device has telephony. It then hands the
	 * item, the playlist folder and the type to SetRingtoneService. Each failed check shows its
	 * own toast.
	 */
	private void setSystemSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				boolean isValid = playlist.isValidIndex(trackIndex);
				AudioItem item = (isValid) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type) ), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type) ), Toast.LENGTH_LONG).show();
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
	 * Moves the local cursor first, then plays only if the adapter has an item at the index and a
	 * service is known. Clearing trackTitleView makes updateControls look up the title view again
	 * and refresh it. When the service is not bound, it binds with the same intent and returns;
	 * the connection callback updates the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EvleVex.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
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
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws
	 * IllegalArgumentException; the callers here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf( type ) ));
		}
		return getString(id);
	}

	/**
	 * The text is stored before the view check, so it survives in the saved state even when the
	 * controls are absent.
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
	 * Builds an expander with this playlist's id, the saved modes and this class as owner, then
	 * asks the playlist manager to expand it from the four resource arrays. The expander must be
	 * handed over through the static setter before the service starts. The result arrives as a
	 * PLAYLIST_EXPANDED broadcast, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.EvleVex.Audio550335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550335_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		playlistExpander.id = "Audio550335/playlist_41";
		playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();

		playlistExpander.ownerClassName = getClass().getName();

		Audio550335_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );   // pass playlist to playlist manager

		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550335_track_files);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550335_track_titles);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550335_track_descriptions);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550335_track_types);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550335_playlist.json" );
		// The manager is told to save after expanding, so the receiver's expanded branch does not
		// call savePlaylist itself.
		intent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist, then restores
	 * the scroll position. The auto-play steps below match onServiceConnected. When the playlist
	 * or service is still missing, the auto-play requests stay untouched for the connection
	 * callback to use.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550335));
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
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as canStart: start only if the service is stopped, or paused on a
				// different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
			}
			else {
				return;    // don't set pendingAutoPlay to false
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Named preferences shared by every activity that opens this name, which makes the modes
	 * app-wide. List position uses getPreferences instead, which belongs to this activity alone.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EvleVex.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode falls back to OFF when the key is absent, so the playlist and service
	 * fallbacks here run only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat, the saved value or its SEQUENTIAL default wins, and the other sources
		// are consulted only when the preferences are null.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Enum valueOf throws IllegalArgumentException if the stored string is not one of the
		// RepeatMode names.
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name() )) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() )) : null;
	}

	/**
	 * Scrolls to the row index that saveListState stored under "listIndex", or to row 0 if none
	 * was stored.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int topIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and it is stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			// remember where list is scrolled to
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// Along with the scroll index, it records the playlist's player state and
						// current track.
						prefsEditor.putString("playerState", playlist.playerState.name() );
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar lazily, then zeroes it and the current-time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when both exist and the service's playlist is the same list as this one. Most
	 * control code checks this before acting on the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ));
	}

	/**
	 * From API 23 (M) writing system settings needs the user's grant. Before that it returns true.
	 */
	private boolean canWriteSettings() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		}

		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony, so the ringtone option still appears.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar again on each call. When this playlist is not the one the service is
	 * playing, everything is reset to "no track" and the method returns. Otherwise it loads
	 * duration, position and title from the service. The title is replaced only when the view was
	 * reset or shows no_track, so text set by broadcasts is not overwritten.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle( getString(R.string.no_track) );
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null || statusText == null || statusText.equals( getString(R.string.no_track) )) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			final int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			final int duration = audioService.getDuration();
			// A duration of -1 shows "0:00". Example: 185000 ms is formatted by TimeFormat.
			setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

			if (audioService.isPlaying()) {
				// Restarts the one-second progress loop, which stops on its own when playback
				// stops.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. The service seeks only when it holds this playlist, but
				// the time text follows the thumb either way.
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands the current playlist to the manager through the static setter, then starts the SAVE
	 * action. The PLAYLIST_SAVED broadcast needs no handling in the receiver.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.EvleVex.Audio550335.PlaylistManager.action.SAVE", null, this, Audio550335_PlaylistManager.class);
		intent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio550335_playlist.json" );
		Audio550335_PlaylistManager.setCurrentPlaylist( playlist );   // pass playlist to playlist manager
		startService(intent);
	}

	/**
	 * Reads the saved modes, not the playlist's own fields, so the icons match the stored
	 * preferences.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// A negative position, such as the -1 RecyclerView uses for no position, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action and the item id carries the row, and onContextItemSelected
	 * reads both. Ringtone is offered only on devices with telephony. Track info is offered only
	 * when the row has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio550335_activity_title );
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
		// Uses the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 50 is the write-settings screen opened by requestWriteSettings. If the user granted
		// the permission, the flow continues with the storage permission step. Otherwise the
		// pending request is dropped.
		if( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setTypeWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index (0 when there is no playlist) to the service. Prev
	 * and next go to the service only when it is playing this playlist; otherwise they move the
	 * local cursor and refresh the rows without starting playback. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service receives the current playlist before each play, so a list loaded
				// since the last play is the one that plays.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next( Playlist.AdvanceReason.MANUAL );

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
			}
			else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * An item id of -1 has no row and goes to the superclass. Group 6 opens progress dialog 3,
	 * whose onPrepareDialog starts the info fetch. Groups 1 to 3 first ask for write-settings
	 * access when needed, then for storage permission. Group 4 shares the row's description as
	 * plain text.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		final int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					trackInfoItem = item;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if( canWriteSettings() ) {
						setTypeWithPermission(1, itemId);
					}
					else {
						requestWriteSettings(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if( canWriteSettings() ) {
						setTypeWithPermission(2, itemId);
					}
					else {
						requestWriteSettings(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if( canWriteSettings() ) {
						setTypeWithPermission(3, itemId);
					}
					else {
						requestWriteSettings(3, itemId);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String itemDescription = describeItem(item);
							// describeItem's result is checked for empty text; the fallback shares
							// the app name through the same listening_to format.
							if (itemDescription.length() == 0) {
								itemDescription = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId) );
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity( intent );
					}
				}
				break;
			// Downloads the row and plays it when the download finishes. The play intent carries
			// the track index, playlist id, manager action prefix, title and a pending intent that
			// reloads the saved playlist. It goes to the bound cache service, or, when that is not
			// bound, to a DOWNLOAD start intent.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						// Each PendingIntent gets its own code from IdGenerator.next(), so the
						// system does not treat the play intent and the load intent as one.
						int requestCode = IdGenerator.next();
						Playlist currentList = playlist;
						String itemTitle = audioItem.title;

						final Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);

						if (currentList != null) {
							playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", currentList.id);
						}
						playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", Audio550335_PlaylistManager.getActionPrefix());

						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.EvleVex.extra.TITLE", itemTitle);
						}

						final Intent loadPlaylistIntent = Audio550335_PlaylistManager.createLoadIntent(this, "Audio550335_playlist.json");
						// FLAG_IMMUTABLE stops the holder of the pending intent from changing its
						// extras.
						playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent );
							}
							else {
								Intent downloadIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			// Downloads a cacheable, non-live row without auto-play, either through the bound
			// service or through a DOWNLOAD start intent.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.download( audioItem.uri );
						}
					}
				}
			}
			break;
			case 13: {
				// Cancelling needs the bound cache service; without it the pick does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: {
				// Pause (16) and stop (17) act only on the row that is the current track of the
				// playlist the service is playing. Any other row is ignored.
				if (audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 17: {
				if (audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			// Restarts a row from position 0. For the track that is playing, the service seeks to
			// 0 and the stored progress is reset. For other rows only the stored progress is
			// reset, which needs the cache service. The rows are refreshed only when something
			// changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo( 0 );
						if (audioCacheService != null) {
							audioCacheService.setItemProgress( playlist.getUri(itemId), 0 );
						}
						needRefresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Deletes the row's cached file through the bound service, or through a DELETE start
			// intent when the service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EvleVex.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCached( audioItem.uri );
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons and list, and restores dialog and status state.
	 * It then gets the playlist in one of three ways: build it from resources, ask the manager to
	 * load it, or wait for a load already running. Toolbar colours come from the theme until a
	 * swatch arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingDialog = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio550335_activity_title);

		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ids inside the inflated layout, so findViewById still finds the play
			// and time views.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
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

		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if (appNameId == -1) {
			appNameId = AppConfig.getAppNameId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// Keys read here match the ones written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (trackInfoItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString( "StatusText" );
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// decide how to initialize activity based on intent extras
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1);
			// autoPlayTrack is consumed later by onServiceConnected or refreshPlaylistView,
			// whichever has both the playlist and the service.
			intent.getBooleanExtra( "fromNotification", false );
		}
		pendingAutoPlay = false;

		// If the manager is already loading or expanding, for example across a rotation, no new
		// request starts and the result comes through the receiver.
		final boolean isLoadingOrExpanding = Audio550335_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			// determine whether to use single-load playlist or expand
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio550335_track_types, R.array.Audio550335_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// 86400000 ms is 24 hours. When a track info dialog was showing or being fetched,
				// 0 is passed instead.
				final long maxAgeMillis = (!showingTrackInfo && !showingDialog) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);  // try to load from single-load playlist file
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
				playlistExpander.id = "Audio550335/playlist_41";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources( this, R.array.Audio550335_track_files,
						R.array.Audio550335_track_titles, R.array.Audio550335_track_descriptions, R.array.Audio550335_track_types );
				loadedExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();

				loadedExpander.ownerClassName = getClass().getName();

				// A non-expandable playlist is built right here, so no manager broadcast follows.
				playlist = loadedExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// A recreated activity keeps the expandability flag it restored. Only a fresh start
			// computes it again.
			if (savedInstanceState == null) {
				// determine whether to use single-load playlist or expand
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio550335_track_types, R.array.Audio550335_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion already in progress shows the spinner, or defers it until the menu
			// exists.
			if (Audio550335_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout );

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info, and both its OK button and its cancel clear showingTrackInfo so
	 * the dialog is not restored. Dialog 3 is the indeterminate progress shown while info is
	 * fetched. Cancelling it cancels the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the action bar, or removed when sharing is off. The refresh
	 * item is kept only for expandable playlists, and a spinner requested earlier is started now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any running info fetch so it does not report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position, then expands the playlist again from resources. Repeat
	 * picks need a playlist. Shuffle picks apply the mode but leave handled false, so the
	 * superclass also sees the item and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;

		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				} else {
					handled = false;
				}
				break;
			// Prefers the service's now-playing text plus the remote URI. Without a service track
			// it uses describeItem on the playlist's current item, and falls back to the app name
			// when both are empty.
			case R.id.share: {
				String statusText = "";
				if (audioService != null && audioService.hasTrack()) {
					String activeTrack = audioService.getNowPlayingText();
					if (activeTrack != null && activeTrack.length() > 0 && ( !activeTrack.equals(getString(R.string.no_track)) )) {
						statusText = getString(R.string.listening_to, activeTrack);
					}
					AudioItem activeItem = audioService.getCurrentItem();
					if (activeItem != null && activeItem.isRemote()) {
						if (statusText.length() > 0) {
							statusText += " ";
						}
						statusText += activeItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					statusText = describeItem(playlist.getCurrentItem());
				}
				if (statusText.length() == 0) {
					statusText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId) );
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity( intent );
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the list position for restoreListPosition on the next playlist refresh.
		saveListState();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, and each empty section's heading, line and
	 * text are hidden. Dialog 3 starts the fetch that matches the item: remote info for live
	 * streams, asset info for packaged files, stream info otherwise. Each path ends in
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(
							(trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if (artistLine != null) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if (artistText != null) {
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility( View.GONE );
					}
					if (artistLine != null) {
						artistLine.setVisibility( View.GONE );
					}
					if (artistText != null) {
						artistText.setVisibility( View.GONE );
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if (albumLine != null) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if (albumText != null) {
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility( View.GONE );
					}
					if (albumLine != null) {
						albumLine.setVisibility( View.GONE );
					}
					if (albumText != null) {
						albumText.setVisibility( View.GONE );
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if (yearLine != null) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if (yearText != null) {
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility( View.GONE );
					}
					if (yearLine != null) {
						yearLine.setVisibility( View.GONE );
					}
					if (yearText != null) {
						yearText.setVisibility( View.GONE );
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if (shoutcastText != null) {
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility( View.GONE );
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility( View.GONE );
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility( View.GONE );
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if (descriptionText != null) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// text. Scrolling before layout would have no room to move into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility( View.GONE );
					}
					if (descriptionText != null) {
						descriptionText.setVisibility( View.GONE );
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream whose URL is not lastBadUrl gets a remote info fetch. A stream
				// with that URL goes straight to the dialog with empty info.
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						final RemoteInfoTask.ResultListener listener = new Audio550335$16(this, item);
						final RemoteInfoTask fetcher = new RemoteInfoTask(listener);
						trackInfoTask = fetcher;
						fetcher.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo( item, TrackInfo2.empty() );
					return;
				}

				trackInfoItem = item;
				final TrackInfoListener listener = new Audio550335$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset path example: folder "audio" and URI "a.mp3" give "audio/a.mp3". A
						// null or empty folder leaves the URI as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio550335$18(this, item));
						}
						return;
					}
				}
				StreamInfoTask urlTask = new StreamInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// With no item recorded, a follow-up is posted to the handler without any fetch.
			if (handler != null) {
				handler.post(new Audio550335$19(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
		if (shuffleModeItem != null) {
			final SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();

				// decide which menu item to check
				final int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem selectedItem = shuffleModeSubmenu.findItem(id);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
		if (repeatModeItem != null) {
			final SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();

				// decide which menu item to check
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem selectedItem = repeatModeSubmenu.findItem(id);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the stored sound type, 1 to 3. If the first result is granted, the sound
	 * is set for the remembered row. The pending state is cleared in every case, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSystemSound( permissionTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSystemSound( permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSystemSound( permissionTrackIndex, RingtoneManager.TYPE_ALARM );
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * For expandable playlists, it rereads the manager's status. EXPANDED triggers a fresh expand,
	 * and SAVED reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio550335_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
		// onPause resets this flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise
		// onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a bind is already done or pending, binds
	 * the cache service, and registers the three local receivers. updateControls runs right away,
	 * so the controls show a reset state until the connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent( "com.EvleVex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register service receivers
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceRcvrFilter = new IntentFilter( "com.EvleVex.broadcast.STATE_CHANGED" );
			audioServiceRcvrFilter.addAction( "com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceRcvrFilter.addAction( "com.EvleVex.broadcast.POSITION_CHANGED" );
			audioServiceRcvrFilter.addAction( "com.EvleVex.broadcast.TRACK_CHANGED" );
			audioServiceRcvrFilter.addAction( "com.EvleVex.broadcast.ERROR" );
			audioServiceRcvrFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// The receivers are registered only when their field is null. onStop unregisters them
			// and sets the fields to null, so each start registers once.
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, audioServiceRcvrFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter setRingtoneRcvrFilter = new IntentFilter( "com.EvleVex.SetRingtoneService.RINGTONE_SET" );
			setRingtoneRcvrFilter.addAction( "com.EvleVex.SetRingtoneService.ERROR" );
			setRingtoneRcvrFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver( setRingtoneReceiver, setRingtoneRcvrFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerRcvrFilter = new IntentFilter( "com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistManagerRcvrFilter.addAction( "com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistManagerRcvrFilter.addAction( "com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistManagerRcvrFilter.addAction( "com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistManagerRcvrFilter.addAction( "com.EvleVex.Audio550335.PlaylistManager.broadcast.ERROR" );
			playlistManagerRcvrFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver( playlistManagerReceiver, playlistManagerRcvrFilter);
			}
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, then cancels the
	 * cache sync, unbinds both services and unregisters the receivers. Cached view references are
	 * dropped so the next updateControls looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio550335_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no swatch background, so only the tints change. applyToolbarColors treats a -1
		// text colour as a request to use the theme colour.
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.EvleVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.EvleVex.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. Loaded or expanded lists replace the local one, take
	 * the saved modes and are synced into the service. A list that cannot be loaded is expanded
	 * instead. An expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares the service with the
				// old list. It is true when the service has no playlist or holds the old one.
				boolean same = (audioService != null)
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio550335_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );
					refreshPlaylistView();
					updateModeIndicators();

					// A loaded list is saved again at once. The expanded branch below skips this
					// because the expand request asked the manager to save.
					savePlaylist();
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			}
			else if ("com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Falling back to an expand produces a PLAYLIST_EXPANDED broadcast later.
				expandPlaylist();    // could not be loaded, expand it
			} else if ("com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean same = (audioService != null)
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio550335_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );
					refreshPlaylistView();
					updateModeIndicators();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if (!"com.EvleVex.Audio550335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.EvleVex.Audio550335.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String playlistStatus = intent.getStringExtra( "com.EvleVex.PlaylistManager.extra.STATUS" );
				if (playlistStatus != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Updates the controls from the audio service's broadcasts, and drops every broadcast unless
	 * the service is playing this playlist. State changes switch the buttons and blinking, then
	 * refresh the rows. Position, now-playing text and error messages go to the seek bar and
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action) ) {
				final String stateText = intent.getStringExtra( "com.EvleVex.extra.STATE" );
				intent.getIntExtra( "com.EvleVex.extra.PLAYER_TYPE", 0 );
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// On stop, the title is blanked unless it already reads no_track.
						if (statusText != null && !statusText.equals( getString(R.string.no_track) ) ) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.EvleVex.broadcast.POSITION_CHANGED".equals(action) ) {
				if (seekBar != null) {
					final int position = intent.getIntExtra( "com.EvleVex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ( "com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlaying = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows no_track. When the service is stopped and the title
				// shows something other than no_track, the title is blanked instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals( getString(R.string.no_track) )) {
					nowPlaying = "";
				}
				setTrackTitle( nowPlaying );
			}
			else if (!"com.EvleVex.broadcast.TRACK_CHANGED".equals(action)
					&& "com.EvleVex.broadcast.ERROR".equals(action)) {
				// Error text replaces the title when the broadcast carries a message.
				final String error = intent.getStringExtra( "com.EvleVex.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle( error );
				}
			}
		}
	}

	// brings the cache state of each playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute; doInBackground reads the playlist, both services and
		 * file checks through it.
		 */
		Audio550335 activity;

		/**
		 * Runs off the main thread and checks isCancelled between rows. A downloaded flag whose
		 * file is gone, or with caching off, is cleared. A DOWNLOADED state without the flag is
		 * either confirmed or reset to NONE. With the audio service known, QUEUED rows are
		 * downloaded when auto-download is on, stale PLAYING or STREAMING rows become STOPPED, and
		 * the active row mirrors the service. It returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentList = activity.playlist;
			boolean syncModel = false;
			if (currentList != null && activity.audioCacheService != null) {
				boolean useCache = CachePrefs.isCacheEnabled();
				boolean autoQueue = CachePrefs.isAutoDownloadEnabled();

				final AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean playingCurrent = activity.playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, the active item is
					// AudioItem.empty(), so no row in this list counts as active.
					AudioItem activeItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemId = audioItem.uri;
							boolean isActiveItem = AudioItem.areSame(audioItem, activeItem);
							if (activity.audioCacheService.containsItem(itemId)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
								if (cacheItem.downloaded) {
									if (!(useCache && activity.isCachedFileExisting(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(itemId, false);
										syncModel = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (useCache && activity.isCachedFileExisting(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(itemId, true);
									}
									else {
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
									syncModel = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (autoQueue && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingCurrent || !isActiveItem)) {
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
									syncModel = true;
								}
							}

							// sync status with audio service for this item
							if (playingCurrent && isActiveItem) {
								if (audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(itemId,
											audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									syncModel = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
									syncModel = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the downloaded flag and the file checks are
					// reconciled; playback states are left as they are.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemId = audioItem.uri;
							if (activity.audioCacheService.containsItem(itemId)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
								if (cacheItem.downloaded) {
									if (useCache && activity.isCachedFileExisting(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(itemId, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useCache && activity.isCachedFileExisting(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(itemId, true);
									}
									else {
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
								}
								syncModel = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return syncModel;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean needSave = (Boolean) result;
			if (!isCancelled() && needSave && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
