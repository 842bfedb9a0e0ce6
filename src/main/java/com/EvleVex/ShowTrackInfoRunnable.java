package com.EvleVex;

/**
 * Runnable to show the track info dialog without loaded track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final Audio409585 owner;
	private final AudioItem audioItem;

    ShowTrackInfoRunnable(final Audio409585 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
		// Hide the Please Wait dialog if it has not been hidden yet
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		// Only the title and description come from the item; the rest stay blank, as with a null
		// TrackInfo in TrackInfoLoadListener.
		owner.trackInfoTitle = audioItem.title;
		// Leave the other fields blank
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// Show the track info dialog from the top
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
