package com.EvleVex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream's SHOUTcast server: fetches the server's status page
 * "/7.html" (beside the stream URL given to execute), whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * and hands the result to its listener on the UI thread. When that fails the listener gets
 * onError(stream URL, code) and then onResult(TrackInfo2.empty()). Codes: -1 the page has no such
 * line of stats, -3 the answer is no status page (no body in its first 64 KiB), -2 the page
 * could not be fetched (I/O error, no answer within 15 s, or an HTTP status other than 200). -1
 * and -3 are the server's lasting faults, so a screen may skip that URL next time; -2 may pass.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo2> {

	/** The live-stream result ($16 role). */
	public interface ResultListener {

		void onResult(TrackInfo2 info);

		/** url: the stream URL whose status page failed; errorCode: see RemoteInfoTask. */
		void onError(String url, int errorCode);
	}

	private static final int ERROR_BAD_STATS = -1;
	private static final int ERROR_NOT_FETCHED = -2;
	private static final int ERROR_NOT_STATUS_PAGE = -3;
	private static final int TIMEOUT_MILLIS = 15000;
	// The status page is one short line; a longer answer (the stream itself) is no status page.
	private static final int MAX_PAGE_BYTES = 65536;

	private final ResultListener listener;
	private String url;
	private int errorCode;

	public RemoteInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... params) {
		url = params[0];
		String page;
		try {
			page = fetch(new URL(new URL(url), "/7.html"));
		} catch (IOException e) {
			errorCode = ERROR_NOT_FETCHED;
			return null;
		}
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		if (start < 0 || end < start) {
			errorCode = ERROR_NOT_STATUS_PAGE;
			return null;
		}
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			errorCode = ERROR_BAD_STATS;
			return null;
		}
		try {
			return new TrackInfo2(Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			errorCode = ERROR_BAD_STATS;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (info == null) {
			listener.onError(url, errorCode);
			info = TrackInfo2.empty();
		}
		listener.onResult(info);
	}

	private static String fetch(URL statusUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
		// SHOUTcast sends 7.html to browsers only; other clients get the stream itself
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + statusUrl);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
