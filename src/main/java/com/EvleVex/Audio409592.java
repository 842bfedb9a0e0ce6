/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives a bound AudioService by
 * sending intents with its play, pause, stop, next and previous actions, and mirrors the player's
 * state, position and now-playing text from local broadcasts. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved by the Audio409592_PlaylistManager service,
 * whose broadcasts hand the result back through its static current playlist. onStart binds the
 * player and cache services and registers three receivers, and onStop saves, unbinds and
 * unregisters, so code between those calls checks each service reference for null. Shuffle and
 * repeat modes persist in shared preferences. The context menu sets tones after two permission
 * steps, shares text, manages cached downloads and opens a track-info dialog.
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

public class Audio409592 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen is reachable
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	private static boolean firstLaunch = true;
	/**
	 * Reused by showToast: setText plus show on one Toast replaces the message on screen instead
	 * of stacking a second toast.
	 */
	private Toast toast;
	/**
	 * Keeps the constructor's value until applyThemeColors sets it; it tints the transport
	 * buttons, times and title, and marks the active shuffle or repeat state.
	 */
	private int primaryColor;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyThemeColors starts it equal to
	 * primaryColor and then derives it from the toolbar theme.
	 */
	private int secondaryColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected; bindRequested stops onStart and
	 * playTrack from issuing a second bind while one is pending, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Carries the tone request across the settings screen and the permission dialog: 1 ringtone, 2
	 * notification, 3 alarm; -1 means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * List index of the item the pending tone request applies to, or -1.
	 */
	private int pendingItemIndex = -1;
	/**
	 * A Handler made with no looper argument attaches to the constructing thread's looper, here
	 * the main thread, so posted runnables can touch views.
	 */
	private final Handler handler;
	/**
	 * The CacheSyncTask most recently started; refreshList and the cache connection replace it,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private CacheSession cacheSession;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean showShareAsAction;
	private PlayerType playerType;
	/**
	 * Index from the launch intent's AutoPlayTrack extra, or -1; refreshList or onServiceConnected
	 * consumes it once both a playlist and a service exist.
	 */
	private int autoPlayTrack;
	private boolean autoPlayPending;
	/**
	 * Handle on the refresh menu item whose action view is expanded while the playlist manager
	 * works; null when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh item in the menu; onCreate sets it for expandable playlists and it
	 * survives rotation in the saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * The last text passed to setTrackTitle; it survives rotation and is compared with the
	 * no_track string to tell a real title from the empty state.
	 */
	private String statusText;
	/**
	 * Toggled by each blink timer tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private int displayRotation;
	/**
	 * True while dialog 2 shows track info; it and the trackInfo fields below are saved in
	 * onSaveInstanceState so the dialog can be refilled after rotation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info description, captured from the live view on save and
	 * restored by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * A live-stream uri for which onPrepareDialog skips the remote lookup; it is saved and
	 * restored under the key LastBad7Html.
	 */
	volatile String lastBadUrl;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 shows; a non-null value restored in
	 * onCreate counts as restoring track info.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
	 */
	private boolean configChanging;
	/**
	 * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
	 * the animation once it has the refresh item.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * -1 until onCreate resolves it through AppConfig; used for the app name in share text when
	 * nothing else is available.
	 */
	int appNameId;
	private int toolbarSwatch;

	static  {
		parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * appNameId -1 means not resolved yet; onCreate fills it in. autoPlayTrack -1 means no track
	 * requested.
	 */
	public Audio409592() {
		this.appNameId = -1;
		this.toast = null;
		// Both tints start equal; applyThemeColors replaces them at the end of onCreate unless the
		// theme has no toolbar_theme attribute.
		this.primaryColor = -536870913;
		this.secondaryColor = -536870913;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.showShareAsAction = true;
		this.playerType = PlayerType.STREAM;
		this.autoPlayTrack = -1;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
	}

	/**
	 * Builds the share text from the title, then a parenthesised, comma-separated list of
	 * whichever of album, artist and year are non-empty, then the uri for remote items. Example:
	 * title "Song", no album, artist "Band", year "1999", local item gives "Song (Band, 1999)". An
	 * untitled item falls back to its uri, and an item with neither fills the listening_to
	 * template with an empty string.
	 */
	private String getListeningToText(AudioItem item) {
		String itemTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				// Remote items also get their uri after a space, so the shared text carries the
				// address of the stream.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				itemTitle = title;
			}
			else {
				String nowPlaying = item.uri;
				if (nowPlaying != null && nowPlaying.length() > 0) {
					itemTitle = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, itemTitle);
	}

	/**
	 * Second step for setting a tone: stores the request, then checks WRITE_EXTERNAL_STORAGE. When
	 * it is missing, a rationale dialog comes first if the platform asks for one, otherwise the
	 * request goes out directly, and onRequestPermissionsResult finishes the job with
	 * pendingItemIndex. When it is granted, setRingtone runs at once.
	 */
	private void setRingtoneAfterPermission(int requestCode, int itemIndex) {
		this.pendingPermissionCode = requestCode;
		this.pendingItemIndex = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		int result = ContextCompat.checkSelfPermission(this, permission);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio409592.this.pendingPermissionCode = -1;
								Audio409592.this.pendingItemIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored tone code doubles as the permission request code, so
								// onRequestPermissionsResult can map it back to a tone type.
								ActivityCompat.requestPermissions(Audio409592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio409592.this.pendingPermissionCode);
								return;
							default:
								Audio409592.this.pendingPermissionCode = -1;
								Audio409592.this.pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio409592.this.pendingPermissionCode = -1;
						Audio409592.this.pendingItemIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// RingtoneManager types 1, 2 and 4 fit in a byte; request code 3 maps to TYPE_ALARM,
			// whose value is 4.
			byte ringtoneType;
			switch (requestCode) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					this.setRingtone(itemIndex, ringtoneType);
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					this.setRingtone(itemIndex, ringtoneType);
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					this.setRingtone(itemIndex, ringtoneType);
					break;
				default:
			}

			// Clears pending state on the granted path; on the other paths the dialog callbacks or
			// onRequestPermissionsResult clear it.
			this.pendingPermissionCode = -1;
			this.pendingItemIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
	 * as the MAX_AGE_MILLISECS extra. The result arrives in PlaylistManagerReceiver as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent startIntent = new Intent("com.EvleVex.Audio409592.PlaylistManager.action.LOAD", null, this, Audio409592_PlaylistManager.class);
		startIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409592_playlist.json");
		startIntent.putExtra("com.EvleVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(startIntent);
	}

	/**
	 * Completion path of a track-info fetch: clears the task fields at once, then on the main
	 * thread removes progress dialog 3, fills the trackInfo fields and shows dialog 2, whose views
	 * onPrepareDialog fills from those fields.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.trackInfoTask = null;
		this.gettingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					String infoText = "";
					Audio409592.this.removeDialog(3);
					// TrackInfo2.empty() is compared by reference; for it or null, the dialog
					// shows just the item title and description.
					if (info != null && info != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// With a song title from the server, the title reads the item title, a
							// blank line, then the song title.
							Audio409592.this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						}
						else {
							Audio409592.this.trackInfoTitle = item.title;
						}

						// A status of 0 reads as offline and any other value as online; the
						// listener, peak, max and bitrate lines follow, one per line.
						boolean isOnline = info.status != 0;
						infoText += Audio409592.this.getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline);
						infoText += eol + Audio409592.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
						infoText += eol + Audio409592.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
						infoText += eol + Audio409592.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
						infoText += eol + Audio409592.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
					}
					else {
						Audio409592.this.trackInfoTitle = item.title;
					}

					Audio409592.this.trackInfoShoutcast = infoText;
					// Artist, album and year are emptied so onPrepareDialog hides those rows for
					// this result.
					Audio409592.this.trackInfoArtist = "";
					Audio409592.this.trackInfoAlbum = "";
					Audio409592.this.trackInfoYear = "";
					Audio409592.this.trackInfoDescription = item.description;
					Audio409592.this.trackInfoScrollY = 0;
					Audio409592.this.showingTrackInfo = true;
					Audio409592.this.showDialog(2);
					Audio409592.this.hasNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, persists it under
	 * PLAYLIST_MODE and toasts a non-empty message. Turning shuffle on reshuffles the service list
	 * only when the activity has no list or hasSameOrder reports the two orders differ.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!servicePlaylist.hasSameOrder(this.playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously; getShuffleMode reads this stored value first, so it
				// takes precedence over the playlist's own field.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * SHUFFLE keeps the current icon and takes primaryColor; SEQUENTIAL and any other value reset
	 * the icon and take secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryColor;
					break;
				case SHUFFLE:
					color = this.primaryColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Same pattern as setShuffleMode for repeat: service, activity playlist, indicator, then the
	 * REPEAT_MODE preference and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio409592_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
	 * and are told apart by primary versus secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.primaryColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.primaryColor;
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			// The filter applied here is the one that stays on the indicator for the three known
			// modes.
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Yes and No both go to onClickListener, which tells them apart by the which argument; back or
	 * a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Click dispatch for the transport buttons and the two indicators. When the service plays this
	 * activity's list, actions go to it as startService intents built from its own action strings;
	 * otherwise next and previous just move the local list's cursor for a later play press.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent startIntent;
			int playerType;
			switch (view.getId()) {
				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
					// new state.
					Playlist.RepeatMode mode = this.getRepeatMode();
					switch (mode) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored mode.
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					}
					else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					break;
				default:
					break;
				case R.id.next:
					// Only a service playing this same list is advanced; otherwise the highlighted
					// index moves and the list is redrawn.
					if (this.isPlayingCurrentPlaylist()) {
						startIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(startIntent);
					}
					else if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						// With neither a matching service list nor a local list, the user gets the
						// no-playlist toast.
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.prev:
					if (this.isPlayingCurrentPlaylist()) {
						startIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
						this.startService(startIntent);
					}
					else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.stop:
					if (this.audioService != null) {
						startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(startIntent);
					}
					break;
				case R.id.pause:
					if (this.audioService != null) {
						startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(startIntent);
					}
					break;
				// Hands the activity's list to the service and asks it to play from the start of
				// the list's current track, or index 0 with no list, with player type 0.
				case R.id.play:
					if (this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startPosition = 0;
						startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						int trackIndex = 0;
						if (this.playlist != null) {
							trackIndex = this.playlist.getCurrentIndex();
						}

						startIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", trackIndex);
						playerType = 0;
						startIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", playerType);
						this.startService(startIntent);
						this.getEventName();
						this.getActivityTitleForAnalytics();
					}
			}

		}
	}

	/**
	 * Moves the cursor and asks the service to play itemIndex from position 0. Nothing is sent
	 * when the adapter has no item at that index or no service is connected.
	 */
	private void playTrack(int itemIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(itemIndex);
		}
		else {
			item = null;
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			startIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", itemIndex);
			this.startService(startIntent);
			// Dropping the cached title view makes updatePlaybackUi look it up again and reread
			// the now-playing text instead of keeping the old title.
			this.trackTitleView = null;
			// If not bound, the same play intent is used for the bind, and onServiceConnected then
			// calls updatePlaybackUi.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlaybackUi();
			}
		}

	}

	/**
	 * Ignores null or empty messages; the single Toast is created on first use.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Looks the view up once and caches it; the cache is not cleared in onStop, so the reference
	 * persists while the activity lives.
	 */
	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}

	}

	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}

	}

	/**
	 * Records statusText even when the title view cannot be found, so the text is still saved for
	 * rotation.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}

	}

	/**
	 * A primaryColor of -1 means derive it from the toolbar_theme attribute's themed context; a
	 * theme without that attribute leaves the field unchanged. secondaryColor starts equal to
	 * primary and is derived from it through the same theme. Primary then tints play, pause, prev,
	 * next, the title and both times; secondary tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int primaryColor) {
		int accentResId;
		if (primaryColor == -1) {
			accentResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (accentResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, accentResId));
				this.primaryColor = primaryColor;
			}
		}
		else {
			this.primaryColor = primaryColor;
		}

		this.secondaryColor = this.primaryColor;
		accentResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (accentResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentResId), this.primaryColor);
		}

		// The play and pause buttons are ImageButtons, which are ImageViews, so these casts hold.
		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}

		TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.primaryColor);
		}

		ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Indicators drop to the secondary tint here; the next updateShuffleIndicator or
			// updateRepeatIndicator call recolors the active state.
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.primaryColor);
		}

	}

	/**
	 * Rebuilds the playlist from resource arrays in the playlist manager service. An expander
	 * built without fromResources, carrying the id and current modes, is published as the
	 * manager's current playlist; the four array ids and the JSON filename go in the intent, and
	 * SAVE_AFTER_EXPANDING is set. The result comes back as PLAYLIST_EXPANDED, which stops the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.EvleVex.Audio409592.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio409592_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio409592/playlist_18";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio409592_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio409592_track_files);
		managerIntent.putExtra("com.EvleVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio409592_track_titles);
		managerIntent.putExtra("com.EvleVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio409592_track_descriptions);
		managerIntent.putExtra("com.EvleVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio409592_track_types);
		managerIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409592_playlist.json");
		managerIntent.putExtra("com.EvleVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(managerIntent);
		this.startRefreshAnimation();
	}

	/**
	 * "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		String className = "Audio";
		className = className.toLowerCase();
		return className + "_event";
	}

	/**
	 * Creates the adapter on first use or points the existing one at the new list, scrolls to the
	 * saved position, starts a cache sync when the cache service is bound, then consumes a pending
	 * auto-play.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			RecyclerView.Adapter adapter;
			if (this.recyclerView.getAdapter() == null) {
				adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio409592);
				this.recyclerView.setAdapter(adapter);
			}
			else {
				adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter)adapter).setPlaylist(this.playlist);
				}
			}

			this.restoreListPosition();
			// The list came after the cache service connected: sync it with the cache now.
			if (audioCacheService != null) {
				cacheTask = new CacheSyncTask();
				cacheTask.activity = this;
				cacheTask.execute();
			}
			if (this.playlist != null && this.audioService != null) {
				// The explicit track index takes precedence over autoPlayPending, which would play
				// track 0; both flags are cleared whether or not playback starts.
				if (this.autoPlayTrack >= 0) {
					boolean needPlay = this.playlist.isSameAs(this.audioService.getPlaylist());
					// Parsed as isStopped() or (isPaused() and not the same list); needPlay is
					// true when the lists match, so a pause on this same list is left as is, and
					// so is a service that is playing.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !needPlay) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				}
				else if (this.autoPlayPending) {
					boolean needPlay = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !needPlay) {
						this.playTrack(0);
					}

					this.autoPlayPending = false;
				}
			}
		}

	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenActionReady so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean waitForActionReady;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			waitForActionReady = false;
		}
		else {
			waitForActionReady = true;
		}

		this.startProgressWhenActionReady = waitForActionReady;
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenActionReady = false;
	}

	/**
	 * A fixed preferences name, not tied to this activity class unlike getPreferences used for the
	 * list position, holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		String prefsName = "com.EvleVex.AudioActivity";
		int prefsMode = Context.MODE_PRIVATE;
		return this.getSharedPreferences(prefsName, prefsMode);
	}

	/**
	 * loadRepeatMode returns OFF when nothing is stored and is non-null whenever getPrefs returns
	 * a non-null object, so the playlist and service fallbacks run only when getPrefs gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.loadRepeatMode();

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPrefs();

		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		return repeatMode;
	}

	/**
	 * True only when a service is connected, a list exists and the service's list is the same as
	 * this one; most UI updates are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Like getRepeatMode: the stored PLAYLIST_MODE value, SEQUENTIAL by default, wins over the
	 * playlist and service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.loadShuffleMode();

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return shuffleMode;
	}

	/**
	 * Reads listIndex written by saveListPosition from this activity's own preferences; 0 when
	 * nothing was saved.
	 */
	private void restoreListPosition() {
		int listIndex = 0;
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	/**
	 * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
	 * fully visible, plus the playlist's player state and current track. Runs in onPause and
	 * before a refresh.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = 0;
			listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so it reports true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false, which hides the ringtone entry and refuses ringtones in setRingtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False without a bound cache service or a file name; otherwise asks the cache service for the
	 * path and checks the file exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Only TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) have names; 3 shares the
	 * default label and, like any other value, throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
		}

		return this.getString(typeNameId);
	}

	/**
	 * Checks in order before handing off to SetRingtoneService: external storage mounted, a
	 * playlist, a valid index, not a live stream, and phone service when the type is ringtone.
	 * Each failed check shows its own toast. The service reports with RINGTONE_SET or ERROR
	 * broadcasts, which SetRingtoneReceiver receives.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(itemIndex)?this.playlist.getItem(itemIndex):null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_ITEM", item);
						startIntent.putExtra("com.EvleVex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						startIntent.putExtra("com.EvleVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(startIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * False for a null uri, and for the uri last recorded in lastBadUrl.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(this.lastBadUrl);
	}

	/**
	 * Publishes the activity's list as the manager's current playlist before starting SAVE,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.EvleVex.Audio409592.PlaylistManager.action.SAVE", null, this, Audio409592_PlaylistManager.class);
		managerIntent.putExtra("com.EvleVex.PlaylistManager.extra.FILENAME", "Audio409592_playlist.json");
		Audio409592_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(managerIntent);
	}

	// Hands the given playlist to the player, keeping the track the player is on where it is found in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service list matches the activity's list, the new list keeps its own
				// index; when it matches neither the activity's list nor the new one, the method
				// returns and the service keeps its list untouched.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Trusts the service list's index unless it is -1 or points at an item other
					// than the one playing; then the new list is searched by item and then by uri.
					// Example: the service plays item X, which sits at index 5 in the new list, so
					// the new list's current index becomes 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The service's playback state is copied onto the new list whenever the service
				// had a list.
				newPlaylist.playerState = this.audioService.getState();
			}

			// Also reached when the service had no list, so a connected service is handed the new
			// list with position reset.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * First permission step for tones: stores the request, explains why, and on Yes opens the
	 * system write-settings screen for this package with request code 50. onActivityResult resumes
	 * with setRingtoneAfterPermission once the grant is present.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		this.pendingPermissionCode = requestCode;
		this.pendingItemIndex = itemIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio409592.this.pendingPermissionCode = -1;
						Audio409592.this.pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EvleVex"));
						Audio409592.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio409592.this.pendingPermissionCode = -1;
						Audio409592.this.pendingItemIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio409592.this.pendingPermissionCode = -1;
				Audio409592.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Does nothing until the blink timer field exists; AudioServiceReceiver starts blinking on
	 * Paused and playerConnection does so when it finds the service paused on this list.
	 */
	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Also forces the time visible, since a stop between ticks could leave it INVISIBLE; it does
	 * nothing before currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Shows exactly one of play and pause; playback counts only when it is of this activity's
	 * list, so another screen's playback shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Rebuilds seek bar, times, title and buttons from the service. When the service is not
	 * playing this list, everything resets to 0:00 and no_track and the list is redrawn. Otherwise
	 * the seek bar's maximum is the service duration, so progress, the seek listener and the time
	 * labels all use the service's position units.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			int duration;
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					duration = this.audioService.getDuration();
					this.seekBar.setMax(duration);
					// The title is refreshed only when the view is uncached, no status is known,
					// or no_track is shown, so a text set by a NOW_PLAYING broadcast is not
					// overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						String trackTitle = this.audioService.getNowPlayingText();
						this.setTrackTitle(trackTitle);
					}

					int position = this.audioService.getCurrentPosition();
					String timeText;
					// A position of -1 shows the start of the track.
					if (position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					}
					else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					this.setCurrentTime(timeText);
					duration = this.audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					}
					else {
						timeText = "0:00";
					}

					this.setTotalTime(timeText);
					if (this.audioService.isPlaying()) {
						// Starts the once-a-second updater; progressUpdater keeps reposting itself
						// while the service plays.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				// onProgressChanged acts only on user drags; setProgress calls from the updater
				// pass fromUser false and are ignored.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio409592.this.audioService != null) {
							// When this list is no longer playing, a drag only updates the time
							// label.
							if (Audio409592.this.isPlayingCurrentPlaylist()) {
								Audio409592.this.audioService.seekTo(progress);
							}

							String timeText = TimeFormat.format(progress);
							Audio409592.this.setCurrentTime(timeText);
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean isPlaying = this.audioService.isPlaying();
				this.updatePlayPauseButtons(isPlaying);
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Every 1000 ms it copies the service position into the seek bar and the time label, and stops
	 * rescheduling as soon as the service is not playing; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio409592.this.audioService != null && Audio409592.this.seekBar != null) {
				String timeText;
				int position = Audio409592.this.audioService.getCurrentPosition();
				if (position != -1) {
					Audio409592.this.seekBar.setProgress(position);
					timeText = TimeFormat.format(position);
				}
				else {
					Audio409592.this.seekBar.setProgress(position);
					timeText = "0:00";
				}

				Audio409592.this.setCurrentTime(timeText);
				boolean isPlaying = Audio409592.this.audioService.isPlaying();
				if (isPlaying) {
					Audio409592.this.seekBar.postDelayed(Audio409592.this.progressUpdater, 1000L);
				}
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen; resultCode is not consulted, canWriteSettings
		// is checked again, and the storage step follows only if both pending values are still
		// set.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionCode != -1 && this.pendingItemIndex != -1) {
					this.setRingtoneAfterPermission(this.pendingPermissionCode, this.pendingItemIndex);
				}
			}
			else {
				this.pendingPermissionCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The group id selects the action and the item id carries the list index, as
	 * onCreateItemContextMenu adds them: 1 to 3 tones, 4 share, 6 track info, and 11 to 19 cover
	 * cached playback, download, cancel, play, pause, stop, rewind and delete. Item id -1 and
	 * unlisted groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = true;
		Intent cacheIntent = null;
		boolean refreshList = false;
		int itemId = item.getItemId();
		if (itemId == -1) {
			isHandled = super.onContextItemSelected(item);
		}
		else {
			switch (item.getGroupId()) {
				case 1:
					if (this.ringtoneMenuEnabled) {
						// Tones need two grants in order: system write-settings first, then
						// storage in setRingtoneAfterPermission.
						if (this.canWriteSettings()) {
							this.setRingtoneAfterPermission(1, itemId);
						}
						else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneAfterPermission(2, itemId);
						}
						else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneAfterPermission(3, itemId);
						}
						else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (this.shareMenuEnabled) {
						if (this.playlist != null) {
							AudioItem shareItem = this.playlist.getItem(itemId);
							if (shareItem != null) {
								String uri = this.getListeningToText(shareItem);
								// An empty text falls back to the listening_to template filled
								// with the app name.
								if (uri.length() == 0) {
									uri = AppConfig.getAppName(this, this.appNameId);
									uri = this.getString(R.string.listening_to, new Object[]{uri});
								}

								cacheIntent = new Intent(Intent.ACTION_SEND);
								cacheIntent.setType("text/plain");
								cacheIntent.putExtra(Intent.EXTRA_TEXT, uri);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (cacheIntent != null) {
							this.startActivity(cacheIntent);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem infoItem = this.playlist.getItem(itemId);
						if (infoItem != null) {
							// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
							// for gettingTrackInfoItem.
							this.gettingTrackInfoItem = infoItem;
							this.showDialog(3);
						}
					}
					break;
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				default:
					isHandled = super.onContextItemSelected(item);
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem playItem = this.playlist.getItem(itemId);
						if (playItem != null && playItem.isCacheable()) {
							// Group 11 downloads a cacheable, non-live item and plays it when the
							// download completes: a play intent for AudioService carrying index,
							// player type, playlist id, manager prefix and title is wrapped in a
							// PendingIntent and handed to the cache service.
							if (!playItem.source.isLiveStream()) {
								// Each PendingIntent gets a fresh request code. With FLAG_IMMUTABLE alone,
								// PendingIntent.getService would otherwise return an existing
								// PendingIntent for an equal intent (extras are not compared) and
								// keep its old extras.
								int requestCode = IdGenerator.next();
								Playlist playlist = this.playlist;
								String trackTitle = playItem.title;
								Intent playIntent = new Intent("com.EvleVex.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.EvleVex.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.EvleVex.extra.PLAYLIST_ID", playlist.id);
								}

								String prefsPrefix = Audio409592_PlaylistManager.getPrefsPrefix();
								playIntent.putExtra("com.EvleVex.extra.PLAYLIST_MANAGER_PREFIX", prefsPrefix);
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playIntent.putExtra("com.EvleVex.extra.TITLE", trackTitle);
								}

								// A second PendingIntent, for loading the JSON playlist, rides
								// inside the play intent as PLAYLIST_LOAD_INTENT with its own
								// fresh request code.
								Intent loadIntent = Audio409592_PlaylistManager.createLoadIntent(this, "Audio409592_playlist.json");
								int loadRequestCode = IdGenerator.next();
								PendingIntent loadOrExpandIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);
								playIntent.putExtra("com.EvleVex.extra.PLAYLIST_LOAD_INTENT", loadOrExpandIntent);
								PendingIntent playAudioIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
								if (playAudioIntent != null) {
									if (this.audioCacheService != null) {
										this.audioCacheService.enqueueDownload(playItem.uri, false, true, playAudioIntent);
									}
									else {
										// Without a bound cache service the same download goes out
										// as a startService intent with AUTOPLAY set and the play
										// PendingIntent attached.
										cacheIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", playItem.uri);
										cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", playAudioIntent);
										this.startService(cacheIntent);
									}

									this.getEventName();
									this.getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem downloadItem = this.playlist.getItem(itemId);
						if (downloadItem != null && downloadItem.isCacheable()) {
							// Group 12 downloads without playback, through the bound service or an
							// intent with AUTOPLAY false.
							if (!downloadItem.source.isLiveStream()) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(downloadItem.uri);
								}
								else {
									cacheIntent = new Intent("com.EvleVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", downloadItem.uri);
									cacheIntent.putExtra("com.EvleVex.extra.AUTOPLAY", false);
									this.startService(cacheIntent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancel needs a bound cache service; without one the item is ignored.
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem cancelItem = this.playlist.getItem(itemId);
						if (cancelItem != null) {
							this.audioCacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Groups 14 and 15 both play the chosen row from its start.
					this.playTrack(itemId);
					this.getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause acts only when the chosen row is the current track of the list the
					// service is playing.
					if (this.audioService != null && this.playlist != null) {
						boolean isPlayingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
						boolean isPlayingSelectedItem = isPlayingPlaylist && this.playlist.isCurrentIndex(itemId);
						if (isPlayingSelectedItem) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(playIntent);
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean isPlayingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
						boolean isPlayingSelectedItem = isPlayingPlaylist && this.playlist.isCurrentIndex(itemId);
						if (isPlayingSelectedItem) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(stopIntent);
						}
					}
					break;
				case 18:
					// Rewind: a row that is playing seeks to 0 and has its stored progress reset;
					// any other row has only its stored progress reset, which needs a bound cache
					// service.
					if (this.audioService != null && this.playlist != null) {
						boolean isPlayingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
						boolean isPlayingSelectedItem = isPlayingPlaylist && this.playlist.isCurrentIndex(itemId);
						if (isPlayingSelectedItem) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
							}

							refreshList = true;
						}
						else if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
							refreshList = true;
						}

						if (refreshList) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem deleteItem = this.playlist.getItem(itemId);
						if (deleteItem != null) {
							// Delete goes through a DELETE intent when the cache service is
							// unbound, otherwise straight to the bound service.
							if (this.audioCacheService == null) {
								cacheIntent = new Intent("com.EvleVex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.EvleVex.extra.FROM_URI", deleteItem.uri);
								this.startService(cacheIntent);
							}
							else {
								this.audioCacheService.deleteCached(deleteItem.uri);
							}
						}
					}
					break;
			}
		}

		return isHandled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio409592_activity_title);
		// With NO_ID as the inflated id, the inflated controls keep the id from their own layout.
		ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons found here are cached, so later updates reuse them without another lookup.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Transport, shuffle and repeat clicks all route to this activity's onClick.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppConfig.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		// Restores the track-info and refresh state written by onSaveInstanceState; a saved
		// in-flight item counts as restoring even if the dialog flag was false.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts back the title shown before rotation; updatePlaybackUi may later replace it.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent launchIntent = this.getIntent();
		if (launchIntent != null) {
			// -1 when the launcher gave no AutoPlayTrack extra.
			this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// A new load starts only when the manager is neither loading nor expanding; otherwise its
		// result reaches PlaylistManagerReceiver, which onStart registers.
		if (!Audio409592_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio409592_track_types, R.array.Audio409592_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMillisecs;
				// 0 is passed while track info is shown or being restored, 86400000 ms (24 hours)
				// otherwise.
				if (!this.showingTrackInfo && !restoringTrackInfo) {
					maxAgeMillisecs = 86400000L;
				}
				else {
					maxAgeMillisecs = 0L;
				}

				this.startPlaylistLoad(maxAgeMillisecs);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio409592/playlist_18";
				expander = expander.fromResources(this, R.array.Audio409592_track_files, R.array.Audio409592_track_titles, R.array.Audio409592_track_descriptions, R.array.Audio409592_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		}
		else {
			// On a fresh launch during a running load the refresh item follows expandability;
			// after rotation the restored flags are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio409592_track_types, R.array.Audio409592_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio409592_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog built around trackInfoView, 3 the indeterminate
	 * progress shown while a fetch runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog2 = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so the dialog is not restored
						// after rotation.
						Audio409592.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio409592.this.showingTrackInfo = false;
					}
				}).create();
				dialog = dialog2;
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress cancels the fetch; removeDialog discards the
						// cached dialog so the next showDialog(3) builds a new one.
						if (Audio409592.this.trackInfoTask != null) {
							Audio409592.this.trackInfoTask.cancel(true);
							Audio409592.this.trackInfoTask = null;
							Audio409592.this.gettingTrackInfoItem = null;
							Audio409592.this.removeDialog(3);
						}

					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater; (inflater=getMenuInflater()).inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the toolbar with its icon, or removed from the menu.
		if (this.showShareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and an animation requested
		// before the menu existed starts here.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenActionReady) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Adds entries with the action as group and the list index as item id, read back by
	 * onContextItemSelected; the ringtone entry also needs phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			AudioItem menuItem = this.playlist.getItem(itemIndex);
			if (menuItem != null) {
				menu.setHeaderTitle(menuItem.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a pending fetch so its result does not reach a destroyed activity's dialogs.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.gettingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Repeat choices need a loaded playlist; without one the item is left to the
			// superclass.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(mode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(mode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(mode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			// Saves the scroll position before the list is rebuilt, so refreshList can restore it.
			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();
				this.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			// handled stays false, so after applying the mode the superclass is also offered the
			// item.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			// Prefers the service's now-playing text plus a remote uri, then the list's current
			// item through getListeningToText, then the app name; the text goes out as a
			// plain-text send.
			case R.id.share:
				String title = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackName = this.audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
						title = this.getString(R.string.listening_to, new Object[]{trackName});
					}

					AudioItem trackItem = this.audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (title.length() > 0) {
							title = title + " ";
						}

						title = title + trackItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					title = this.getListeningToText(currentItem);
				}

				if (title.length() == 0) {
					String siteName = AppConfig.getAppName(this, this.appNameId);
					title = this.getString(R.string.listening_to, new Object[]{siteName});
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				this.startActivity(shareIntent);
				break;
			default:
				handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Position is saved on every pause, so returning or rotating resumes at the same row.
		this.saveListPosition();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional field shows its heading, divider line and text together, or hides all
			// three when the field is empty.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				String title;
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					}
					else {
						// An empty or missing title shows track_has_no_title.
						title = this.getString(R.string.track_has_no_title);
					}

					titleText.setText(title);
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
				}
				else {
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

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
				}
				else {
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

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
				}
				else {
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

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
				}
				else {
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

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the description's
							// height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio409592.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == 3) {
			// Live streams are fetched only when their uri differs from lastBadUrl. Otherwise the
			// dialog shows the title and description with no server details.
			final AudioItem item = this.gettingTrackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (this.hasNewHtml(item.uri)) {
						this.gettingTrackInfoItem = item;
						// The live-stream fetch is stored as trackInfoTask so cancelling dialog 3
						// or onDestroy can cancel it.
						RemoteInfoTask.ResultListener listener = new Audio409592$16(this, item);
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						this.trackInfoTask = remoteTask;
						String requestTitle = item.uri;
						remoteTask.execute(new String[]{requestTitle});
					}
					else {
						this.showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					this.gettingTrackInfoItem = item;
					TrackInfoListener listener = new Audio409592$17(this, item);
					// Assets open as file descriptors under the playlist folder when one is set.
					// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetTask;

						try {
							String fileName = item.uri;
							String filePath = this.playlist != null ? this.playlist.folder : null;
							if (filePath != null && !"".equals(filePath)) {
								fileName = filePath + "/" + fileName;
							}

							AssetFileDescriptor fd = this.getAssets().openFd(fileName);
							AssetFileDescriptor[] params = new AssetFileDescriptor[]{fd};
							assetTask.execute(params);
						}
						catch (IOException err) {
							err.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio409592$18(this, item));
							}
						}
					}
					else {
						// Other non-live items are read by StreamInfoTask from their uri.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						this.trackInfoTask = streamTask;
						String requestTitle = item.uri;
						streamTask.execute(new String[]{requestTitle});
					}

				}
			}
			else {
				// Without an item a runnable is posted instead of starting any fetch.
				if (this.handler != null) {
					this.handler.post(new Audio409592$19(this));
				}

			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries for the stored shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int itemId = R.id.repeat_mode_off;
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if (modeItem != null) {
			subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int newItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
				modeItem = subMenu.findItem(newItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
				}

				modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For codes 1 to 3 a storage grant runs setRingtone with the stored index, while a denial does
	 * nothing more; pending state is cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		byte ringtoneType;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					this.setRingtone(this.pendingItemIndex, ringtoneType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					this.setRingtone(this.pendingItemIndex, ringtoneType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_ALARM;
					this.setRingtone(this.pendingItemIndex, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingPermissionCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the background, an expandable list is refreshed: re-expanded when the manager
		// status is EXPANDED, reloaded with a 24-hour max age when SAVED.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus readStatus = Audio409592_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (readStatus == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 86400000L;
				this.startPlaylistLoad(maxAgeMillisecs);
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
		// Marks a configuration change in progress; onPause clears the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view so the reopened dialog lands at the same
		// place; the keys match those read in onCreate.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds the player with a START intent for player type 0 unless bound or already
		// requested; onServiceConnected then repeats updatePlaybackUi.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent startIntent = new Intent("com.EvleVex.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The download, cancel and delete items work through the bound cache service.
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter audioServiceFilter;
		if (this.audioServiceReceiver == null) {
			audioServiceFilter = new IntentFilter("com.EvleVex.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.EvleVex.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.EvleVex.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.EvleVex.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			audioServiceFilter = new IntentFilter("com.EvleVex.SetRingtoneService.RINGTONE_SET");
			audioServiceFilter.addAction("com.EvleVex.SetRingtoneService.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, audioServiceFilter);
			}
		}

		if (this.playlistReceiver == null) {
			audioServiceFilter = new IntentFilter("com.EvleVex.Audio409592.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioServiceFilter.addAction("com.EvleVex.Audio409592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioServiceFilter.addAction("com.EvleVex.Audio409592.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioServiceFilter.addAction("com.EvleVex.Audio409592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioServiceFilter.addAction("com.EvleVex.Audio409592.PlaylistManager.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, audioServiceFilter);
			}
		}

		// Runs before any bind completes, from whatever service reference is already held.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio409592_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Cancels the sync task, whose isCancelled checks end its loop and skip the list redraw.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropped views are looked up again by the next updatePlaybackUi or receiver update.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; accentColor reaches
	 * applyThemeColors either way, where -1 means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int accentColor) {
		if (swatch != -1) {
			this.toolbarSwatch = swatch;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatch);
			}
		}

		this.applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onItemClick(int itemIndex) {
		// Negative indices carry no list position and are ignored.
		if (itemIndex >= 0) {
			this.playTrack(itemIndex);
			this.getEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	// Brings the cache states of the playlist items in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's playlist and services from its
		 * background thread.
		 */
		Audio409592 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = this.activity.playlist;
			boolean changed = false;
			if (list != null && this.activity.audioCacheService != null) {
				boolean isCachingEnabled = CachePrefs.isCacheEnabled();
				boolean isDelayedAutoCachingEnabled = CachePrefs.isAutoDownloadEnabled();
				final AudioService audioService = this.activity.audioService;
				if (audioService != null) {
					boolean isPlayingThisPlaylist = this.activity.playlist.isSameAs(audioService.getPlaylist());
					// When another list is playing, currentItem is AudioItem.empty(), which
					// areSame compares against each row.
					AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = this.activity.playlist.size();
					changed = false;
					// isCancelled is checked each row, so onStop's cancel ends the loop early.
					for (int itemIndex = 0; itemIndex < itemCount && !this.isCancelled(); ++itemIndex) {
						AudioItem item = this.activity.playlist.getItem(itemIndex);
						if (item != null) {
							String id = item.uri;
							boolean isCurrentItem = AudioItem.areSame(item, currentItem);
							if (this.activity.audioCacheService.containsItem(id)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(id);
								if (cacheItem.downloaded) {
									if (!(isCachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemDownloaded(id, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemDownloaded(id, true);
									}
									else {
										this.activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Uses the state read before any setItemStatus call in this
								// iteration.
								if (isDelayedAutoCachingEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
									this.activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's live state is written last, so it overrides a
							// STOPPED mark set above.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
									}
									else {
										this.activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int itemCount = this.activity.playlist.size();
					changed = false;
					for (int itemIndex = 0; itemIndex < itemCount && !this.isCancelled(); ++itemIndex) {
						AudioItem item = this.activity.playlist.getItem(itemIndex);
						if (item != null) {
							String id = item.uri;
							if (this.activity.audioCacheService.containsItem(id)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(id);
								if (cacheItem.downloaded) {
									if (isCachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										// A consistent row is skipped without marking the list
										// changed.
										continue;
									}

									this.activity.audioCacheService.setItemDownloaded(id, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (isCachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemDownloaded(id, true);
									}
									else {
										this.activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the boxed boolean from doInBackground; the list is redrawn only when
			// something changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's list, so
			// another list's playback leaves this screen alone.
			if (Audio409592.this.isPlayingCurrentPlaylist()) {
				if ("com.EvleVex.broadcast.STATE_CHANGED".equals(action)) {
					String stateCode = intent.getStringExtra("com.EvleVex.extra.STATE");
					intent.getIntExtra("com.EvleVex.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or names no PlaybackState.
					switch (AudioService.PlaybackState.valueOf(stateCode)) {
						case Stopped:
							if (Audio409592.this.seekBar == null) {
								Audio409592.this.seekBar = (SeekBar)Audio409592.this.findViewById(R.id.seekbar);
							}
							if (Audio409592.this.seekBar != null) {
								Audio409592.this.seekBar.setProgress(0);
							}

							Audio409592.this.setCurrentTime("0:00");
							Audio409592.this.updatePlayPauseButtons(false);
							Audio409592.this.stopBlinking();
							// Stopped blanks a real title but leaves no_track in place.
							if (Audio409592.this.statusText != null && !Audio409592.this.statusText.equals(Audio409592.this.getString(R.string.no_track))) {
								Audio409592.this.setTrackTitle("");
							}
							break;
						case Preparing:
							if (Audio409592.this.audioService != null) {
								Audio409592.this.setTrackTitle(Audio409592.this.audioService.getNowPlayingText());
							}

							Audio409592.this.updatePlayPauseButtons(true);
							Audio409592.this.stopBlinking();
							if (Audio409592.this.seekBar != null) {
								Audio409592.this.seekBar.setProgress(0);
							}

							Audio409592.this.setCurrentTime("0:00");
							break;
						case Playing:
							Audio409592.this.updatePlaybackUi();
							Audio409592.this.updatePlayPauseButtons(true);
							Audio409592.this.stopBlinking();
							break;
						// Paused keeps the time shown and starts it blinking.
						case Paused:
							Audio409592.this.updatePlayPauseButtons(false);
							Audio409592.this.startBlinking();
					}

					// Each state change redraws the list so rows reflect the new playing state.
					RecyclerView.Adapter adapter = Audio409592.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					String text;
					if ("com.EvleVex.broadcast.POSITION_CHANGED".equals(action)) {
						if (Audio409592.this.seekBar != null) {
							int position = intent.getIntExtra("com.EvleVex.extra.SEEK_POSITION", 0);
							Audio409592.this.seekBar.setProgress(position);
							text = TimeFormat.format(position);
							Audio409592.this.setCurrentTime(text);
						}
					}
					else if ("com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						text = intent.getStringExtra("com.EvleVex.extra.NOW_PLAYING_TEXT");
						if (text != null && text.length() != 0) {
							// Text arriving after a stop is blanked while a real title is shown,
							// matching the Stopped branch.
							if (Audio409592.this.audioService != null && Audio409592.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio409592.this.statusText != null && !Audio409592.this.statusText.equals(Audio409592.this.getString(R.string.no_track))) {
								text = "";
							}
						}
						else {
							// A missing or empty now-playing text shows no_track.
							text = Audio409592.this.getString(R.string.no_track);
						}

						Audio409592.this.setTrackTitle(text);
					}
					else if ("com.EvleVex.broadcast.TRACK_CHANGED".equals(action)) {
					}
					else if ("com.EvleVex.broadcast.ERROR".equals(action)) {
						// An error message replaces the title so the failure is visible in the
						// controls.
						text = intent.getStringExtra("com.EvleVex.extra.ERROR_MESSAGE");
						if (text != null) {
							Audio409592.this.setTrackTitle(text);
						}
					}
				}

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EvleVex.Audio409592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needSync = true;
				// needSync is decided before this.playlist is replaced: true when the service has
				// no list or its list is the same as the old one, so the new list follows into the
				// service.
				if (Audio409592.this.audioService == null || Audio409592.this.audioService.getPlaylist() != null && !Audio409592.this.audioService.getPlaylist().isSameAs(Audio409592.this.playlist)) {
					needSync = false;
				}

				Playlist.RepeatMode repeatMode = Audio409592.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio409592.this.getShuffleMode();
				Playlist playlist = Audio409592_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio409592.this.playlist = playlist;
					Audio409592.this.playlist.repeatMode = repeatMode;
					Audio409592.this.playlist.shuffleMode = shuffleMode;
					Audio409592.this.syncServicePlaylist(Audio409592.this.playlist);
					Audio409592.this.refreshList();
					Audio409592.this.updateShuffleIndicator(Audio409592.this.getShuffleMode());
					Audio409592.this.updateRepeatIndicator(Audio409592.this.getRepeatMode());
					// The loaded list is saved straight back through the manager.
					Audio409592.this.savePlaylist();
					if (needSync) {
						Audio409592.this.audioService.setPlaylist(Audio409592.this.playlist);
						Audio409592.this.audioService.startPosition = 0;
					}

					Audio409592.this.updatePlaybackUi();
					// A service paused on this list makes the time blink, as in
					// onServiceConnected.
					if (Audio409592.this.audioService != null && Audio409592.this.isPlayingCurrentPlaylist() && Audio409592.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio409592.this.startBlinking();
					}
				}
			}
			else if ("com.EvleVex.Audio409592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist means it is rebuilt from the resource arrays.
				Audio409592.this.expandPlaylist();
			}
			else if ("com.EvleVex.Audio409592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needSync = true;
				if (Audio409592.this.audioService == null || Audio409592.this.audioService.getPlaylist() != null && !Audio409592.this.audioService.getPlaylist().isSameAs(Audio409592.this.playlist)) {
					needSync = false;
				}

				Playlist.RepeatMode repeatMode = Audio409592.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio409592.this.getShuffleMode();
				Playlist playlist = Audio409592_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio409592.this.playlist = playlist;
					Audio409592.this.playlist.repeatMode = repeatMode;
					Audio409592.this.playlist.shuffleMode = shuffleMode;
					Audio409592.this.syncServicePlaylist(Audio409592.this.playlist);
					Audio409592.this.refreshList();
					Audio409592.this.updateShuffleIndicator(Audio409592.this.getShuffleMode());
					Audio409592.this.updateRepeatIndicator(Audio409592.this.getRepeatMode());
					if (needSync) {
						Audio409592.this.audioService.setPlaylist(Audio409592.this.playlist);
						Audio409592.this.audioService.startPosition = 0;
					}
				}

				// The animation stops even when the manager returned no playlist.
				Audio409592.this.stopRefreshAnimation();
			}
			else if ("com.EvleVex.Audio409592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.EvleVex.Audio409592.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.EvleVex.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// Only ERROR_EXPANDING has handling, stopping the animation; valueOf throws
					// for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							Audio409592.this.stopRefreshAnimation();
							break;
						default:
					}
				}
			}

		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceRef gives the service object itself, so the methods and fields
			// below are called directly.
			Audio409592.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio409592.this.serviceBound = true;
			Audio409592.this.updatePlaybackUi();
			if (Audio409592.this.audioService != null && Audio409592.this.isPlayingCurrentPlaylist() && Audio409592.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio409592.this.startBlinking();
			}

			// The service's list object is adopted when it is the same playlist, so both share
			// order and position; the activity's list is handed over when the service has none or
			// an empty one; a different non-empty service list is left playing.
			if (Audio409592.this.playlist != null && Audio409592.this.audioService != null) {
				Playlist servicePlaylist = Audio409592.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio409592.this.playlist.isSameAs(servicePlaylist)) {
						Audio409592.this.playlist = servicePlaylist;
						Audio409592.this.audioService.startPosition = 0;
						Audio409592.this.audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = Audio409592.this.recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					Audio409592.this.audioService.setPlaylist(Audio409592.this.playlist);
					Audio409592.this.audioService.startPosition = 0;
					Audio409592.this.audioService.setAutoPlay(false);
				}

				// As in refreshList, a track is started only when the service is stopped, or
				// paused on another playlist. The explicit AutoPlayTrack index wins over
				// autoPlayPending, which plays track 0.
				boolean isPlayingThisPlaylist = Audio409592.this.playlist.isSameAs(Audio409592.this.audioService.getPlaylist());
				boolean canStart = Audio409592.this.audioService.isStopped() || (Audio409592.this.audioService.isPaused() && !isPlayingThisPlaylist);
				if (Audio409592.this.autoPlayTrack >= 0) {
					if (canStart) {
						Audio409592.this.playTrack(Audio409592.this.autoPlayTrack);
					}
					Audio409592.this.autoPlayTrack = -1;
					Audio409592.this.autoPlayPending = false;
				}
				else if (Audio409592.this.autoPlayPending) {
					if (canStart) {
						Audio409592.this.playTrack(0);
					}
					Audio409592.this.autoPlayPending = false;
				}
			}

			// Indicators are redrawn from the stored modes once a service is available.
			Audio409592.this.updateShuffleIndicator(Audio409592.this.getShuffleMode());
			Audio409592.this.updateRepeatIndicator(Audio409592.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio409592.this.serviceBound = false;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, so the time blinks
	 * while paused; blinkVisible tracks the next state.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio409592.this.currentTimeView != null) {
				if (Audio409592.this.blinkVisible) {
					Audio409592.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio409592.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio409592.this.blinkVisible = !Audio409592.this.blinkVisible;
			}
		}
	});

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Audio409592.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio409592.this.cacheBound = true;
			// Selects the audio_cache.dat file, then calls mergeAndDelete with this screen's cache
			// file name.
			Audio409592.this.audioCacheService.selectFile("audio_cache.dat");
			Audio409592.this.audioCacheService.mergeAndDelete("Audio409592_cache.dat");
			// Started here as in refreshList, because either the playlist or the cache service may
			// arrive first; the task changes nothing until both exist.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio409592.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio409592.this.cacheBound = false;
			Audio409592.this.cacheSession = null;
		}
	};
}
