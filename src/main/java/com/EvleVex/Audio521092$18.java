/*
 * Shows dialog 2 for the item with only its title and description, after removing dialog 3 and
 * blanking the other track-info fields.
 */
package com.EvleVex;

final class Audio521092$18 implements Runnable {
	final Audio521092 owner;
	final AudioItem item;
	
	Audio521092$18(Audio521092 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;		
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
