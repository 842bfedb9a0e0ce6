/*
 * Builds a two-track playlist with the second track current and shows it through PlaylistAdapter
 * in a RecyclerView laid out by hand. It then checks each row's title, description and
 * current-track marker, and that a row click reports its position.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowsShowTitleDescriptionAndCurrentTrackAndReportTaps() {
		Context context = RuntimeEnvironment.getApplication();
		// The four parallel arrays give files, titles, descriptions and track types, one entry per
		// track in each.
		Playlist playlist = new Playlist.PlaylistExpander(context).addTracks(
				new String[] { "one.wav", "two.wav" }, new String[] { "One", "Two" },
				new String[] { "First track", "Second track" }, new String[] { "ASSET", "ASSET" }).build();
		// Index 1 is current, so only the second row should show the marker.
		playlist.setCurrentIndex(1);
		final List<Integer> taps = new ArrayList<>();
		PlaylistAdapter.ItemClickListener clicks = new PlaylistAdapter.ItemClickListener() {
			public void onItemClick(int position) {
				taps.add(position);
			}
		};
		// The context-menu listener is left empty, since no menu is opened here.
		PlaylistAdapter.ContextMenuListener menus = new PlaylistAdapter.ContextMenuListener() {
			public void onCreateItemContextMenu(ContextMenu menu, int position) {
			}
		};
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(new PlaylistAdapter(context, clicks, menus, playlist, R.layout.audio_list_row_audio398829));
		// Without measure and layout the RecyclerView has no children, and getChildAt would return
		// null.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);

		View second = list.getChildAt(1);
		assertEquals("Two", ((TextView) second.findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals("Second track", ((TextView) second.findViewById(R.id.audio_row_description)).getText().toString());
		assertEquals(View.VISIBLE, second.findViewById(R.id.audio_row_current).getVisibility());
		// The non-current row's marker must be INVISIBLE, not GONE, so the test fails if the
		// adapter takes it out of the layout.
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.audio_row_current).getVisibility());
		second.performClick();
		// The listener receives the adapter position, 1 for the second row.
		assertEquals("[1]", taps.toString());
	}
}
