/*
 * Shows the track-info dialog for one AudioItem without any lookup data. Title and description
 * come from the item, and every other field is blanked.
 */
package com.EvleVex;

final class Audio408157$18 implements Runnable {
    final Audio408157 outer;
    final AudioItem item;

    Audio408157$18(Audio408157 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Scroll resets to the top so an earlier item's position is not reused.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
