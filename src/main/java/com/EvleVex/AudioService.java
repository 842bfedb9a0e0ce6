/*
 * Plays one Playlist at a time and is driven two ways: screens send ACTION_* intents, which
 * onStartCommand dispatches, and bound screens call its public getters and setters directly. A
 * PLAY intent either reaches play(index), which builds a fresh MediaPlayer for each track and
 * prepares it asynchronously, or, for a playlist the service doesn't hold, fires that playlist's
 * load intent and waits for takeOver to receive the playlist. The MediaPlayer callbacks move the
 * state through Preparing, Playing, Paused and Stopped. Every change goes through setState, which
 * switches the foreground notification on or off and broadcasts the new state. The static instance
 * lets PlaylistManagers hand playlists over without binding, with the work posted onto the main
 * thread.
 */
package com.EvleVex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: plays the tracks of a Playlist with a MediaPlayer (asset clips, remote files
 * and live streams), answers the play, pause, stop, next and previous intents of the screens,
 * reports its state through local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/** Player states, sent by name() in STATE_CHANGED. */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String TAG = "AudioService";

	static final String ACTION_PLAY = "com.EvleVex.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.EvleVex.audio.action.PAUSE";
	static final String ACTION_STOP = "com.EvleVex.audio.action.STOP";
	static final String ACTION_NEXT = "com.EvleVex.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.EvleVex.audio.action.PREVIOUS";

	static final String BROADCAST_STATE_CHANGED = "com.EvleVex.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.EvleVex.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.EvleVex.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.EvleVex.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.EvleVex.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "com.EvleVex.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.EvleVex.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.EvleVex.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.EvleVex.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.EvleVex.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.EvleVex.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.EvleVex.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.EvleVex.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.EvleVex.extra.ERROR_MESSAGE";

	private static final String NOTIFICATION_CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the PlaylistManagers' static hooks; null when none runs. */
	private static volatile AudioService instance;

	/** Where the next track starts, in ms; used once, then back to 0. */
	public int startPosition;

	/**
	 * Bound to the main looper, so takeOver applies its changes on the thread where onStartCommand
	 * and the other state changes run, whatever thread a PlaylistManager calls from.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	/**
	 * True when the current track is read from its URL rather than from an asset or a cached file;
	 * play() sets it for every track.
	 */
	private boolean streaming;
	/**
	 * Echoed in every STATE_CHANGED broadcast; an intent carrying PLAYER_TYPE replaces it, and any
	 * other intent keeps the last value.
	 */
	private int playerType;
	/** Start the pending track as soon as its playlist is handed over (see PLAYLIST_LOAD_INTENT). */
	private boolean autoPlay;
	private String pendingPlaylistId;
	/**
	 * Track index a waiting PLAY asked for; an invalid value such as -1 makes play() fall back to
	 * the first track in play order.
	 */
	private int pendingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy, so a playlist handed to takeOver while no service
		// runs is dropped.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android O on; low importance keeps the playback
		// notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// setState isn't called on this path, so the foreground notification is removed here in
		// case the service is destroyed while playing.
		stopForeground(true);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this service; screens read the service back
		// from it and then call its public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and changes nothing, apart from the return value below.
		String action = intent != null ? intent.getAction() : null;
		if (intent != null) {
			// Read before dispatching, so the state broadcast that the action causes already
			// carries the new player type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			onPlayIntent(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			next();
		} else if (ACTION_PREVIOUS.equals(action)) {
			previous();
		}
		// Not sticky: the system doesn't restart the service after killing it, so a killed player
		// stays gone until a screen starts it again.
		return START_NOT_STICKY;
	}

	/**
	 * PLAY: resumes the paused current track or plays the track at TRACK_INDEX (an invalid index
	 * starts at the top of the play order). A PLAYLIST_ID the service doesn't hold is loaded first
	 * through PLAYLIST_LOAD_INTENT; its PlaylistManager hands the playlist over (onPlaylistLoaded),
	 * and the track then starts unless a screen has called setAutoPlay(false) meanwhile.
	 */
	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		String title = intent.getStringExtra(EXTRA_TITLE);
		// Example: the service holds playlist A and a download-then-play PLAY names playlist B
		// with index 4. The index waits in pendingIndex, the title is shown at once and the load
		// intent is sent; takeOver later matches B and calls play(4).
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			autoPlay = true;
			setNowPlayingText(title != null ? title : "");
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// Nothing will arrive to start, so the pending start is turned off.
				// pendingPlaylistId stays set, so a later load of that playlist still replaces the
				// one held, without playing.
				autoPlay = false;
				broadcastError(getString(R.string.error_no_playlist));
			}
			return;
		}
		if (playlist == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// The track resumes only when it is still the current one: the index equals the playlist's
		// current index and the item matches by uri and title, which catches a playlist replaced
		// under the paused player. Otherwise the track starts again through play().
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		play(index);
	}

	/** Plays the playlist's track at index; an invalid index plays the first track in play order. */
	private void play(int index) {
		// The index is reset to -1 so that next(MANUAL) yields the first track of the play order,
		// sequential or shuffled; if the index stays -1, nothing plays and the state is left as it
		// was.
		if (!playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(-1);
			playlist.next(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
			if (index == -1) {
				return;
			}
		}
		playlist.setCurrentIndex(index);
		// The old MediaPlayer is released before a new one is built, so two tracks never sound
		// together and the old player's callbacks stop.
		releasePlayer();
		currentItem = playlist.getItem(index);
		String title = currentItem.title;
		setNowPlayingText(title != null && title.length() > 0 ? title : currentItem.uri);
		// Sent before the source is opened, so screens learn of the new track even if opening it
		// fails just below.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset uris are relative to the playlist's folder: folder "x" and uri "a.mp3"
				// open "x/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				// setDataSource(AssetFileDescriptor) exists only from API 24; older versions are
				// given the descriptor with the clip's start offset and length, which are needed
				// because the asset sits inside a larger file.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					player.setDataSource(afd);
				} else {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				// The player needs the descriptor only during setDataSource, so it is closed right
				// away.
				afd.close();
				streaming = false;
			} else {
				// A downloaded copy wins over the network; without one the uri is streamed, which
				// isStreaming then reports.
				String cachedFile = getCachedFile(currentItem.uri);
				player.setDataSource(cachedFile != null ? cachedFile : currentItem.uri);
				streaming = cachedFile == null;
			}
		} catch (IOException e) {
			Log.w(TAG, "Can't open " + currentItem.uri, e);
			releasePlayer();
			setState(PlaybackState.Stopped);
			// The message separates an asset that can't be opened from a remote or cached track
			// that can't be opened.
			broadcastError(getString(currentItem.isAsset() ? R.string.unable_to_load_asset_file : R.string.error_playing_track));
			return;
		}
		setState(PlaybackState.Preparing);
		// Returns at once; onPrepared or onError follows. Until then the state stays Preparing,
		// which hasTrack treats as having no track.
		player.prepareAsync();
	}

	/** The downloaded file of uri in the shared audio cache ("audio_cache.dat"), or null. */
	static String getCachedFile(String uri) {
		// The cache is looked up by its file name on every call. A uri marked as downloaded whose
		// file is gone gives null, so the track is streamed instead of failing.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache != null && cache.isDownloaded(uri)) {
			File file = new File(cache.getFilePath(uri));
			if (file.isFile()) {
				return file.getPath();
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition serves one prepare only and is reset even when it is 0, so the next track
		// starts at its beginning.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** A track ended: the playlist picks the next one under its repeat mode, or playback is over. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			// COMPLETED lets the playlist apply its repeat mode. If the playlist leaves the index
			// at -1, the player is released and playback stops; any other index is played through
			// play(), even when it is the same track again.
			playlist.next(Playlist.AdvanceReason.COMPLETED);
		}
		if (playlist == null || playlist.getCurrentIndex() == -1) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " on " + (currentItem != null ? currentItem.uri : null));
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_playing_track));
		// Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
		// and move on to another track.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		// Reports the position the player actually reached, which may differ from the ms that was
		// asked for.
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		broadcast(intent);
	}

	private void pause() {
		// Only a Playing player is paused; during Preparing or Stopped the intent is ignored, so
		// pause() is never called on a player that hasn't started or has been released.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// Turns off a pending PLAY, so a playlist still arriving through takeOver won't start
		// playing after the stop.
		autoPlay = false;
		if (player != null) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
		// The service asks to end even when nothing was playing; bound screens keep it alive until
		// they unbind.
		stopSelf();
	}

	/** NEXT: the playlist moves on under its modes; a new current track is played. */
	private void next() {
		if (playlist != null) {
			int index = playlist.getCurrentIndex();
			playlist.next(Playlist.AdvanceReason.MANUAL);
			// Only a changed index plays; when next leaves the index where it was, the current
			// track keeps playing untouched.
			if (playlist.getCurrentIndex() != index) {
				play(playlist.getCurrentIndex());
			}
		}
	}

	/** PREVIOUS: as NEXT, backwards. */
	private void previous() {
		if (playlist != null) {
			int index = playlist.getCurrentIndex();
			playlist.previous();
			if (playlist.getCurrentIndex() != index) {
				play(playlist.getCurrentIndex());
			}
		}
	}

	/**
	 * Does nothing when there is no player, so every path can call it before building a player or
	 * after a failure.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Foreground only while Playing: Preparing, Paused and Stopped all drop the notification,
		// so it shows only while sound plays.
		if (state == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(true);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	/** The playing notification: the now-playing text; a tap opens the playlist's screen. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true)
				.setShowWhen(false);
		// Without an owner class name the notification has no tap action.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			// fromNotification tells the screen not to start its first track when it opens;
			// SINGLE_TOP reuses the screen if it is already on top.
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every build update the same
			// PendingIntent, so a tap opens the owner of the latest playlist.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, the category that the screens' receivers also
		// list in their filters.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** The playlist being played, or null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands a playlist over; a track already playing goes on. */
	public void setPlaylist(Playlist p) {
		// Only the reference is replaced and nothing is prepared again; next, previous and
		// completion then move within p, starting from p's own current index.
		playlist = p;
	}

	/** The track playing (or last played), or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Length of the track in ms, -1 when unknown. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** Playback position in ms, -1 when unknown. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track comes over the network, not from the assets or the audio cache. */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	/** A track is loaded (playing or paused): its position and duration are known. */
	public boolean hasTrack() {
		// Preparing counts as having no track, because the player's duration and position are only
		// read once onPrepared has started it.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Title line of the current track ("" when none). */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	/** false cancels a pending start (see onPlayIntent). */
	public void setAutoPlay(boolean b) {
		autoPlay = b;
	}

	/** A PlaylistManager loaded a fresh playlist from its file. */
	public static void onPlaylistLoaded(Playlist p) {
		takeOver(p);
	}

	/** A PlaylistManager expanded a playlist (it passes the expanded playlist). */
	public static void onPlaylistExpanded(Playlist p) {
		takeOver(p);
	}

	/**
	 * On the main thread: the running service takes p in place of its playlist when p is the same
	 * playlist (its playing track stays current), or when p is the playlist a PLAY intent waits for.
	 */
	private static void takeOver(final Playlist p) {
		final AudioService service = instance;
		// Without a running service, or when given null, the playlist is dropped; a screen that
		// binds later hands over its own.
		if (service == null || p == null) {
			return;
		}
		service.handler.post(new Runnable() {
			public void run() {
				// For the same playlist, the track playing is found in p by uri and title and made
				// current there, so next and previous continue from it; if it isn't found, p keeps
				// its own current index.
				if (p.isSameAs(service.playlist)) {
					int index = service.currentItem != null ? p.indexOf(service.currentItem) : -1;
					if (index != -1) {
						p.setCurrentIndex(index);
					}
					service.playlist = p;
				} else if (p.id != null && p.id.equals(service.pendingPlaylistId)) {
					service.playlist = p;
					service.pendingPlaylistId = null;
					if (service.autoPlay) {
						service.autoPlay = false;
						// autoPlay is cleared before playing, so the waiting start runs once even
						// if the same playlist is handed over again.
						service.play(service.pendingIndex);
					}
				}
			}
		});
	}
}
