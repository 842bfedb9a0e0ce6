/*
 * Shows the track info dialog for one item with only its title and description. It first closes
 * the loading dialog and the request, then clears artist, album, genre and comment, and marks the
 * info ready before showing the dialog.
 */
package com.EvleVex;

final class Audioplayer_1589320559_3a321ac8c9$18 implements Runnable {
	
	final Audioplayer_1589320559_3a321ac8c9 outer;
	final AudioItem item;
	
	Audioplayer_1589320559_3a321ac8c9$18(Audioplayer_1589320559_3a321ac8c9 outer,final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3); //loading dialog
		outer.cancelInfoRequest();
		outer.prepareInfoDialog();
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		outer.updateInfoDialog();
		this.outer.infoReady = true;
		this.outer.showDialog(2); //track info dialog
	}			
}
