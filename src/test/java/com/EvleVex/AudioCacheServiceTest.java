/*
 * Tests AudioCacheService end to end on Robolectric. Each test drives the service through its
 * methods or onStartCommand, then runStartedServices pops every service intent the app started and
 * runs it to completion, so downloads, saves and loads finish synchronously. A local receiver
 * records every AudioCache broadcast in order, and received looks up the first one of an action.
 * setUp points java.io.tmpdir at the app's cache directory and tearDown restores it.
 */
package com.EvleVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService as the screens use it, with its loader, saver and downloader services run as
 * Android would run them, and downloads served by LocalServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Any bytes do; the tests only compare them with the cached file and never play them.
	 */
	private static final byte[] CLIP = "ID3 not really an mp3, but bytes to cache".getBytes();

	private Application app;
	private String tmpdir;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// As Android does in every app process: the temp directory is the app's cache directory.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		// AsyncTasks run inline on the calling thread, so work the services hand to an AsyncTask
		// has finished by the time the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction("com.EvleVex.AudioCache.broadcast." + action);
		}
		// The category lets broadcasts that carry CATEGORY_DEFAULT still match; intents without
		// categories match regardless.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	@Test
	public void downloadIntentCachesTheFile() throws Exception {
		try (LocalServer server = new LocalServer().serve("/song.mp3", "audio/mpeg", CLIP)) {
			String uri = LocalServer.BASE + "/song.mp3";
			// Calls onStartCommand directly with the DOWNLOAD action; the fetch itself happens in
			// the services it starts, which the next line runs.
			service.onStartCommand(new Intent("com.EvleVex.AudioCache.action.DOWNLOAD").putExtra("com.EvleVex.extra.FROM_URI", uri), 0, 1);
			runStartedServices();

			CacheItem item = service.getCacheItem(uri);
			assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
			assertTrue(item.downloaded);
			assertTrue(item.fileName.endsWith(".mp3"));
			// The file name comes from the item, and the path must sit directly inside
			// getCacheDirectory and hold exactly the served bytes.
			File file = new File(service.getFilePath(item.fileName));
			assertEquals(new File(service.getCacheDirectory(), item.fileName), file);
			assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
			assertEquals(uri, received("DOWNLOADED").getStringExtra("com.EvleVex.extra.FROM_URI"));

			// Asked again, the file is already in the cache: the service leaves the foreground.
			service.onStartCommand(new Intent("com.EvleVex.AudioCache.action.DOWNLOAD").putExtra("com.EvleVex.extra.FROM_URI", uri), 0, 1);
			runStartedServices();
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}

	@Test
	public void cancelStopsAQueuedDownload() throws Exception {
		try (LocalServer server = new LocalServer().serve("/cancelled.mp3", "audio/mpeg", CLIP)) {
			String uri = LocalServer.BASE + "/cancelled.mp3";
			service.download(uri);
			service.cancelDownload(uri);
			Intent download = shadowOf(app).getNextStartedService();
			Intent cancel = shadowOf(app).getNextStartedService();
			// The cancel reaches the downloader's onStartCommand while the download waits its turn.
			Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 2);
			// Only now does the queued download run, and it must find the cancellation already
			// recorded: state CANCELLED and no file on disk.
			Screens.runIntentService(download);

			assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
			assertFalse(service.isDownloaded(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		try (LocalServer server = new LocalServer().serve("/deleted.mp3", "audio/mpeg", CLIP)) {
			String uri = LocalServer.BASE + "/deleted.mp3";
			service.download(uri);
			runStartedServices();
			File file = new File(service.getFilePath(uri));
			assertTrue(file.exists());

			// startId 2 follows the first command; the deletion is completed by idling the main
			// looper rather than by runStartedServices.
			service.onStartCommand(new Intent("com.EvleVex.AudioCache.action.DELETE").putExtra("com.EvleVex.extra.FROM_URI", uri), 0, 2);
			shadowOf(Looper.getMainLooper()).idle();

			assertFalse(file.exists());
			assertFalse(service.isDownloaded(uri));
			// Deleting the file returns the item to READY instead of removing it, and the DELETED
			// broadcast names the removed path in TO_PATH.
			assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
			assertEquals(file.getPath(), received("DELETED").getStringExtra("com.EvleVex.extra.TO_PATH"));
		}
	}

	@Test
	public void failedDownloadsLeaveTheItemNotDownloaded() throws Exception {
		// Only /page.mp3 is served, and with an HTML content type, so one URL fails with a 404 and
		// the other is answered with a page.
		try (LocalServer server = new LocalServer().serve("/page.mp3", "text/html; charset=UTF-8", CLIP)) {
			String missing = LocalServer.BASE + "/missing.mp3";
			String page = LocalServer.BASE + "/page.mp3";
			service.download(missing);
			service.download(page);
			runStartedServices();

			for (String uri : new String[] {missing, page}) {
				assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
				assertFalse(service.isDownloaded(uri));
				assertFalse(new File(service.getFilePath(uri)).exists());
			}
			// received returns the first ERROR broadcast, and /missing.mp3 was queued first, so
			// its 404 is the one checked.
			assertTrue(received("ERROR").getStringExtra("com.EvleVex.extra.FILE").contains("HTTP 404"));
		}
	}

	@Test
	public void savedCacheFileLoadsWithItsItems() {
		String uri = LocalServer.BASE + "/kept.mp3";
		service.selectFile("AudioCacheServiceTest_cache.dat");
		runStartedServices();
		service.setItemDownloaded(uri, true);
		service.setItemProgressStatus(uri, 42000, CacheItem.CacheState.PAUSED);
		// SAVE_CACHE starts the saver, which writes the file and reports its name in the SAVED
		// broadcast.
		service.onStartCommand(new Intent("com.EvleVex.AudioCache.action.SAVE_CACHE"), 0, 2);
		runStartedServices();
		assertEquals("AudioCacheServiceTest_cache.dat", received("SAVED").getStringExtra("com.EvleVex.extra.FILENAME"));

		// A new service, with nothing registered, reads the file.
		AudioCacheService.registerCache("AudioCacheServiceTest_cache.dat", null);
		// registerCache with null on the line above leaves nothing in memory for this name, so
		// this second service has to read the saved file.
		ServiceController<AudioCacheService> loaded = Robolectric.buildService(AudioCacheService.class).create();
		loaded.get().selectFile("AudioCacheServiceTest_cache.dat");
		runStartedServices();

		assertTrue(loaded.get().containsItem(uri));
		CacheItem item = loaded.get().getCacheItem(uri);
		// The item object stays usable after destroy, so the asserts below still read its
		// downloaded flag, PAUSED state and progress of 42000.
		loaded.destroy();
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertEquals(42000, item.progress);
	}

	@Test
	public void downloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
		try (LocalServer server = new LocalServer().serve("/switched.mp3", "audio/mpeg", CLIP)) {
			String uri = LocalServer.BASE + "/switched.mp3";
			service.selectFile("AudioCacheServiceTest_a.dat");
			runStartedServices();
			service.download(uri);
			// The download is taken off the queue but not run, so the switch to file b happens
			// while it is pending.
			Intent download = shadowOf(app).getNextStartedService();
			service.selectFile("AudioCacheServiceTest_b.dat");
			Screens.runIntentService(download);
			runStartedServices();

			// The finished item must not appear in b; it is looked up in file a as written to
			// disk, where it is downloaded and its file exists.
			assertFalse(service.containsItem(uri));
			AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("AudioCacheServiceTest_a.dat"));
			assertTrue(saved.isDownloaded(uri));
			assertTrue(new File(saved.getFilePath(uri)).exists());
			assertEquals(uri, received("DOWNLOADED").getStringExtra("com.EvleVex.extra.FROM_URI"));
		}
	}

	@Test
	public void oldestItemPastTheLimitIsDroppedWithItsFile() throws Exception {
		try (LocalServer server = new LocalServer().serve("/oldest.mp3", "audio/mpeg", CLIP)) {
			String oldest = LocalServer.BASE + "/oldest.mp3";
			service.download(oldest);
			runStartedServices();
			File file = new File(service.getFilePath(oldest));
			// Adding getDefaultCacheSize() further items makes one more than the default limit in
			// all, so the oldest is evicted: a limit of 10 gives 11 items, and the first one goes.
			for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
				service.setItemStatus(LocalServer.BASE + "/track" + i + ".mp3", CacheItem.CacheState.STOPPED);
			}
			shadowOf(Looper.getMainLooper()).idle();

			// Eviction removes both the map entry and the file, and is reported as DELETED with
			// FROM_URI.
			assertFalse(service.containsItem(oldest));
			assertFalse(file.exists());
			assertEquals(oldest, received("DELETED").getStringExtra("com.EvleVex.extra.FROM_URI"));
		}
	}

	/**
	 * Runs each service started so far, and those they start, as Android would: one intent after
	 * the other, with their broadcasts delivered.
	 */
	private void runStartedServices() {
		Intent intent;
		// Pops intents until none is left, so services started by a service being run are run too,
		// in start order.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Screens.runIntentService(intent);
		}
	}

	/**
	 * The first AudioCache broadcast of action.
	 */
	private Intent received(String action) {
		for (Intent broadcast : broadcasts) {
			if (broadcast.getAction().equals("com.EvleVex.AudioCache.broadcast." + action)) {
				return broadcast;
			}
		}
		// A missing broadcast fails the test here with the action named.
		throw new AssertionError("no " + action + " broadcast");
	}
}
