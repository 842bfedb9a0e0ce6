/*
 * Runs the same jobs once for each playlist screen, building a fresh Screens harness from the
 * screen's name before every test and closing it after. Each test launches the screen and drives
 * it through the harness with taps, clicks, menus and context menus. It then checks the audio and
 * cache services, the recorded broadcasts, the local server's effects, and Robolectric's shadows
 * of dialogs, toasts and started intents. Tests call screen.runServices() between starting a job
 * and checking its outcome, so checks made before that call see the state before the queued work
 * has run.
 */
package com.EvleVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The jobs of every playlist screen in the build (Screens.LIST), each from the launcher's intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	/**
	 * The display name is the first parameter, the screen's name, so each run's report says which
	 * screen it covers.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Screens.parameters();
	}

	/**
	 * The screen name given by the runner; it is kept so that setUp and
	 * keepsShuffleAndRepeatAcrossLaunches can build a new Screens for the same screen.
	 */
	private final String name;
	/**
	 * Not final because keepsShuffleAndRepeatAcrossLaunches replaces it mid-test, and tearDown
	 * must close whichever instance is current.
	 */
	private Screens screen;

	public ScreenJobsTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		// A new harness is built for every test, so no test starts from another test's screen.
		screen = new Screens(name);
	}

	@After
	public void tearDown() {
		// Closes the current harness, including one that a test swapped in.
		screen.close();
	}

	/** The list shows the screen's tracks; an expandable playlist is expanded, listed and saved. */
	@Test
	public void listsTheTracks() throws Exception {
		screen.launch();

		// The titles come from a string array resource looked up by the screen's name, and the
		// first three rows must match it in order.
		String[] titles = screen.app.getResources().getStringArray(ScreenTracksTest.array(screen.app, name, "titles"));
		// An expandable playlist shows two rows beyond the three listed tracks, five in all, and
		// row 4 is "Song". A plain playlist shows just the three.
		assertEquals(screen.expandable() ? 5 : 3, screen.list().getAdapter().getItemCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], screen.item(i).title);
		}
		if (screen.expandable()) {
			assertEquals("Song", screen.item(4).title);
			// The first three broadcasts must come in this order: not loaded, expanded, saved. The
			// saved list must then exist as the file <name>_playlist.json in the app's files.
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
					screen.broadcasts.subList(0, 3));
			assertTrue(screen.app.getFileStreamPath(name + "_playlist.json").exists());
		}
	}

	/**
	 * A list already playing goes on when the screen opens; a tapped row plays; pause, play, next
	 * and previous; seek bar, times, title, notification.
	 */
	@Test
	public void playsATappedTrack() throws Exception {
		AudioService audio = screen.audio.get();
		// A different one-track playlist is set and started before launch, so the check after
		// launch shows that the screen leaves a list that is already playing in place.
		Playlist other = new Playlist.PlaylistExpander("other", "Other").addTracks(new String[] { LocalServer.BASE + "/" + name + "/track2.mp3" },
				new String[] { "Other" }, new String[] { "" }, new String[] { "REMOTE_FILE" }).build();
		audio.setPlaylist(other);
		audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
		screen.launch();
		assertTrue(audio.isPlaying() && audio.getPlaylist() == other);

		screen.tap(1);
		assertTrue(screen.broadcasts.contains("STATE_CHANGED:Playing"));
		assertEquals(screen.item(1).uri, audio.getCurrentItem().uri);
		assertEquals(screen.item(1).title, screen.text(R.id.track_title));
		assertEquals(screen.item(1).title, shadowOf(audio).getLastForegroundNotification().extras.getString("android.title"));
		// A total of 0:02 and a seek bar maximum of 2000 agree only if the bar counts milliseconds
		// of a two-second track.
		assertEquals("0:02", screen.text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
		// Advancing the main looper by 1000 ms must move the shown time to 0:01 and the bar to at
		// least 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", screen.text(R.id.time_current));
		assertTrue(seekBar.getProgress() >= 1000);

		screen.click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
		screen.click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());

		screen.click(R.id.next);
		assertEquals(screen.item(2).uri, audio.getCurrentItem().uri);
		screen.click(R.id.prev);
		assertEquals(screen.item(1).uri, audio.getCurrentItem().uri);
		// None of the steps above, pause, play, next or previous, may have broadcast ERROR.
		assertFalse(screen.broadcasts.contains("ERROR"));

		// Stop, with the controls' button and with the options menu's item.
		screen.click(R.id.stop);
		assertTrue(audio.isStopped());
		// The row is played again so that the menu's stop has something to stop.
		screen.tap(1);
		assertTrue(audio.isPlaying());
		assertNotNull(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.stop));
		screen.menu(R.id.stop);
		assertTrue(audio.isStopped());
	}

	/** Shuffle and repeat from the menu and the indicators; a second launch reads them back. */
	@Test
	public void keepsShuffleAndRepeatAcrossLaunches() throws Exception {
		screen.launch();
		// Worked example: the menu sets shuffle on and repeat all. Two clicks on the shuffle
		// indicator turn it off, with a toast, and back on. Two clicks on the repeat indicator
		// step it to the current song, with its toast.
		screen.menu(R.id.shuffle_mode_on);
		screen.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.get().getRepeatMode());
		screen.click(R.id.indicator_shuffle);
		assertEquals(screen.activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_shuffle);
		screen.click(R.id.indicator_repeat);
		screen.click(R.id.indicator_repeat);
		assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		// Closing and rebuilding the harness gives a second launch, which must read back the last
		// modes set: shuffle on and repeat one track.
		screen.close();
		screen = new Screens(name);
		screen.launch();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio.get().getRepeatMode());
		Menu menu = shadowOf(screen.activity).getOptionsMenu();
		// onPrepareOptionsMenu is called directly so that the menu's check marks reflect the modes
		// that were read back.
		screen.activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	/**
	 * Track info: an asset track's title, description and tags, a live stream's server stats, and a
	 * server without stats.
	 */
	@Test
	public void showsTrackInfo() throws Exception {
		screen.launch();
		// Tags the asset behind row 0 with an artist, so the info dialog's artist line must be
		// visible and filled.
		screen.tagAsset(screen.item(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");

		Dialog info = trackInfo(0);
		assertEquals(screen.item(0).title, text(info, R.id.title_text));
		assertEquals(screen.item(0).description, text(info, R.id.description_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Artist", text(info, R.id.artist_text));

		info = trackInfo(2);
		assertTrue(text(info, R.id.title_text).contains("Artist - Song"));
		// For the live stream row, the stats text must contain the current-listeners string
		// formatted with 12 and 9.
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.activity.getString(R.string.metadata_current_listeners, 12, 9)));

		// A server without stats: the progress goes, with the error toast or the info without stats.
		screen.server.serve("/7.html", "text/html", "<html><body>Stream moved</body></html>".getBytes("UTF-8"));
		info = trackInfo(2);
		assertTrue(screen.activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())
				|| info.isShowing() && info.findViewById(R.id.shoutcast_text).getVisibility() == View.GONE);
	}

	/** Selects "track info" of the row, checks the progress dialog, and returns what shows next. */
	private Dialog trackInfo(int position) {
		// Selecting entry 6 on the row must first show a progress dialog.
		screen.select(position, 6);
		int progressId = shadowOf(screen.activity).getLastShownDialogId();
		Dialog progress = shadowOf(screen.activity).getDialogById(progressId);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Runs the queued work so that the progress can close and the info dialog can appear.
		screen.runServices();
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertTrue(shadowOf(screen.activity).getDialogById(progressId) == null || !progress.isShowing());
		// The latest dialog is whatever followed the progress: the info dialog.
		Dialog info = ShadowDialog.getLatestDialog();
		// Robolectric prepares a managed dialog only when it creates it: the next lookup gets a new one.
		screen.activity.removeDialog(shadowOf(screen.activity).getLastShownDialogId());
		return info;
	}

	/**
	 * Reads a dialog's text view as a plain string for the comparisons.
	 */
	private static String text(Dialog dialog, int viewId) {
		return ((TextView) dialog.findViewById(viewId)).getText().toString();
	}

	/** Ringtone, notification and alarm sound, first through the write-settings permission. */
	@Test
	public void setsTheTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		// The test ends by checking that a file exists for each sound, so storage is mounted
		// before launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.launch();
		// With write-settings denied, the row's entry 1 leads to a dialog whose positive button
		// must start the system's write-settings screen.
		screen.allowWriteSettings(false);
		screen.contextMenu(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Intent settings = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// The permission is granted, and then the settings result is returned to the activity,
		// which must then queue SetRingtoneService with row 0's item.
		screen.allowWriteSettings(true);
		shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
		Intent ringtone = shadowOf(screen.app).peekNextStartedService();
		assertEquals(screen.item(0).uri, ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
		screen.runServices();
		// The further selections on row 0 must bring the RINGTONE_SET broadcasts to three, one for
		// each sound type checked below.
		screen.contextMenu(0, 2, 3);

		assertEquals(3, Collections.frequency(screen.broadcasts, "RINGTONE_SET"));
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			assertTrue(new File(RingtoneManager.getActualDefaultRingtoneUri(screen.app, type).getPath()).exists());
		}
	}

	/** Share from the menu (the playing track) and from a row (its title and link). */
	@Test
	public void sharesATrack() throws Exception {
		screen.launch();
		// The menu's share uses the playing track, so row 1 is played first.
		screen.tap(1);
		screen.menu(R.id.share);
		Intent shared = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(screen.item(1).title));

		// Sharing from the row's context menu must include both the title and the uri.
		screen.contextMenu(1, 4);
		String text = shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(screen.item(1).title) && text.contains(screen.item(1).uri));
	}

	/**
	 * Refresh expands the playlist again (fetching it anew) and lists the result; a plain
	 * playlist offers no refresh.
	 */
	@Test
	public void refreshesAnExpandablePlaylist() throws Exception {
		screen.launch();
		// A plain playlist has no refresh item in its menu, so the test ends there.
		if (!screen.expandable()) {
			assertNull(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh));
			return;
		}
		// The server now lists three relative entries, which must resolve against the playlist's
		// folder, with three.mp3 in row 5. Broadcasts are cleared so that PLAYLIST_EXPANDED must
		// come from this refresh.
		screen.server.serve("/" + name + "/playlist.m3u", "audio/x-mpegurl", "one.mp3\ntwo.mp3\nthree.mp3\n".getBytes("UTF-8"));
		screen.broadcasts.clear();

		shadowOf(screen.activity).clickMenuItem(R.id.refresh);
		MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item's action view stays expanded while the fetch runs and must collapse
		// once it is done.
		assertTrue(refresh.isActionViewExpanded());
		screen.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(screen.broadcasts.contains("PLAYLIST_EXPANDED"));
		assertEquals(6, screen.list().getAdapter().getItemCount());
		assertEquals(LocalServer.BASE + "/" + name + "/three.mp3", screen.item(5).uri);

		// Left while the list is fetched again: it shows on return.
		screen.server.serve("/" + name + "/playlist.m3u", "audio/x-mpegurl", "one.mp3\ntwo.mp3\nthree.mp3\nfour.mp3\n".getBytes("UTF-8"));
		shadowOf(screen.activity).clickMenuItem(R.id.refresh);
		// The activity is paused and stopped before the second refresh's work runs, then restarted
		// and resumed. The four-track result must still show, as seven rows.
		screen.controller.pause().stop();
		screen.runServices();
		screen.controller.restart().resume();
		screen.runServices();
		assertEquals(7, screen.list().getAdapter().getItemCount());
	}

	/** Download, delete, download-and-play, and a download cancelled while queued. */
	@Test
	public void downloadsDeletesAndCancels() throws Exception {
		screen.launch();
		AudioCacheService cache = screen.cache.get();
		String uri = screen.item(1).uri;

		// Entry 12 must leave the track cached, its file holding the clip's exact bytes and its
		// row reading Downloaded.
		screen.contextMenu(1, 12);
		assertTrue(cache.isDownloaded(uri));
		assertEquals("Downloaded", screen.rowText(1, R.id.audio_row_cache_state));
		File file = new File(cache.getFilePath(uri));
		assertArrayEquals(Screens.CLIP, Files.readAllBytes(file.toPath()));

		// Entry 19 must remove both the cache record and the file.
		screen.contextMenu(1, 19);
		assertFalse(cache.isDownloaded(uri));
		assertFalse(file.exists());

		// Entry 11 must cache the track and play it from the file, not as a stream.
		screen.contextMenu(1, 11);
		assertTrue(cache.isDownloaded(uri));
		assertEquals(uri, screen.audio.get().getCurrentItem().uri);
		assertTrue(screen.audio.get().isPlaying());
		assertFalse(screen.audio.get().isStreaming());

		screen.contextMenu(1, 19);
		// After another delete, entry 12 followed at once by 13 must leave the item CANCELLED with
		// nothing cached.
		screen.contextMenu(1, 12, 13);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertFalse(cache.isDownloaded(uri));
	}
}
