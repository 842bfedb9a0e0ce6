/*
 * Receives a TrackInfo for an AudioItem and fills the owner's track-info fields before showing
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * result and are blank when it is null. pendingItem is cleared only after the fields are set.
 */
package com.EvleVex;

final class TrackInfoReceiver implements TrackInfoListener {
// ---- audio callbacks ----
	final Audio408079 owner;
	final AudioItem item;

	TrackInfoReceiver(Audio408079 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
		
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
