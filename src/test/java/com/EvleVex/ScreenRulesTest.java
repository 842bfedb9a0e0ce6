package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * Rules of the screens written for issue 14 that the job tests don't take: when a launch starts
 * playback, and a live stream whose server gave no stats not being asked again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRulesTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio408167" }, { "Audio521080" }, { "Audio521086" }, { "Audio521088" } });
	}

	private final String name;
	private Screens screen;

	public ScreenRulesTest(String name) {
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

	/** A launch plays the first track; opened from the playback notification, the screen plays nothing. */
	@Test
	public void playsTheFirstTrackUnlessOpenedFromTheNotification() throws Exception {
		screen.launch();
		assertTrue(screen.audio.get().isPlaying());
		assertEquals(screen.item(0).uri, screen.audio.get().getCurrentItem().uri);
		screen.close();

		screen = new Screens(name);
		Intent intent = new Intent(screen.app, Class.forName("com.EvleVex." + name)).putExtra("fromNotification", true);
		screen.controller = Robolectric.buildActivity(Class.forName("com.EvleVex." + name).asSubclass(Activity.class), intent).setup();
		screen.activity = (AndromoActivity) screen.controller.get();
		screen.runServices();
		assertTrue(screen.audio.get().isStopped());
	}

	/** After a status page without stats, the stream's info shows without stats, the server not asked again. */
	@Test
	public void asksNoMoreStatsFromAServerThatGaveNone() throws Exception {
		screen.server.serve("/7.html", "text/html", "<html><body>Stream moved</body></html>".getBytes("UTF-8"));
		screen.launch();
		trackInfo(2);

		screen.server.serve("/7.html", "text/html", Screens.STATUS_PAGE.getBytes("UTF-8"));
		Dialog info = trackInfo(2);
		assertEquals(screen.item(2).title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** The track-info dialog of the row, made anew for each lookup (Robolectric prepares it only then). */
	private Dialog trackInfo(int position) {
		screen.select(position, 6);
		screen.runServices();
		Dialog info = ShadowDialog.getLatestDialog();
		screen.activity.removeDialog(shadowOf(screen.activity).getLastShownDialogId());
		return info;
	}
}
