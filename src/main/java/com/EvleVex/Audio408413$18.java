/*
 * Fallback that closes dialog 3, clears the pending task and item, and shows dialog 2 with only
 * the item's title and description, every other track-info field blank and scrolling back at the
 * top.
 */
package com.EvleVex;

final class Audio408413$18 implements Runnable {
    final Audio408413 activity;
    final AudioItem item;

    Audio408413$18(Audio408413 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
    	activity.removeDialog(3);
    	activity.pendingInfoTask = null;
    	activity.pendingItem = null;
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
