package com.EvleVex;

/**
 * Same result as a null TrackInfo in TrackInfoReadyListener, except that pendingInfoItem is
 * cleared before the fields are set.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio408177 p;
	final AudioItem item;
	TrackInfoFallbackTask(final Audio408177 a, final AudioItem aitem) {
		p = a;
		item = aitem;
	}
	
	// ---------------------------------------------------------------------------------------------
	@Override
	public final void run() { 
		// dismiss progress if it exists
		p.removeDialog(3);
		p.infoTask = null;
		p.pendingInfoItem = null;
		p.trackInfoTitle = item.title;
		p.trackInfoArtist = "";
		p.trackInfoAlbum = "";
		p.trackInfoYear = "";
		p.trackInfoShoutcast = "";
		p.trackInfoDescription = item.description;
		p.trackInfoScrollY = 0;
		p.showingTrackInfo = true;
		p.showDialog(2);
	}
}
