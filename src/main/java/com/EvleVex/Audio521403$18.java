/*
 * Runnable that removes dialog 3, clears the info task and pending item, and then shows dialog 2
 * with only the item's title and description, blanking the artist, album, year and shoutcast
 * fields and resetting the scroll position.
 */
package com.EvleVex;

final class Audio521403$18 implements Runnable {
	final /* synthetic */ Audio521403 audio;
	final /* synthetic */ AudioItem item;

	Audio521403$18(final Audio521403 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public void run() {
		// Dismiss progress indicator
		audio.removeDialog(3);
		audio.infoTask = null;

		// Display whatever's available in the item
		audio.pendingInfoItem = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
