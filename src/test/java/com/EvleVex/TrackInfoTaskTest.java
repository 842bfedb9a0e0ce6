/*
 * Runs the three track info tasks under Robolectric. RemoteInfoTask runs against a LocalServer or
 * a stalling socket on the same port, AssetInfoTask against a temporary file, and StreamInfoTask
 * against a URL; the tags for both come from ShadowMediaMetadataRetriever. Each run waits for the
 * background part and then idles the main looper, so the callbacks have run before the assertions.
 * Each remote case closes its server before checking, which frees the port for the next test.
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/**
	 * A stream URL on the local server; the task fetches /7.html at that server's root.
	 */
	private static final String STREAM = LocalServer.BASE + "/live/stream";

	/** Records what a RemoteInfoTask delivers. */
	static class Results implements RemoteInfoTask.ResultListener {
		TrackInfo2 info;
		String errorUrl;
		/**
		 * Boxed so that null means onError never ran.
		 */
		Integer errorCode;

		@Override
		public void onResult(TrackInfo2 info) {
			this.info = info;
		}

		@Override
		public void onError(String url, int errorCode) {
			this.errorUrl = url;
			this.errorCode = errorCode;
		}
	}

	/** Runs the task's background part, then delivers its result on the main looper. */
	@SafeVarargs
	private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		// The 60 s wait outlasts the task's 15 s timeouts, so a stalling case ends with the task's
		// own error rather than a timeout here.
		task.execute(params).get(60, TimeUnit.SECONDS);
		// onPostExecute is posted to the main looper, and idling it runs the listener calls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Results fetchStatus(String page) throws Exception {
		Results results = new Results();
		// try-with-resources stops the server after the run, freeing the port.
		try (LocalServer server = new LocalServer()) {
			server.serve("/7.html", "text/html", page.getBytes(StandardCharsets.UTF_8));
			run(new RemoteInfoTask(results), STREAM);
		}
		return results;
	}

	@Test
	public void remoteInfoReadsTheServersStatusPage() throws Exception {
		// Worked example: the body splits into at most seven fields, so the comma in the title
		// stays. The fields read current 12, status 1, peak 40, max 100, unique 9 and bitrate 128,
		// with the title "Artist - Song, live".
		Results results = fetchStatus("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
			+ "<body>12,1,40,100,9,128,Artist - Song, live</body></html>");
		assertNull(results.errorCode);
		assertEquals(1, results.info.status);
		assertEquals(12, results.info.currentListeners);
		assertEquals(40, results.info.peakListeners);
		assertEquals(100, results.info.maxListeners);
		assertEquals(9, results.info.uniqueListeners);
		assertEquals(128, results.info.bitrate);
		assertEquals("Artist - Song, live", results.info.getSongTitle());
	}

	@Test
	public void statusPageWithoutStatsIsErrorMinus1ThenEmptyInfo() throws Exception {
		// "Stream moved" is one field, fewer than seven, so the listener gets -1 with the stream
		// URL and then the empty info.
		Results results = fetchStatus("<html><body>Stream moved</body></html>");
		assertEquals(Integer.valueOf(-1), results.errorCode);
		assertEquals(STREAM, results.errorUrl);
		assertSame(TrackInfo2.empty(), results.info);
	}

	@Test
	public void answerThatIsNoPageIsErrorMinus3() throws Exception {
		// The answer has no <body> tag at all, which gives -3.
		assertEquals(Integer.valueOf(-3), fetchStatus("ICY 200 OK").errorCode);
	}

	@Test
	public void serverWithoutStatusPageIsErrorMinus2() throws Exception {
		Results results = new Results();
		// Nothing is served at /7.html, so the server answers 404, a status other than 200, which
		// gives -2.
		try (LocalServer server = new LocalServer()) {
			run(new RemoteInfoTask(results), STREAM);
		}
		assertEquals(Integer.valueOf(-2), results.errorCode);
		assertSame(TrackInfo2.empty(), results.info);
	}

	/** The status server accepts the connection, then sends nothing or head and an endless body. */
	private static Results fetchFromStallingServer(String head) throws Exception {
		Results results = new Results();
		try (ServerSocket server = LocalServer.stalling(head)) {
			run(new RemoteInfoTask(results), STREAM);
		}
		return results;
	}

	@Test
	public void statusServerThatNeverAnswersIsErrorMinus2() throws Exception {
		// With no answer, the 15 s timeout ends the fetch with an I/O error, which gives -2.
		Results results = fetchFromStallingServer(null);
		assertEquals(Integer.valueOf(-2), results.errorCode);
		assertSame(TrackInfo2.empty(), results.info);
	}

	@Test
	public void endlessAnswerInsteadOfTheStatusPageIsErrorMinus3() throws Exception {
		// A 200 head followed by an endless body: reading stops after 64 KiB of zero bytes with no
		// <body> found, which gives -3.
		assertEquals(Integer.valueOf(-3), fetchFromStallingServer("HTTP/1.0 200 OK\r\n\r\n").errorCode);
	}

	@Test
	public void assetInfoDeliversTheFilesTags() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[1024]);
		}
		AssetFileDescriptor fd = new AssetFileDescriptor(
			ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// The shadow matches tags by data source, so this is built from the same descriptor,
		// offset and length that the task is given.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final TrackInfo[] delivered = new TrackInfo[1];
		run(new AssetInfoTask(new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				delivered[0] = info;
			}
		}), fd);
		assertEquals("Song", delivered[0].title);
		assertEquals("Artist", delivered[0].artist);
		assertEquals("1999", delivered[0].year);
		// A tag that was never added comes back null.
		assertNull(delivered[0].album);
	}

	@Test
	public void streamInfoReadsTheTagsAtTheUrl() throws Exception {
		String url = LocalServer.BASE + "/music/track.mp3";
		// The tags are registered for this URL with empty headers, the source the task's lookup
		// must match.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		final TrackInfo[] delivered = new TrackInfo[1];
		run(new StreamInfoTask(new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				delivered[0] = info;
			}
		}), url);
		assertEquals("Album", delivered[0].album);
	}
}
