package com.EvleVex;

/**
 * The fields must be set before showDialog(2), which displays them.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio408177 activity;
	final AudioItem item;
	TrackInfoReadyListener(final Audio408177 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// ---------------------------------------------------------------------------------------------		
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.infoTask = null;
		
		// populate track info members for present item, then show the track info dialog
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else { // there was no track info returned, still need the dialog
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, so a value from an earlier item does not carry over.
		activity.trackInfoShoutcast = "";				
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingInfoItem = null;
		activity.showDialog(2);
	}
}
