/*
 * Handles a finished track info lookup for one audio item: it closes the waiting dialog, copies
 * the item's title and description and the lookup's artist, album and genre into the owner's info
 * fields, then opens the track info dialog.
 */
package com.EvleVex;

final class AudioItemTrackInfoListener implements TrackInfoListener {
	final Audioplayer_1589326262_ed5c080986 owner;
	
	final AudioItem item;
	
	AudioItemTrackInfoListener(Audioplayer_1589326262_ed5c080986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog shown while the track info is being retrieved
		this.owner.removeDialog(3);
		
		this.owner.onTrackInfoRequestFinished();
		
		this.owner.infoTitle = this.item.title;
		
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoGenre = trackInfo.genre;
		} else {
			// A null result still opens the dialog, with artist, album and genre left blank.
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		
		this.owner.infoNotes = "";
		this.owner.infoDescription = this.item.description;
		
		this.owner.applyTrackInfo();
		
		this.owner.trackInfoShown = true;
		
		this.owner.updateControls();
		
		// Track info dialog
		this.owner.showDialog(2);
	}
}
