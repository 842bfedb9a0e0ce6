/*
 * For each screen that declares a nested AsyncTask, runs a round trip through AudioCacheService. A
 * track is downloaded from its row's context menu, the screen is paused, stopped and destroyed,
 * and the cached file is deleted. A second launch must then find the track not downloaded, both in
 * the cache and in the row's cache-state text.
 */
package com.EvleVex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cache sync task of the screens that have one (a nested AsyncTask): started when the cache
 * service connects, it marks a track whose cached file is gone as not downloaded.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheSyncTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws ClassNotFoundException {
		// Screens.parameters is filtered by reflection: a screen stays only if a nested class
		// extends AsyncTask, and break keeps a screen with several such classes from being added
		// twice.
		List<Object[]> screens = new ArrayList<>();
		for (Object[] screen : Screens.parameters()) {
			for (Class<?> nested : Class.forName("com.EvleVex." + screen[0]).getDeclaredClasses()) {
				if (AsyncTask.class.isAssignableFrom(nested)) {
					screens.add(screen);
					break;
				}
			}
		}
		return screens;
	}

	private final String name;

	public CacheSyncTest(String name) {
		this.name = name;
	}

	/**
	 * A track downloaded through the row's context menu, its file deleted while the screen is closed,
	 * shows as not downloaded once the screen has started again.
	 */
	@Test
	public void marksAMissingCachedFileNotDownloaded() throws Exception {
		try (Screens screen = new Screens(name)) {
			screen.launch();
			AudioCacheService cache = screen.cache.get();
			String uri = screen.item(1).uri;
			screen.contextMenu(1, 12);
			assertTrue(cache.isDownloaded(uri));
			// The screen is fully destroyed before the file is deleted, so only the sync on the
			// next launch can notice the missing file.
			screen.controller.pause().stop().destroy();
			// Asserting the delete confirms that a file existed at the path the cache reports.
			assertTrue(new File(cache.getFilePath(uri)).delete());

			screen.launch();
			assertFalse(cache.isDownloaded(uri));
			assertNotEquals("Downloaded", screen.rowText(1, R.id.audio_row_cache_state));
		}
	}
}
