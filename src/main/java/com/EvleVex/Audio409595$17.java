/*
 * Receives the fetched track details, or null, and fills the outer object's track-info fields from
 * them, with empty artist, album and year when info is null. It then removes dialog 3, clears the
 * pending task and item, resets the scroll position and shows dialog 2.
 */
package com.EvleVex;

/** Custom TrackInfoListener */
final class Audio409595$17 implements TrackInfoListener {
	final Audio409595 audio;
	final AudioItem item;
	Audio409595$17(Audio409595 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// trackInfoItem is cleared, so no item is left pending once the details are shown.
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
