package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Audio589023 blinks the current time while playback is paused, and shows it steadily again once
 * playback resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class PausedTimeBlinkTest {

	@Test
	public void blinksTheTimeOnlyWhilePaused() throws Exception {
		try (Screens screen = new Screens("Audio589023")) {
			screen.launch();
			screen.tap(1);
			View time = screen.activity.findViewById(R.id.time_current);

			screen.click(R.id.pause);
			assertEquals(View.INVISIBLE, time.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.INVISIBLE, time.getVisibility());

			screen.click(R.id.play);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}
}
