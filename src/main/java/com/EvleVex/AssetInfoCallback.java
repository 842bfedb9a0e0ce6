/*
 * Delivers a finished track-info lookup to an Audio521089 screen. It writes the result into the
 * screen's track-info fields, clears the screen's running task and pending item, and swaps the
 * progress dialog for the info dialog. Title and description always come from the item; only
 * artist, album and year come from the lookup.
 */
package com.EvleVex;

final class AssetInfoCallback implements TrackInfoListener {
  
	final Audio521089 activity;
	final AudioItem item;

    AssetInfoCallback(Audio521089 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track do not stay
        // in the dialog.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The info dialog opens scrolled to the top for every new result.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingInfoItem = null;
        // The fields must be filled and the dialog updated before it is shown.
        this.activity.showDialog(2);
    }
}
