package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of every playlist screen in the build (Screens.LIST), each from the launcher's intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Screens.parameters();
	}

	private final String name;
	private Screens screen;

	public ScreenJobsTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		screen = new Screens(name);
	}

	@After
	public void tearDown() {
		screen.close();
	}

	/** The list shows the screen's tracks; an expandable playlist is expanded, listed and saved. */
	@Test
	public void listsTheTracks() throws Exception {
		screen.launch();

		String[] titles = screen.app.getResources().getStringArray(ScreenTracksTest.array(screen.app, name, "titles"));
		assertEquals(screen.expandable() ? 5 : 3, screen.list().getAdapter().getItemCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], screen.item(i).title);
		}
		if (screen.expandable()) {
			assertEquals("Song", screen.item(4).title);
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
					screen.broadcasts.subList(0, 3));
			assertTrue(screen.app.getFileStreamPath(name + "_playlist.json").exists());
		}
	}

	/** A tapped row plays; pause, play, next and previous; seek bar, times, title, notification. */
	@Test
	public void playsATappedTrack() throws Exception {
		screen.launch();
		AudioService audio = screen.audio.get();

		screen.tap(1);
		assertTrue(screen.broadcasts.contains("STATE_CHANGED:Playing"));
		assertEquals(screen.item(1).uri, audio.getCurrentItem().uri);
		assertEquals(screen.item(1).title, screen.text(R.id.track_title));
		assertEquals(screen.item(1).title, shadowOf(audio).getLastForegroundNotification().extras.getString("android.title"));
		assertEquals("0:02", screen.text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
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
		assertFalse(screen.broadcasts.contains("ERROR"));
	}
}
