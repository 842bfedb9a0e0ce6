/*
 * Fills the Audio521080 track info fields for one item from just its title and description, with
 * the other fields blank, and shows dialog 2.
 */
package com.EvleVex;

final class Audio521080$18 implements Runnable {

	final Audio521080 audio;
	final AudioItem item;

	Audio521080$18(final Audio521080 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.onTrackInfoRequestDone();
		// Here the dialog is prepared before the fields are set.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
