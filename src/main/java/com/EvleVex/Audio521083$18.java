/*
 * Clears dialog 3, the info task and the pending item. It then blanks the artist, album, year and
 * shoutcast fields and resets the scroll position before showing dialog 2.
 */
package com.EvleVex;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio521083$18 implements Runnable {

	final AudioItem item;
	final Audio521083 audio;

	Audio521083$18(Audio521083 audio, AudioItem item) { this.audio = audio; this.item = item; }
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
