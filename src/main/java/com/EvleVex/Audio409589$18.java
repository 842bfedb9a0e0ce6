/*
 * Closes dialog 3, clears the pending lookup, and opens dialog 2 showing only the item's title and
 * description. The artist, album, year and shoutcast fields are left blank.
 */
package com.EvleVex;

final class Audio409589$18 implements Runnable {
	final /* synthetic */ Audio409589 activity;
	
	final /* synthetic */ AudioItem item;
	
	Audio409589$18(Audio409589 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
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
