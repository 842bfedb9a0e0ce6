/*
 * Opens the track-info dialog without fetched data: it closes dialog 3, clears the task and
 * pending item, takes title and description from the item, blanks artist, album, year and
 * shoutcast, resets the scroll and opens dialog 2.
 */
package com.EvleVex;

final class Audio535698$18 implements Runnable {
    final Audio535698 audio;
    final AudioItem item;

    Audio535698$18(Audio535698 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
