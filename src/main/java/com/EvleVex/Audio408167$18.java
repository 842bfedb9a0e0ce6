/*
 * Fallback that shows dialog 2 with only the item's title and description, leaving artist, album
 * and year blank, after removing dialog 3 and clearing the pending task.
 */
package com.EvleVex;

final class Audio408167$18 implements Runnable {

	final Audio408167 activity;
	final AudioItem item;
	
	Audio408167$18(Audio408167 activity, AudioItem item)
	{
		super();
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.infoTask = null;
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
