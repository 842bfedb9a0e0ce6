package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * A live stream whose status page had no stats (RemoteInfoTask code -1) is kept in lastBadHtml and
 * not asked for again: its track info then shows without stats at once.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BadStatusPageTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio550309" }, { "Audio550315" }, { "Audio550331" },
			{ "Audio550335" }, { "Audio589019" }, { "Audio589023" } });
	}

	private final String name;

	public BadStatusPageTest(String name) {
		this.name = name;
	}

	@Test
	public void asksABadStatusPageOnlyOnce() throws Exception {
		try (Screens screen = new Screens(name)) {
			screen.server.serve("/7.html", "text/html", "<html><body>Stream moved</body></html>".getBytes("UTF-8"));
			screen.launch();
			assertEquals(View.GONE, liveStats(screen).getVisibility());

			screen.server.serve("/7.html", "text/html", Screens.STATUS_PAGE.getBytes("UTF-8"));
			assertEquals(View.GONE, liveStats(screen).getVisibility());
		}
	}

	/** The stats view of the track info dialog of the screen's live stream (row 2). */
	private static View liveStats(Screens screen) {
		screen.select(2, 6);
		screen.runServices();
		Dialog info = ShadowDialog.getLatestDialog();
		// Robolectric prepares a managed dialog only when it creates it.
		screen.activity.removeDialog(shadowOf(screen.activity).getLastShownDialogId());
		return info.findViewById(R.id.shoutcast_text);
	}
}
