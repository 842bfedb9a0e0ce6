package com.EvleVex;

/**
 * Same result as a null TrackInfo in TrackInfoReadyListener, except that pendingInfoItem is
 * cleared before the fields are set.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio408177 activity;
	final AudioItem item;
	TrackInfoFallbackTask(final Audio408177 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	// ---------------------------------------------------------------------------------------------
	@Override
	public final void run() { 
		// dismiss progress if it exists
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
