/*
 * Fills the track-info fields using only the item's title and description, clearing artist, album,
 * year and shoutcast. Before doing so it removes dialog 3 and closes the sleep timer and other
 * open dialogs, then shows dialog 2.
 */
package com.EvleVex;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio521085 audio;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Audio521085 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.closeSleepTimerDialog();
        this.audio.closeOpenDialogs();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.enableControls();
        // The flag is set before showDialog so that it is already true when dialog 2 opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
