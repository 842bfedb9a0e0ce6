/*
 * Runs once per screen: it launches the screen, opens dialog 3 with no track to look up, idles,
 * then checks that the dialog is gone and that the newest toast is the track-info error.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/**
 * The track-info progress dialog shown with no track to look up (as after a restore that saved
 * none) goes away with the "unable to get track info" toast: the screens hand on
 * their error runnable (TrackInfoErrorRunnable or their $19) for it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoWithoutItemTest {

	/**
	 * The "{0}" pattern names each run after the first element of its parameter array, which is
	 * the screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Audio398829 has no error toast for this case: it only removes the progress dialog.
		Collection<Object[]> screens = Screens.parameters();
		screens.removeIf(screen -> screen[0].equals("Audio398829"));
		return screens;
	}

	private final String name;

	public TrackInfoWithoutItemTest(String name) {
		this.name = name;
	}

	@Test
	public void progressWithoutATrackEndsWithTheErrorToast() throws Exception {
		// Try-with-resources closes each screen when its run ends, even if an assertion fails.
		try (Screens screen = new Screens(name)) {
			screen.launch();
			screen.activity.showDialog(3);
			// The assertions come after idle, so they check the state once it returns rather than
			// right after showDialog.
			Screens.idle();

			// Robolectric's removeDialog forgets the dialog without dismissing it.
			assertNull(shadowOf(screen.activity).getDialogById(3));
			// Only the newest toast is compared, and the expected text comes from the activity's
			// own string resource.
			assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}
}
