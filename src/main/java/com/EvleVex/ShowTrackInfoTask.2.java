/*
 * Shows the track info dialog for one audio item without looked-up details: artist, album, genre
 * and notes stay blank, while title and description come from the item.
 */
package com.EvleVex;

final class ShowTrackInfoTask implements Runnable {
	final Audioplayer_1589326262_ed5c080986 owner;

	final AudioItem item;

	ShowTrackInfoTask(Audioplayer_1589326262_ed5c080986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void run() {
		// Dialog shown while the track info is being retrieved
		this.owner.removeDialog(3);

		this.owner.onTrackInfoRequestFinished();

		// Unlike the listener path, controls are updated here before trackInfoShown is set.
		this.owner.updateControls();

		this.owner.infoTitle = this.item.title;

		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoNotes = "";
		this.owner.infoDescription = this.item.description;

		this.owner.applyTrackInfo();

		this.owner.trackInfoShown = true;

		// Track info dialog
		this.owner.showDialog(2);
	}
}
