/*
 * Robolectric test of up navigation in AndromoActivity: Screen fills in the hooks the base class
 * asks for, pointing its parent list at activity_000_classes, and the test checks that the home
 * item starts Activity000 and finishes the screen.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/** A screen as the playlist screens declare themselves, without their list. */
	public static class Screen extends AndromoActivity {
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		protected boolean isToolbarEnabled() {
			return true;
		}

		protected boolean isParentReachable() {
			return new ParentChecker().isReachable(this, "material");
		}

		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		protected boolean isDetailActivity() {
			return false;
		}

		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		}

		protected String getActivityTypeForAnalytics() {
			return "Audio";
		}

		protected String getActivityTitleForAnalytics() {
			return "Screen";
		}
	}

	@Test
	public void upButtonGoesBackToTheLauncher() {
		// setup() takes the activity through create, start and resume, so the toolbar is in place
		// before its title is set.
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.setToolbarTitle(R.string.Audio398829_activity_title);
		// The expected text is the value of Audio398829_activity_title, read back through the
		// support action bar.
		assertEquals("Playlist 1", screen.getSupportActionBar().getTitle().toString());

		shadowOf(screen).clickMenuItem(android.R.id.home);

		// Both checks are needed: the parent must be started and this screen must be finishing.
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
