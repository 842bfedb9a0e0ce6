/*
 * Takes a track-info lookup result for one AudioItem. It clears the outer screen's pending task
 * and item, fills the trackInfo fields from the result and the item, and then replaces dialog 3
 * with dialog 2.
 */
package com.EvleVex;

final class Audio408157$17 implements TrackInfoListener {
    final Audio408157 outer;
    final AudioItem item;

    Audio408157$17(Audio408157 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still shows the dialog. Artist, album and year are set to empty strings so
        // values from an earlier item are not kept.
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
