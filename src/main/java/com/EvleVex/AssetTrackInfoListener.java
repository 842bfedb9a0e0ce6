/*
 * Receives the result of an Audio409597 screen's asset tag lookup and writes it into that screen's
 * track-info fields. It clears the screen's task and item references before showing dialog 2. A
 * null result blanks artist, album and year so they do not carry over from a previous track. Title
 * and description always come from the item.
 */
package com.EvleVex;

/**
 * Fills the activity's track-info fields for one item and shows the dialog.
 */
final class AssetTrackInfoListener implements TrackInfoListener {

	/**
	 * <code>this</code> pointer of the enclosing instance.
	 */
	final Audio409597 activity;

	/**
	 * An <code>AudioItem</code>.
	 */
	final AudioItem item;

	AssetTrackInfoListener(Audio409597 outer, AudioItem item) {
		activity = outer;
		this.item = item;
	}

	/*
	 * @see com.EvleVex.TrackInfoListener#onTrackInfo(com.EvleVex.TrackInfo)
	 */
	@Override
    public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			/* No information. */
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Blanked whatever the result, since TrackInfo supplies no value for it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Each result opens the dialog scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
