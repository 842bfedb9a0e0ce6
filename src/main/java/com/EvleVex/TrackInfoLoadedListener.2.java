/*
 * Receives a TrackInfo for an item and fills the activity's track-info fields, taking title and
 * description from the item and artist, album and year from the result. It then enables controls,
 * closes open dialogs and shows dialog 2.
 */
package com.EvleVex;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio521085 audio;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio521085 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.closeSleepTimerDialog();
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves empty strings rather than nulls, so the dialog shows blank artist,
        // album and year.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.enableControls();
        this.audio.showingTrackInfo = true;
        // Unlike the fallback runnable, this closes the other dialogs after the fields are set and
        // just before dialog 2 is shown.
        this.audio.closeOpenDialogs();
        this.audio.showDialog(2);
    }
}
