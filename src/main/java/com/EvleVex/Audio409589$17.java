/*
 * A callback for a track-info lookup on an AudioItem. It closes dialog 3, clears the pending task
 * and item, and fills the activity's track-info fields from the result, using blanks when the
 * result is null. It then resets the scroll position and opens dialog 2.
 */
package com.EvleVex;

final class Audio409589$17 implements TrackInfoListener {
	final /* synthetic */ Audio409589 activity;
	
	final /* synthetic */ AudioItem item;
	
	Audio409589$17(Audio409589 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
