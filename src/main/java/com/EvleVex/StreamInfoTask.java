/*
 * Reads a remote file's tags off the UI thread: doInBackground points a MediaMetadataRetriever at
 * params[0] and builds the TrackInfo through readTags, then onPostExecute passes it to the
 * listener, or null when reading failed.
 */
package com.EvleVex;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL and hands them to its listener on the UI thread;
 * null when the file can't be read.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public StreamInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// the (url, headers) form is the one that reads http URLs
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// unreachable, or not a media file the retriever knows
			return null;
		} finally {
			try {
				// Sits in finally so the retriever is released on both the success and the failure
				// path; release() declares IOException, which is only printed.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
