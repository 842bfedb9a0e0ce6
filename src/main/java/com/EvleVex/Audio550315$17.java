/*
 * Track-info callback that copies the result into the Audio550315 it was built with, then closes
 * dialog 3 and shows dialog 2.
 */
package com.EvleVex;

final class Audio550315$17 implements TrackInfoListener {
    final Audio550315 audio;
    final AudioItem item;

    Audio550315$17(Audio550315 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
	audio.removeDialog(3);
	audio.trackInfoTask = null;
	audio.trackInfoTitle = item.title;
	// A null result sets artist, album and year to empty strings rather than leaving earlier
	// values in place.
	if (trackinfo != null) {
	    audio.trackInfoArtist = trackinfo.artist;
	    audio.trackInfoAlbum = trackinfo.album;
	    audio.trackInfoYear = trackinfo.year;
	} else {
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.trackInfoScrollY = 0;
	audio.showingTrackInfo = true;
	audio.pendingTrackInfoItem = null;
	audio.showDialog(2);
    }
}
