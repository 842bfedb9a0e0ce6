/*
 * Launches Activity000 and reads its list of screens, checking that it has 48 entries and that
 * tapping the first entry starts the Audio398829 activity.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsEveryScreenAndOpensTheTappedOne() {
		ActivityController<Activity000> controller = Robolectric.buildActivity(Activity000.class).setup();
		Activity000 launcher = controller.get();
		RecyclerView list = findRecycler(launcher);
		assertEquals(48, list.getAdapter().getItemCount());
		// Without a measure and layout the RecyclerView binds no rows, and getChildAt sees only
		// rows that have been laid out.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 100000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Prints every laid-out entry's text to the test output; nothing is asserted on it.
			System.out.println("launcher entry " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
		}
		TextView first = (TextView) list.getChildAt(0);
		assertEquals(launcher.getString(R.string.Audio398829_activity_title), first.getText().toString());
		first.performClick();
		// getNextStartedActivity returns the intent the launcher passed to startActivity, and that
		// intent names the target class.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.EvleVex.Audio398829", started.getComponent().getClassName());
	}

	static RecyclerView findRecycler(Activity000 launcher) {
		// The list is taken as the first child of the content frame, so it must be the root of the
		// launcher's content view.
		return (RecyclerView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
	}
}
