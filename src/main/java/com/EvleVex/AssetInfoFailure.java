/*
 * Fills an Audio521089 screen's track-info fields from the item alone. It also clears the screen's
 * running task and pending item, and swaps the progress dialog for the info dialog.
 */
package com.EvleVex;

final class AssetInfoFailure implements Runnable {
 
	final Audio521089 activity;
	final AudioItem item;

    AssetInfoFailure(Audio521089 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a lookup without a result: the title and description come from the item
        // and every other field is blank.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each opening starts scrolled to the top, not where the last dialog was left.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
