/*
 * Checks that every screen listed by Activity000.SCREENS builds its playlist from its four
 * resource arrays the way the screen does: an asset clip at 0, a cacheable remote file at 1 and a
 * live stream at 2. An expandable screen also gains the two entries of M3U, served locally under
 * the screen's name. The array lookup and M3U are reused by Screens and ScreenJobsTest.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Each screen's track data builds into a playlist the way its screen builds it (PlaylistExpander
 * .fromResources), with a playable asset clip, a downloadable remote file and a live stream; a
 * screen's remote playlist, served locally, adds its tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTracksTest {

	/**
	 * The first entry is a live stream titled "Night Radio" with duration -1, and the second's
	 * "Some Artist - Song" is split at " - " into artist and title; both names resolve against the
	 * playlist's URL.
	 */
	static final String M3U = "#EXTM3U\n#EXTINF:-1,Night Radio\nlive2\n#EXTINF:123,Some Artist - Song\nsong.mp3\n";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String screen : Activity000.SCREENS) {
			screens.add(new Object[] { screen });
		}
		return screens;
	}

	private final String screen;

	public ScreenTracksTest(String screen) {
		this.screen = screen;
	}

	/**
	 * Returns 0 when the app has no such array, e.g. screen "Audio398829" and kind "files" look up
	 * "Audio398829_track_files".
	 */
	static int array(Context context, String screen, String kind) {
		return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
	}

	@Test
	public void buildsThePlaylistFromTheScreenArrays() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist;
		// The server lives only while building, because fromResources and build fetch the remote
		// playlist.
		try (LocalServer server = new LocalServer()) {
			server.serve("/" + screen + "/playlist.m3u", "audio/x-mpegurl", M3U.getBytes("UTF-8"));
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
			// The playlist id is also its assets folder, e.g. "Audio398829/playlist_31".
			builder.id = screen + "/" + new File("src/main/assets", screen).list()[0];
			playlist = builder.fromResources(context, array(context, screen, "files"), array(context, screen, "titles"),
					array(context, screen, "descriptions"), array(context, screen, "types")).build();
		}
		boolean expandable = Playlist.isExpandable(context, array(context, screen, "types"), array(context, screen, "files"));
		// Three from resources, five once the two M3U entries are added.
		assertEquals(expandable ? 5 : 3, playlist.size());

		AudioItem clip = playlist.getItem(0);
		assertTrue(clip.isAsset());
		// Opened as AudioService opens it. Not closed: closing a descriptor under Robolectric on
		// Java 17 needs --add-opens java.base/java.io.
		AssetFileDescriptor fd = context.getAssets().openFd(playlist.folder + "/" + clip.uri);
		assertEquals(4044, fd.getLength());
		assertTrue(playlist.getItem(1).isCacheable());
		assertTrue(playlist.getItem(2).source.isLiveStream());
		if (expandable) {
			AudioItem live = playlist.getItem(3);
			assertEquals("Night Radio", live.title);
			assertTrue(live.source.isLiveStream());
			AudioItem song = playlist.getItem(4);
			assertEquals(LocalServer.BASE + "/" + screen + "/song.mp3", song.uri);
			assertEquals("Some Artist", song.artist);
			assertEquals("Song", song.title);
			assertTrue(song.isCacheable());
		}
	}
}
