/*
 * Callback that, once track info arrives, closes dialog 3, clears the pending task and item, and
 * fills the activity's track-info fields before showing dialog 2. The title and description always
 * come from the item, while artist, album and year come from the result.
 */
package com.EvleVex;

final class Audio408413$17 implements TrackInfoListener {
    final Audio408413 activity;
    final AudioItem item;

    Audio408413$17(Audio408413 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	activity.removeDialog(3);
    	activity.pendingInfoTask = null;
    	activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
        	activity.trackInfoArtist = trackinfo.artist;
        	activity.trackInfoAlbum = trackinfo.album;
        	activity.trackInfoYear = trackinfo.year;
        } else {
        	// A null result blanks these fields so values from an earlier track are not shown.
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
