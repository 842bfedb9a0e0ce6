package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Two rules of Audio589061, Audio620138, Audio620139 and Audio620142 that the job tests don't
 * take: a live stream whose status page had no stats is not asked again (its track-info callback
 * keeps the URL in the screen's last bad page), and the current time blinks while paused only.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LiveStatusAndPauseBlinkTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio589061" }, { "Audio620138" }, { "Audio620139" }, { "Audio620142" } });
	}

	private final String name;
	private Screens screen;

	public LiveStatusAndPauseBlinkTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		screen = new Screens(name);
		screen.launch();
	}

	@After
	public void tearDown() {
		screen.close();
	}

	@Test
	public void liveStreamWithoutStatsIsNotAskedAgain() throws Exception {
		screen.server.serve("/7.html", "text/html", "<html><body>Stream moved</body></html>".getBytes("UTF-8"));
		liveTrackInfo();
		screen.server.serve("/7.html", "text/html", Screens.STATUS_PAGE.getBytes("UTF-8"));

		Dialog info = liveTrackInfo();
		assertFalse(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains("Artist - Song"));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** Selects "track info" of the live stream and returns the info dialog shown. */
	private Dialog liveTrackInfo() {
		screen.select(2, 6);
		screen.runServices();
		Dialog info = ShadowDialog.getLatestDialog();
		// Robolectric prepares a managed dialog only when it creates it: the next lookup gets a new one.
		screen.activity.removeDialog(shadowOf(screen.activity).getLastShownDialogId());
		return info;
	}

	@Test
	public void currentTimeBlinksWhilePausedOnly() throws Exception {
		View time = screen.activity.findViewById(R.id.time_current);
		screen.tap(1);

		screen.click(R.id.pause);
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());

		screen.click(R.id.play);
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
		assertTrue(screen.audio.get().isPlaying());
	}
}
