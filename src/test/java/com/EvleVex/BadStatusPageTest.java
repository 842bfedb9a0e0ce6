package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * A live stream whose server answered with a page without stats is not asked again: its next
 * track info shows the stream's title at once. (The screens' $16 listeners keep the stream for
 * error codes -1 and -3.)
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BadStatusPageTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return PausedTimeBlinkTest.screens();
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
	public void streamWithABadStatusPageIsNotAskedAgain() throws Exception {
		screen.launch();
		screen.server.serve("/7.html", "text/html", "<html><body>Stream moved</body></html>".getBytes("UTF-8"));
		liveTrackInfo();

		screen.server.serve("/7.html", "text/html", Screens.STATUS_PAGE.getBytes("UTF-8"));
		Dialog info = liveTrackInfo();
		assertTrue(info.isShowing());
		assertEquals(screen.item(2).title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}

	/** Asks for the live stream's track info and returns the dialog shown. */
	private Dialog liveTrackInfo() {
		screen.contextMenu(2, 6);
		Dialog info = ShadowDialog.getLatestDialog();
		// Robolectric prepares a managed dialog only when it creates it.
		screen.activity.removeDialog(shadowOf(screen.activity).getLastShownDialogId());
		return info;
	}
}
