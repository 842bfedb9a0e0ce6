/*
 * Exercises Playlist directly on Audio408079's three tracks, built through
 * PlaylistExpander.fromResources. It covers next and previous under each repeat and shuffle mode,
 * a save and load round trip through PlaylistLoader, and a load of a file that holds no playlist.
 * It also runs an expansion through Audio398829_PlaylistManager whose remote playlist is not
 * served. Each test builds its own playlist, so modes set in one test never reach another.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Playlist rules: which arrays are expandable, moving under the shuffle and repeat modes, the
 * playlist file, and a remote playlist that can't be fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The Robolectric application supplies the resources and files, and its class name becomes the
	 * playlist's owner class name.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Audio408079's playlist as its screen builds it: clip, remote file, live stream. */
	private Playlist build() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		// This id comes back as the loaded playlist's folder.
		builder.id = "Audio408079/playlist_32";
		return builder.fromResources(context, R.array.Audio408079_track_files, R.array.Audio408079_track_titles,
				R.array.Audio408079_track_descriptions, R.array.Audio408079_track_types).build();
	}

	@Test
	public void isExpandableOnlyWhenTheArraysNameAPlaylist() {
		// Audio398829's type and file arrays count as expandable, and Audio408079's don't.
		assertTrue(Playlist.isExpandable(context, R.array.Audio398829_track_types, R.array.Audio398829_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio408079_track_types, R.array.Audio408079_track_files));
	}

	@Test
	public void nextAndPreviousFollowTheShuffleAndRepeatModes() {
		Playlist p = build();
		// A freshly built playlist starts at index 0.
		assertEquals(0, p.getCurrentIndex());

		// SEQUENTIAL, OFF: a manual next stays on the last track, an ended last track ends playback.
		p.next(Playlist.AdvanceReason.MANUAL);
		p.next(Playlist.AdvanceReason.MANUAL);
		p.next(Playlist.AdvanceReason.MANUAL);
		// Three manual nexts from 0 stop at 2, since past the last track a manual next stays put.
		assertEquals(2, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.COMPLETED);
		// -1 is the index once playback has ended.
		assertEquals(-1, p.getCurrentIndex());
		p.previous();
		p.previous();
		// Two previous calls from the ended state land on 0, the first track.
		assertEquals(0, p.getCurrentIndex());

		// ONE_TRACK repeats an ended track; a manual next still moves on.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());

		// ALL_TRACKS wraps both ways.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.previous();
		p.previous();
		// From index 1, two previous calls wrap: 1 to 0, then 0 to 2.
		assertEquals(2, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.COMPLETED);
		// A completed last track wraps to 0.
		assertEquals(0, p.getCurrentIndex());

		// SHUFFLE plays every track once in a random order starting at the current one; the list
		// keeps its order, and previous goes back along the play order.
		AudioItem first = p.getItem(0);
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(1);
		// The shuffle is taken after the index is set, so its play order starts at 1.
		p.shuffle();
		// played records indexes in play order, beginning with the current 1.
		List<Integer> played = new ArrayList<>(Arrays.asList(1));
		p.next(Playlist.AdvanceReason.COMPLETED);
		played.add(p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.COMPLETED);
		played.add(p.getCurrentIndex());
		// Three plays that cover all three indexes mean each track was played exactly once; sets
		// are compared because the order is random.
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
		p.previous();
		// previous returns to the second track played, not to the index one below.
		assertEquals(played.get(1).intValue(), p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.COMPLETED);
		p.next(Playlist.AdvanceReason.COMPLETED);
		// From the second track played, two completions pass the third track and then end
		// playback, since repeat is OFF.
		assertEquals(-1, p.getCurrentIndex());
		// Index 0 still holds the same item, so shuffling changed the play order only, not the
		// list.
		assertSame(first, p.getItem(0));
		assertTrue(p.hasSameOrder(p));
		// The shuffled order starts at 1, so it can't match the fresh playlist's order.
		assertFalse(p.hasSameOrder(build()));
	}

	@Test
	public void saveThenLoadKeepsTracksModesAndOrder() throws Exception {
		Playlist saved = build();
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.setCurrentIndex(2);
		// The shuffle is taken after index 2 is set, so the saved order starts at the current
		// track, and the load must keep that order.
		saved.shuffle();
		// The saved timestamp must fall between this moment and the moment after the load.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "Audio408079_playlist.json");

		// A loader built without a playlist is filled by load.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio408079_playlist.json");
		assertFalse(loader.isFailed());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.getPlaylist(context);

		assertTrue(loaded.isSameAs(saved) && loaded.hasSameOrder(saved));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals("Audio408079/playlist_32", loaded.folder);
		assertEquals(context.getClass().getName(), loaded.ownerClassName);
		// Sources and descriptions are compared track by track, in list order.
		for (int i = 0; i < saved.size(); i++) {
			assertEquals(saved.getItem(i).source, loaded.getItem(i).source);
			assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
		}
	}

	@Test
	public void aFileWithoutAPlaylistFailsToLoad() throws Exception {
		// The file exists but holds HTML, so the load must fail on the content rather than on a
		// missing file.
		try (FileOutputStream out = context.openFileOutput("Audio408079_playlist.json", Context.MODE_PRIVATE)) {
			out.write("<html>not a playlist</html>".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio408079_playlist.json");
		assertTrue(loader.isFailed());
	}

	@Test
	public void expandingWithAnUnreachableRemotePlaylistEndsErrorExpanding() throws Exception {
		// onHandleIntent is called directly below, so the expansion runs on this thread.
		Audio398829_PlaylistManager manager = Robolectric.buildService(Audio398829_PlaylistManager.class).create().get();
		final List<Intent> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Audio398829_PlaylistManager.BROADCAST_ERROR);
		// The filter must hold CATEGORY_DEFAULT for broadcasts that carry that category to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				errors.add(intent);
			}
		}, filter);
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(manager);
		shell.id = "Audio398829/playlist_31";
		// A shell carrying only an id is set as the current playlist, as the screens do before
		// EXPAND.
		Audio398829_PlaylistManager.setCurrentPlaylist(shell.build());

		// The server holds no bodies, and it must be listening so that the fetch gets an HTTP
		// answer rather than a failed connection.
		try (LocalServer server = new LocalServer()) {
			// The server answers 404 for the playlist.
			manager.onHandleIntent(new Intent(Audio398829_PlaylistManager.ACTION_EXPAND)
					.putExtra(Audio398829_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio398829_track_files)
					.putExtra(Audio398829_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio398829_track_titles)
					.putExtra(Audio398829_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio398829_track_descriptions)
					.putExtra(Audio398829_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio398829_track_types));
		}
		// Broadcasts are delivered on the main looper, so errors fills only after this idle.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio398829_PlaylistManager.readStatus(manager));
		// The first error broadcast carries the status as the enum constant's name.
		assertEquals("ERROR_EXPANDING", errors.get(0).getStringExtra(Audio398829_PlaylistManager.EXTRA_STATUS));
	}
}
