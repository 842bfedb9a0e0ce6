/*
 * Takes the result of a track info request for one item and fills the Audio521080 fields from the
 * item's title and description plus the result's artist, album and year, left blank when the
 * result is null. It then shows dialog 2.
 */
package com.EvleVex;

final class Audio521080$17 implements TrackInfoListener {

	final Audio521080 audio;
	final AudioItem item;

	Audio521080$17(final Audio521080 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the request marked done before any field is set.
		audio.removeDialog(3);
		audio.onTrackInfoRequestDone();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
