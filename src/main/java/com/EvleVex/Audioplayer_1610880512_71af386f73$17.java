/*
 * Track-info callback for one item: it removes dialog 3 and ends the pending request. It then
 * fills the owner's dialog fields from the item and the info, using blanks when the info is null,
 * and finally refreshes controls and shows dialog 2.
 */
package com.EvleVex;

final class Audioplayer_1610880512_71af386f73$17 implements TrackInfoListener {
	final Audioplayer_1610880512_71af386f73 owner;
	final AudioItem item;
	Audioplayer_1610880512_71af386f73$17(Audioplayer_1610880512_71af386f73 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.onTrackInfoRequestFinished();

		owner.dialogTitle = item.title;

		if (trackInfo != null) {
			owner.dialogArtist = trackInfo.artist;
			owner.dialogAlbum = trackInfo.album;
			owner.dialogGenre = trackInfo.genre;
		}else{
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogGenre = "";
		}
		owner.dialogComment = "";

		owner.dialogPath = item.uri;
		
		owner.applyTrackInfo();
		
		owner.dialogInfoReady = true;

		owner.updateControls();

		owner.showDialog(2);
	}
}
