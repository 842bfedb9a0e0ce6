/*
 * Takes the track info found for one item and copies it, with the item's title and description,
 * into the owner's fields, then swaps dialog 3 for dialog 2.
 */
package com.EvleVex;

final class Audio521092$17 implements TrackInfoListener {
	final Audio521092 owner;
	final AudioItem item;
	
	Audio521092$17(Audio521092 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping values left over from an
		// earlier item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";					
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
