/*
 * Works as a TrackInfoTask. doInBackground reads the tags, and onPostExecute passes the result, or
 * null, to the listener given at construction. Each task reads exactly one descriptor.
 */
package com.EvleVex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track (opened with AssetManager.openFd) and hands them to its
 * listener on the UI thread; null when the file can't be read. The descriptor is closed after.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		// Only params[0] is read; any further descriptors are ignored.
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit the read to this asset's slice, since a descriptor from
			// openFd can point into the packed APK file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// not a media file the retriever knows
			return null;
		} finally {
			try {
				retriever.release();
				// release() comes before close(), and both run on every path, whether the read
				// succeeded or threw.
				fd.close();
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
