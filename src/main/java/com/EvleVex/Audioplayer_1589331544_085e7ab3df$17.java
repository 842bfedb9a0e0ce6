/*
 * Listens for track info on behalf of the activity: it removes dialog 3 and marks the request
 * finished, fills the activity's info fields from the item and the returned info, applies them and
 * shows dialog 2.
 */
package com.EvleVex;

final class Audioplayer_1589331544_085e7ab3df$17 implements TrackInfoListener {

    final Audioplayer_1589331544_085e7ab3df activity;

    final AudioItem item;

    Audioplayer_1589331544_085e7ab3df$17(final Audioplayer_1589331544_085e7ab3df activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.onTrackInfoRequestFinished();
        this.activity.infoTitle = this.item.title;
        // A null result leaves artist, album and year empty; title and description always come
        // from the item, and the comment is always empty.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.infoDialogShown = true;
        this.activity.updateControls();
        this.activity.showDialog(2);
    }

}
