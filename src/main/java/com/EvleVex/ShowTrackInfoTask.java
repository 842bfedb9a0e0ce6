/*
 * Finishes a track-info request using only the AudioItem: it clears the owner's pending task and
 * item, fills the title and description with blank artist, album, year and shoutcast text, resets
 * the scroll, then shows dialog 2.
 */
package com.EvleVex;

final class ShowTrackInfoTask implements Runnable {
// ---- audio callbacks ----
	final Audio408079 owner;

	final AudioItem item;

	ShowTrackInfoTask(Audio408079 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
