/*
 * Handles fetched track info for an item: it closes dialog 3, clears the running task and pending
 * item, fills the activity's track-info fields and opens dialog 2.
 */
package com.EvleVex;

final class Audio535698$17 implements TrackInfoListener {
    final Audio535698 audio;
    final AudioItem item;
    
    Audio535698$17(Audio535698 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's title and description and empty
        // artist, album and year.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingInfoItem = null;
        audio.showDialog(2);
    }
}
