/*
 * Runs when no track info is available: closes dialog 3, clears the pending task and item, and
 * opens dialog 2 with only the item's title and description, every other field emptied.
 */
package com.EvleVex;

final class Audio409679$18 implements Runnable
{
	final Audio409679 outer;
	final AudioItem item;

	Audio409679$18(Audio409679 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.pendingInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
