/*
 * Checks how ColumnGridLayoutManager picks its span count from the width of the RecyclerView it is
 * attached to, on a wide and a narrow configuration set through Robolectric qualifiers.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/**
	 * Lays a RecyclerView out at the given pixel width and 100 px high, attaches a manager asked
	 * for 3 spans, and returns the span count after onAttachedToWindow.
	 */
	private int spanCountAtWidth(int width) {
		RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, width, 100);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
		view.setLayoutManager(manager);
		manager.onAttachedToWindow(view);
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-mdpi")
	public void wideLayoutPicksTheSpanCountClosestToTheReferenceColumnWidth() {
		// reference column 1200 / 3 = 400: at 1800 px, 5 columns of 360 come closest
		assertEquals(5, spanCountAtWidth(1800));
		// At 1200 px each of 3 columns is exactly the 400 px reference, so 3 is kept.
		assertEquals(3, spanCountAtWidth(1200));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void narrowLayoutKeepsTheRequestedSpanCount() {
		// On the narrow configuration the width doesn't change the count: 1800 px still gives the
		// requested 3.
		assertEquals(3, spanCountAtWidth(1800));
	}
}
