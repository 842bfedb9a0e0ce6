/*
 * Runs once per screen name from Screens.parameters, each run on a fresh Screens made in setUp and
 * closed in tearDown. The test serves a page without stats at /7.html and opens the live row's
 * track info. It then serves the full status page at the same path, opens track info again and
 * checks which view the second dialog fills.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collection;

/**
 * A live stream whose status page had no stats (RemoteInfoTask code -1) is remembered by the
 * screen's live-stream result listener, and its track info is then shown without asking the
 * server again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BadStatusPageTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Screens.parameters();
	}

	private final String name;
	private Screens screen;

	public BadStatusPageTest(String name) {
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
	public void aStreamWithoutStatsIsNotAskedAgain() throws Exception {
		screen.launch();
		// This body holds none of the stats a status page carries, so the first request ends
		// without stats.
		screen.server.serve("/7.html", "text/html", "<html><body>Stream moved</body></html>".getBytes("UTF-8"));
		liveTrackInfo();

		// The server has stats again, but the screen doesn't ask for them.
		screen.server.serve("/7.html", "text/html", Screens.STATUS_PAGE.getBytes("UTF-8"));
		Dialog info = liveTrackInfo();
		// The stats view stays GONE and the description view holds item 2's own description, so
		// the full page just served was not used for the second dialog.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(screen.item(2).description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	/** Selects "track info" of the live row and returns the dialog shown. */
	private Dialog liveTrackInfo() {
		// Row 2 is the live row, and 6 picks its track-info entry.
		screen.select(2, 6);
		screen.runServices();
		Dialog info = ShadowDialog.getLatestDialog();
		// Robolectric prepares a managed dialog only when it creates it: the next one is new.
		screen.activity.removeDialog(shadowOf(screen.activity).getLastShownDialogId());
		return info;
	}
}
