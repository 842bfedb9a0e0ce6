/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, with the
 * artist, album, year and shoutcast fields set to empty strings.
 */
package com.EvleVex;

final class Audio521088$18 implements Runnable {

    Audio521088$18(Audio521088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // prepareTrackInfoDisplay runs here before the fields are assigned, whereas Audio521088$17
        // calls it after refreshTrackInfo.
        this.activity.prepareTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    final Audio521088 activity;

    final AudioItem item;
}
