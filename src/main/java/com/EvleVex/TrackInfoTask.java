/*
 * Abstract AsyncTask base with no state of its own, only the readTags helper that StreamInfoTask
 * calls from its background work.
 */
package com.EvleVex;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common type of the track-info tasks a screen keeps in its infoTask field (so that it can cancel
 * whichever one is running): AssetInfoTask, StreamInfoTask and RemoteInfoTask.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/** The tags of the retriever's data source; a tag the file lacks is null. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// extractMetadata gives null for a key the source lacks, so a missing tag stays null; the
		// retriever must already hold a data source, which StreamInfoTask sets just before this
		// call.
		return new TrackInfo(
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
	}
}
