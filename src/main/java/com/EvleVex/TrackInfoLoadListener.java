package com.EvleVex;

/**
 * Fill and show the track info dialog once the track info has loaded.
 */
final class TrackInfoLoadListener implements com.EvleVex.TrackInfoListener {
    private final AudioItem audioItem;
	private final Audio409585 owner;

    TrackInfoLoadListener(final Audio409585 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		// Hide the please-wait dialog
		owner.removeDialog(3);
		// Remove the loader
		owner.trackInfoTask = null;
		// All fields are set before showDialog(2) is called.
		owner.trackInfoTitle = audioItem.title;
		// A null trackInfo gives blank artist, album and year rather than null strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// Show the track info dialog from the top
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
