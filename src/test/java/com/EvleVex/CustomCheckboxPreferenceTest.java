/*
 * Binds a CustomCheckboxPreference to a bare row that holds only a title TextView, and checks that
 * the title gets unlimited lines even though a single-line title was asked for.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

	@Test
	public void titleWrapsEvenWhenSetSingleLine() {
		Context context = RuntimeEnvironment.getApplication();
		FrameLayout row = new FrameLayout(context);
		TextView title = new TextView(context);
		// The preference's binding finds the title by android.R.id.title, so the plain TextView
		// needs that id.
		title.setId(android.R.id.title);
		row.addView(title);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A long title that needs more than one line");
		preference.setSingleLineTitle(true);

		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

		// Integer.MAX_VALUE is the max line count a TextView reports when it has no line limit.
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
	}
}
