/*
 * Runnable that shows dialog 2 for an item without track details: it removes dialog 3, ends the
 * request, refreshes controls, then fills the dialog fields from the item's title and uri, leaving
 * the others blank.
 */
package com.EvleVex;

final class Audioplayer_1610880512_71af386f73$18 implements Runnable {
	final Audioplayer_1610880512_71af386f73 owner;
	final AudioItem item;
	Audioplayer_1610880512_71af386f73$18(Audioplayer_1610880512_71af386f73 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		
		owner.onTrackInfoRequestFinished();

		owner.updateControls();

		owner.dialogTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogGenre = "";
		owner.dialogComment = "";
		owner.dialogPath = item.uri;
		
		owner.applyTrackInfo();
		
		owner.dialogInfoReady = true;

		owner.showDialog(2);
	}
}
