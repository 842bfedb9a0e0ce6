/*
 * Ends an info lookup in the Audio409597 activity without tags: run drops dialog 3, forgets the
 * task and its item, sets title and description from the item with the other fields blank and the
 * scroll at 0, then marks the info as showing before asking for dialog 2.
 */
package com.EvleVex;

/**
 * Shows the track-info dialog with only the item's title and description; the other fields are
 * cleared.
 */
final class TrackInfoFailedRunnable implements Runnable {

	/**
	 * <code>this</code> pointer of the enclosing instance.
	 */
	final Audio409597 activity;

	/**
	 * An <code>AudioItem</code>.
	 */
	final AudioItem item;

	TrackInfoFailedRunnable(Audio409597 outer, AudioItem item) {
		activity = outer;
		this.item = item;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
    public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;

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
