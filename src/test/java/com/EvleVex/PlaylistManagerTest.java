/*
 * Drives each screen's own PlaylistManager IntentService directly. startManager creates the
 * service and records every local broadcast sent under the screen's action prefix. handle calls
 * onHandleIntent by reflection on the test thread, then idles the main looper so the broadcasts
 * arrive. The manager's static status getter, playlist getter and playlist setter are found by
 * signature, since their names differ per screen. Each test ends by checking the status and the
 * last broadcast of a given action.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each screen's PlaylistManager, run as its screen runs it: a LOAD of a missing file ends
 * NOT_FOUND, of a file without a playlist ERROR_LOADING; EXPAND after a CANCEL ends
 * CANCELLED_EXPANDING with one error; EXPAND (with SAVE_AFTER_EXPANDING) hands AudioService the
 * expanded playlist, and LOAD then ends FRESH with the loaded playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys share this one prefix for every screen, while actions and broadcasts use the
	 * per-screen prefix built in the constructor.
	 */
	static final String EXTRA = "com.EvleVex.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return ScreenTracksTest.screens();
	}

	private final String screen;
	private final String prefix;
	private final String fileName;
	private IntentService manager;
	private final List<Intent> broadcasts = new ArrayList<>();

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		// For Audio408079 this gives com.EvleVex.Audio408079.PlaylistManager. as the prefix and
		// Audio408079_playlist.json as the file name.
		prefix = "com.EvleVex." + screen + ".PlaylistManager.";
		fileName = screen + "_playlist.json";
	}

	@Before
	public void startManager() throws Exception {
		// The manager class is the screen name with _PlaylistManager appended, and it must extend
		// IntentService.
		Class<? extends IntentService> type = Class.forName("com.EvleVex." + screen + "_PlaylistManager").asSubclass(IntentService.class);
		// Only create is run here; intents are then processed by calling onHandleIntent directly
		// through handle.
		manager = Robolectric.buildService(type).create().get();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + action);
		}
		// An IntentFilter matches only if it holds every category the intent carries, so
		// CATEGORY_DEFAULT is added for broadcasts sent with it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager.getInstance returns one instance per application, so this receiver
		// hears whatever the manager sends through it.
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Runs the intent on this thread, as the IntentService's worker would, and delivers the broadcasts. */
	private void handle(Intent intent) throws Exception {
		// getDeclaredMethod looks only at the manager class itself, so each screen's manager must
		// declare its own onHandleIntent.
		Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		// LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so the list
		// fills only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The manager's static method with this result and parameter types (its name differs per screen). */
	private Method staticMethod(Class<?> result, Class<?>... parameters) {
		// The first match in getDeclaredMethods order wins, so each signature asked for must be
		// unique among the class's static methods.
		for (Method m : manager.getClass().getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == result
					&& Arrays.equals(m.getParameterTypes(), parameters)) {
				m.setAccessible(true);
				return m;
			}
		}
		throw new AssertionError("no static " + result + " method in " + manager.getClass());
	}

	/** EXPAND with the screen's four resource arrays, as the screens send it. */
	private Intent expandIntent() {
		// Each extra holds the resource id that ScreenTracksTest.array finds for the screen's
		// files, titles, descriptions or types array.
		return new Intent(prefix + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", ScreenTracksTest.array(manager, screen, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", ScreenTracksTest.array(manager, screen, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ScreenTracksTest.array(manager, screen, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", ScreenTracksTest.array(manager, screen, "types"));
	}

	private PlaylistStatus status() throws Exception {
		// The status getter is the static method that takes a ContextWrapper and returns
		// PlaylistStatus; it is called with the service itself.
		return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, manager);
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		// Keeps the last match rather than the first, so an action sent twice is checked on its
		// newest broadcast.
		for (Intent intent : broadcasts) {
			if ((prefix + "broadcast." + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		assertTrue(action + " was not broadcast", found != null);
		return found;
	}

	@Test
	public void loadOfAMissingFileEndsNotFound() throws Exception {
		// Nothing has been written under this name in this test, so LOAD finds no file.
		handle(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName));

		assertEquals(PlaylistStatus.NOT_FOUND, status());
		// The status travels in the broadcast as the enum constant's name.
		assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadOfAFileWithoutAPlaylistEndsErrorLoading() throws Exception {
		try (FileOutputStream out = manager.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write("no playlist".getBytes("UTF-8"));
		}
		handle(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName));

		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandAfterACancelEndsCancelledWithOneError() throws Exception {
		// A shell playlist carrying only an id is set as the current playlist through the static
		// setter, as the screens do before EXPAND.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(manager);
		shell.id = screen + "/shell";
		staticMethod(void.class, Playlist.class).invoke(null, shell.build());
		// CANCEL is sent through onStartCommand before EXPAND is handled, so EXPAND runs after the
		// cancel was sent.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		handle(expandIntent());

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		lastBroadcast("ERROR");
		// Exactly one broadcast arrives, the ERROR, with no PLAYLIST_EXPANDED or anything else
		// beside it.
		assertEquals(1, broadcasts.size());
	}

	@Test
	public void expandAndSaveThenLoadEndsFresh() throws Exception {
		// The id is the screen name, a slash, and the first entry that File.list returns for
		// src/main/assets/<screen>; the path is relative to the working directory, so the test
		// must run from the module root.
		String id = screen + "/" + new File("src/main/assets", screen).list()[0];
		Method setPlaylist = staticMethod(void.class, Playlist.class);
		// AudioService plays the shell; the expanded playlist takes its place there.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		// The server closes when the try block ends, so the expansion must fetch playlist.m3u
		// inside it.
		try (LocalServer server = new LocalServer()) {
			// The M3U is served at /<screen>/playlist.m3u, the path the expansion is expected to
			// fetch.
			server.serve("/" + screen + "/playlist.m3u", "audio/x-mpegurl", ScreenTracksTest.M3U.getBytes("UTF-8"));
			// The shell the screen hands over before EXPAND (see the screens' expandPlaylist).
			Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(manager);
			shell.id = id;
			setPlaylist.invoke(null, shell.build());
			// AudioService is handed a shell too, playing the part the screen would give it.
			audio.get().setPlaylist(shell.build());
			handle(expandIntent()
					.putExtra(EXTRA + "FILENAME", fileName)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		}
		// SAVE_AFTER_EXPANDING carries the end status on to SAVED, with both PLAYLIST_EXPANDED and
		// PLAYLIST_SAVED sent.
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(id, lastBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		lastBroadcast("PLAYLIST_SAVED");
		// The getter is the static method with no parameters that returns a Playlist.
		Playlist expanded = (Playlist) staticMethod(Playlist.class).invoke(null);
		// assertSame requires AudioService to hold the very object the manager's getter returns,
		// not an equal copy.
		assertSame(expanded, audio.get().getPlaylist());
		audio.destroy();

		// The current playlist is cleared so that the playlist found after LOAD can only have come
		// from the saved file.
		setPlaylist.invoke(null, (Playlist) null);
		handle(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(id, lastBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = (Playlist) staticMethod(Playlist.class).invoke(null);
		// isSameAs and hasSameOrder compare the loaded playlist with the one taken right after the
		// expansion.
		assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
		// 5 tracks are expected when the screen's arrays are expandable and 3 otherwise.
		assertEquals(Playlist.isExpandable(manager, ScreenTracksTest.array(manager, screen, "types"),
				ScreenTracksTest.array(manager, screen, "files")) ? 5 : 3, loaded.size());
	}
}
