/*
 * Handles track info for one item: closes the loading dialog, stops the pending request, fills the
 * outer player's info fields and shows the track info dialog.
 */
package com.EvleVex;

final class Audioplayer_1589320559_3a321ac8c9$17 implements TrackInfoListener {
	
	final Audioplayer_1589320559_3a321ac8c9 outer;
	final AudioItem item;
	
	Audioplayer_1589320559_3a321ac8c9$17(Audioplayer_1589320559_3a321ac8c9 outer,final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3); //loading dialog
		outer.cancelInfoRequest();
		this.outer.infoTitle = this.item.title;
		// A null result still opens the dialog, with empty artist, album and genre.
		if(info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoGenre = info.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		
		
		outer.updateInfoDialog();
		this.outer.infoReady = true;
		outer.prepareInfoDialog();
		this.outer.showDialog(2); //track info dialog
		
	}
}
