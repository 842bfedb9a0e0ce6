/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo, then shows dialog 2
 * after removing dialog 3.
 */
package com.EvleVex;

final class Audio521088$17 implements TrackInfoListener {

    Audio521088$17(Audio521088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = this.item.title;

        // Title and description always come from the item; a null TrackInfo leaves artist, album
        // and year as empty strings, and shoutcast is always cleared.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDisplay();
        activity.showDialog(2);
    }

    final Audio521088 activity;

    final AudioItem item;
}
