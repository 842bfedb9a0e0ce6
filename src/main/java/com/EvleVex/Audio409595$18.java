/*
 * Fills the same track-info fields as the fetched-details path, but with only the item's title and
 * description. Artist, album, year and shoutcast are left empty, and then it shows dialog 2 after
 * removing dialog 3.
 */
package com.EvleVex;

/** Shows the track info dialog without fetched track details. */
final class Audio409595$18 implements Runnable {
	final Audio409595 audio;
	final AudioItem item;

	Audio409595$18(Audio409595 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
