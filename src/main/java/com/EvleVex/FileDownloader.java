/*
 * Runs download requests one at a time on the IntentService worker thread, while cancels are
 * recorded at once on the main thread in a static map both threads read. A request is checked
 * against that map before it starts and after every read, and its body is streamed to a temporary
 * file beside the target, which is renamed into place when complete. Each outcome goes out as a
 * local broadcast built by reply, which echoes the request's uri and cache filename. The finally
 * block deletes the temporary file and disconnects on every path.
 */
package com.EvleVex;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast. The file is written under a
 * temporary name and renamed when complete. An HTTP error status or a response of one of the
 * UNACCEPTABLE_MIME_TYPES is an ERROR. The CANCEL action stops the downloads of its uri that were
 * requested before it (by TIMESTAMP), queued or running.
 */
public class FileDownloader extends IntentService {

	/** Time of the last cancel, by uri. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		// The name labels the IntentService worker thread.
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Noted here on the main thread, because onHandleIntent may be busy with that download.
		if ("com.EvleVex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Stores the cancel's TIMESTAMP for its uri, and a later cancel of the same uri
			// replaces the stored one. A missing TIMESTAMP is stored as 0.
			cancelTimes.put(intent.getStringExtra("com.EvleVex.extra.FROM_URI"), intent.getLongExtra("com.EvleVex.extra.TIMESTAMP", 0L));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel was already recorded in onStartCommand, so its turn in the queue has nothing
		// left to do.
		if ("com.EvleVex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra("com.EvleVex.extra.FROM_URI");
		String path = intent.getStringExtra("com.EvleVex.extra.TO_PATH");
		// A missing TIMESTAMP reads as 0, so any cancel of the uri with a timestamp of 0 or more
		// covers this request.
		long timestamp = intent.getLongExtra("com.EvleVex.extra.TIMESTAMP", 0L);
		File file = new File(path);
		// Checked before any network work, so a request cancelled while it was queued never
		// connects.
		if (isCancelled(uri, timestamp)) {
			broadcastCancelled(intent);
			return;
		}
		// Without OVERWRITE a file already there is kept: files get their name only when complete.
		if (file.exists() && !intent.getBooleanExtra("com.EvleVex.extra.OVERWRITE", false)) {
			broadcastDownloaded(intent);
			return;
		}
		// DOWNLOADING is sent before connecting, so receivers hear of the attempt even when it
		// then fails.
		Intent downloading = reply("com.EvleVex.FileDownloader.broadcast.DOWNLOADING", intent);
		downloading.putExtra("com.EvleVex.extra.TO_PATH", path);
		send(downloading);
		File temp = new File(path + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.EvleVex.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request, so the Accept header has to be set before this
			// call.
			int status = connection.getResponseCode();
			// Only a 2xx status goes on: a 304 or a 404 becomes an ERROR carrying the status code
			// and message, for example "HTTP 404 Not Found".
			if (status < 200 || status >= 300) {
				broadcastError(intent, "HTTP " + status + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.EvleVex.extra.UNACCEPTABLE_MIME_TYPES");
			// With no Content-Type, or no list in the request, the type check is skipped.
			if (type != null && unacceptable != null) {
				// "text/html; charset=UTF-8" is of type "text/html"
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				for (String unacceptableType : unacceptable) {
					// Both sides are lowercased, so "Text/HTML" in the list still matches a
					// "text/html" response.
					if (mimeType.equals(unacceptableType.toLowerCase(Locale.US))) {
						broadcastError(intent, type);
						return;
					}
				}
			}
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is 0 both for
			// an unknown length and for an empty body.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			// The throttle clock starts here, so the first PROGRESS goes out about 500 ms into the
			// transfer.
			long lastProgress = SystemClock.elapsedRealtime();
			boolean cancelled = false;
			// try-with-resources closes both streams before the rename below, and also when a read
			// or write throws.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[16384];
				int n;
				// read returns -1 only at end of stream; any other count, even a short one, is
				// written.
				while ((n = in.read(buffer)) >= 0) {
					// The check comes before each write, so a chunk read after the cancel is not
					// written; it sees cancels stored on the main thread because the map is
					// concurrent.
					if (isCancelled(uri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// at most two PROGRESS broadcasts a second
					if (SystemClock.elapsedRealtime() - lastProgress >= 500) {
						lastProgress = SystemClock.elapsedRealtime();
						broadcastProgress(intent, done, total);
					}
				}
			}
			// A cancelled download leaves the target file as it was, and finally removes the
			// partial temporary file.
			if (cancelled) {
				broadcastCancelled(intent);
				return;
			}
			// A final PROGRESS with the full byte count goes out whatever the throttle, so when
			// the length was known done equals total here.
			broadcastProgress(intent, done, total);
			// The old target is deleted first, since renameTo is not guaranteed to replace an
			// existing file; && binds tighter than ||, so the rename is tried only if that delete
			// did not fail, and either failure becomes an ERROR through the IOException.
			if (file.exists() && !file.delete() || !temp.renameTo(file)) {
				throw new IOException("Unable to rename " + temp + " to " + file);
			}
			broadcastDownloaded(intent);
		} catch (IOException e) {
			// Connection, read, write and rename failures all end here as an ERROR carrying the
			// exception's toString.
			broadcastError(intent, e.toString());
		} finally {
			// After a successful rename the temporary file no longer exists, so this delete
			// matters only when the download stopped before the rename.
			temp.delete();
			if (connection != null) {
				// Also reached on the early returns for an error status or an unacceptable MIME
				// type.
				connection.disconnect();
			}
		}
	}

	private static boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// A cancel stops every request for its uri stamped at or before it: a cancel at 1000 stops
		// requests stamped 900 or 1000 but not one stamped 1100.
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * A broadcast of action with the FROM_URI and AUDIO_CACHE_FILENAME of request.
	 */
	private static Intent reply(String action, Intent request) {
		Intent reply = new Intent(action);
		// An intent filter matches only if it lists every category of the intent, so receivers of
		// these broadcasts must declare CATEGORY_DEFAULT.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.EvleVex.extra.FROM_URI", request.getStringExtra("com.EvleVex.extra.FROM_URI"));
		// Copied unchanged from the request, and null in the reply if the request had none.
		reply.putExtra("com.EvleVex.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.EvleVex.extra.AUDIO_CACHE_FILENAME"));
		return reply;
	}

	private void send(Intent broadcast) {
		// Local broadcasts are delivered only within this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void broadcastProgress(Intent request, long done, long total) {
		Intent progress = reply("com.EvleVex.FileDownloader.broadcast.PROGRESS", request);
		progress.putExtra("com.EvleVex.extra.TO_PATH", request.getStringExtra("com.EvleVex.extra.TO_PATH"));
		// Both counts are sent as long extras.
		progress.putExtra("com.EvleVex.extra.PROGRESS_BYTES", done);
		progress.putExtra("com.EvleVex.extra.TOTAL_BYTES", total);
		send(progress);
	}

	private void broadcastDownloaded(Intent request) {
		Intent downloaded = reply("com.EvleVex.FileDownloader.broadcast.DOWNLOADED", request);
		downloaded.putExtra("com.EvleVex.extra.TO_PATH", request.getStringExtra("com.EvleVex.extra.TO_PATH"));
		// DOWNLOADED is also sent for a file that was already there, and AUTOPLAY and
		// AUTOPLAY_INTENT travel with it in that case too; AUTOPLAY is false when the request
		// didn't set it.
		downloaded.putExtra("com.EvleVex.extra.AUTOPLAY", request.getBooleanExtra("com.EvleVex.extra.AUTOPLAY", false));
		downloaded.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.EvleVex.extra.AUTOPLAY_INTENT"));
		send(downloaded);
	}

	private void broadcastCancelled(Intent request) {
		send(reply("com.EvleVex.FileDownloader.broadcast.CANCELLED", request));
	}

	private void broadcastError(Intent request, String reason) {
		Intent error = reply("com.EvleVex.FileDownloader.broadcast.ERROR", request);
		// The message resource takes the uri and the reason as its two format arguments, for
		// example the uri and "HTTP 500 Internal Server Error".
		error.putExtra("com.EvleVex.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, request.getStringExtra("com.EvleVex.extra.FROM_URI"), reason));
		send(error);
	}
}
