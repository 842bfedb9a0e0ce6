/*
 * Launches each screen and starts a track. It then watches the current-time view through two
 * seconds of paused playback and two of playing, advancing the main looper half a second at a
 * time.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.time.Duration;
import java.util.Collection;

/**
 * While playback is paused the current time blinks; playing again shows it steadily. (In some
 * screens, e.g. 521090, 521111 and 589023, the start and stop of the blink were the other way
 * round.)
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PausedTimeBlinkTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Screens.parameters();
	}

	private final String name;
	private Screens screen;

	public PausedTimeBlinkTest(String name) {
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

	@Test
	public void pausedTimeBlinksAndPlayingTimeStays() throws Exception {
		screen.launch();
		screen.tap(1);
		View time = screen.activity.findViewById(R.id.time_current);

		screen.click(R.id.pause);
		int hidden = 0;
		// Four half-second steps: a blinking view is hidden in some of them but not all, so a view
		// never hidden or always hidden both fail.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			hidden += time.getVisibility() == View.INVISIBLE ? 1 : 0;
		}
		assertTrue(hidden > 0 && hidden < 4);

		screen.click(R.id.play);
		// After play every step must find the view visible, so a blink still running, or a view
		// left hidden, fails.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}
}
