package com.EvleVex;

/**
 * The fields must be set before showDialog(2), which displays them.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio408177 p;
	final AudioItem item;
	TrackInfoReadyListener(final Audio408177 aparam, final AudioItem q) {
		p = aparam;
		item = q;
	}

	// ---------------------------------------------------------------------------------------------		
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		p.removeDialog(3);
		p.infoTask = null;
		
		// populate track info members for present item, then show the track info dialog
		p.trackInfoTitle = item.title;
		if (ti != null) {
			p.trackInfoArtist = ti.artist;
			p.trackInfoAlbum = ti.album;
			p.trackInfoYear = ti.year;
		} else { // there was no track info returned, still need the dialog
			p.trackInfoArtist = "";
			p.trackInfoAlbum = "";
			p.trackInfoYear = "";
		}
		// Always cleared, so a value from an earlier item does not carry over.
		p.trackInfoShoutcast = "";				
		p.trackInfoDescription = item.description;
		p.trackInfoScrollY = 0;
		p.showingTrackInfo = true;
		p.pendingInfoItem = null;
		p.showDialog(2);
	}
}
