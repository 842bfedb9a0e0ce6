/*
 * Receives track info and fills the activity's track-info fields from the item and the result. It
 * then removes dialog 3, clears the pending task and item, and shows dialog 2.
 */
package com.EvleVex;

final class Audio408167$17 implements TrackInfoListener {

	final Audio408167 activity;
	final AudioItem item;
	
	Audio408167$17(Audio408167 activity, AudioItem item)
	{
		super();
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
	    activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
