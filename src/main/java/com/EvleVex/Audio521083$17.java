/*
 * Track-info callback that closes dialog 3, drops the pending info task and item, and fills the
 * activity's track-info fields before showing dialog 2. The title and description come from the
 * item, and the remaining fields come from the result.
 */
package com.EvleVex;

final class Audio521083$17 implements TrackInfoListener {

	final AudioItem item;
	final Audio521083 audio;

	Audio521083$17(Audio521083 audio, AudioItem item) { this.audio = audio; this.item = item; }
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year blank.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}

}
