/*
 * Checks two things for each listed screen: a plain launch leaves AudioService playing the
 * screen's first item, and a launch whose intent carries the fromNotification extra leaves the
 * player stopped. The first half goes through Screens.launch. The second builds the activity by
 * hand so that the extra can be added, and puts the result into a new Screens before its services
 * run.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;

/**
 * A launch of one of the screens written anew (their first-commit activity was missing), or of
 * Audio409585, plays its first track; opened from the
 * playback notification, the screen leaves the player alone.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LaunchPlaybackTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Only these screens run, not the whole Screens.parameters list; each name is both the
		// test label and the activity's simple class name.
		return Arrays.asList(new Object[][] { { "Audio408167" }, { "Audio521080" }, { "Audio521086" }, { "Audio521088" },
			{ "Audioplayer_1582235612_1c0733b172" }, { "Audioplayer_1582287479_55d3f797f2" }, { "Audioplayer_1589320559_3a321ac8c9" },
			{ "Audioplayer_1589322712_e7de14c2f2" }, { "Audioplayer_1589326262_ed5c080986" }, { "Audioplayer_1589331544_085e7ab3df" },
			{ "Audioplayer_1610795478_43706ee32b" }, { "Audioplayer_1610880512_71af386f73" }, { "Audioplayer_1610980408_790503d3d8" },
			{ "Audio409585" } });
	}

	private final String name;
	private Screens screen;

	public LaunchPlaybackTest(String name) {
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
	public void playsTheFirstTrackUnlessOpenedFromTheNotification() throws Exception {
		screen.launch();
		assertTrue(screen.audio.get().isPlaying());
		assertEquals(screen.item(0).uri, screen.audio.get().getCurrentItem().uri);
		// The first Screens is closed before the second is built; tearDown later closes the
		// second, which is held in the same field.
		screen.close();

		screen = new Screens(name);
		Intent intent = new Intent(screen.app, Class.forName("com.EvleVex." + name)).putExtra("fromNotification", true);
		// setup drives the activity through create, start and resume with this intent, so the
		// extra is present from onCreate on.
		screen.controller = Robolectric.buildActivity(Class.forName("com.EvleVex." + name).asSubclass(Activity.class), intent).setup();
		screen.activity = (AndromoActivity) screen.controller.get();
		screen.runServices();
		// Stopped, not just not playing: a launch from the notification must not start the first
		// track at all.
		assertTrue(screen.audio.get().isStopped());
	}
}
