/*
 * Tests AudioService playback on Robolectric against a three-track playlist: one asset clip and
 * two remote files whose durations are registered with ShadowMediaPlayer. Commands go straight to
 * onStartCommand and the main looper is idled after each, so states and errors collect the
 * broadcasts in order; idleFor advances time to reach track ends and scheduled errors.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String FOLDER = "Audio398829/playlist_31";
	private static final String REMOTE_1 = LocalServer.BASE + "/Audio398829/track2.mp3";
	private static final String REMOTE_2 = LocalServer.BASE + "/Audio398829/track3.mp3";

	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private ShadowMediaPlayer.MediaInfo remoteInfo;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The clips' media info: the asset (by its offset and length) and two remote files.
		try (AssetFileDescriptor clip = app.getAssets().openFd(FOLDER + "/track1.wav")) {
			// MediaInfo(1000, 0) is a 1000 ms clip with no preparation delay; the two remote files
			// last 2000 and 3000 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		remoteInfo = new ShadowMediaPlayer.MediaInfo(2000, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE_1), remoteInfo);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE_2), new ShadowMediaPlayer.MediaInfo(3000, 0));

		// Paths, titles, descriptions and types go in parallel arrays; index 0 is the asset, 1 and
		// 2 the remote files.
		playlist = new Playlist.PlaylistExpander(FOLDER, "Test")
				.addTracks(new String[] { "track1.wav", REMOTE_1, REMOTE_2 }, new String[] { "Clip", "Remote", "Remote 2" },
						new String[] { "", "", "" }, new String[] { "ASSET", "REMOTE_FILE", "REMOTE_FILE" })
				.build();
		playlist.ownerClassName = "com.EvleVex.Audio398829";

		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The filter admits only the two actions, so anything that is not a state change
				// is an error broadcast.
				if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
					states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
				} else {
					errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
				}
			}
		}, filter(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR));

		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	@Test
	public void playsATrackThenNextAndPreviousFollowTheRepeatModeThenPausesAndStops() {
		service.setPlaylist(playlist);
		command(play(0));
		assertEquals(list("Preparing", "Playing"), states);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals("Clip", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		assertEquals("Clip", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

		// Moving to index 1 switches to a remote file, which the service reports as streaming.
		command(new Intent(service.getNextAction()));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStreaming());
		assertEquals(REMOTE_1, service.getCurrentItem().uri);

		// Repeat off: previous on the first track stays there; repeat all: it wraps to the last.
		command(new Intent(service.getPrevAction()));
		// From index 1 the first previous reaches 0 and the second stays there under repeat off;
		// after switching to all tracks, previous from 0 goes to 2 and next from 2 back to 0.
		command(new Intent(service.getPrevAction()));
		assertEquals(0, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(new Intent(service.getPrevAction()));
		assertEquals(2, playlist.getCurrentIndex());
		command(new Intent(service.getNextAction()));
		assertEquals(0, playlist.getCurrentIndex());

		states.clear();
		command(new Intent(service.getPauseAction()));
		assertTrue(service.isPaused());
		// Playing the paused track again adds only Playing, no Preparing; stop then reports
		// position -1 and drops the foreground notification.
		command(play(0));
		command(new Intent(service.getStopAction()));
		assertEquals(list("Paused", "Playing", "Stopped"), states);
		assertEquals(-1, service.getCurrentPosition());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void anEndedTrackIsRepeatedUnderOneTrackAndTheLastOneEndsPlaybackUnderOff() {
		service.setPlaylist(playlist);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		command(play(2));
		// 3100 ms passes the 3000 ms end of index 2; under ONE_TRACK it is prepared and played
		// again, so the index stays 2 and the states repeat once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(list("Preparing", "Playing", "Preparing", "Playing"), states);

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// Another 3100 ms ends it again; as the last track under OFF it stops playback and the
		// index becomes -1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(service.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void aPlayerErrorStopsPlaybackAndIsBroadcast() {
		// The error fires 500 ms into REMOTE_1, so idling 600 ms after play(1) reaches it; exactly
		// one error message is broadcast.
		remoteInfo.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		service.setPlaylist(playlist);
		command(play(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(service.isStopped());
		assertEquals(list(service.getString(R.string.error_playing_track)), errors);
	}

	@Test
	public void aTrackOfAnotherPlaylistIsPlayedOnceItsPlaylistManagerHasLoadedIt() {
		Application app = RuntimeEnvironment.getApplication();
		// The intent the service is expected to send, wrapped in the PendingIntent below.
		Intent load = new Intent("com.EvleVex.Audio398829.PlaylistManager.action.LOAD").setClassName(app, "com.EvleVex.Audio398829_PlaylistManager");
		Intent intent = play(1);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		// With no playlist set, the service sends the load intent and waits, broadcasting no
		// state.
		command(intent);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(states.isEmpty());

		// Handing over the loaded playlist resumes the pending request: index 1, REMOTE_1,
		// playing.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(playlist, service.getPlaylist());
		assertEquals(REMOTE_1, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aDownloadedTrackIsPlayedFromTheAudioCache() throws Exception {
		AudioCacheMap cache = new AudioCacheMap(10, null);
		// Writes a three-byte file at the path the cache picks for REMOTE_1, marks it downloaded,
		// then registers the map under audio_cache.dat.
		File file = new File(cache.generateFilePath(REMOTE_1));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		cache.setFilePath(REMOTE_1, file.getPath());
		cache.setItemDownloaded(REMOTE_1, true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		// The player only prepares data sources with registered MediaInfo, so the cached path gets
		// its own.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		try {
			service.setPlaylist(playlist);
			command(play(1));
			assertTrue(service.isPlaying());
			assertFalse(service.isStreaming());
		} finally {
			// The registry is static, so the cache is removed again whatever the outcome.
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
	}

	private Intent play(int index) {
		Intent intent = new Intent(service.getPlayAction());
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		return intent;
	}

	private void command(Intent intent) {
		// Always startId 1; idling afterwards runs whatever the command posted to the main looper
		// before the test checks the result.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private static List<String> list(String... values) {
		// An ArrayList, so assertEquals compares it with states element by element through
		// List.equals.
		List<String> list = new ArrayList<>();
		for (String value : values) {
			list.add(value);
		}
		return list;
	}
}
