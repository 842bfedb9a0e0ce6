/*
 * Fills the outer activity's track-info fields from a lookup result, using empty artist, album and
 * year when the result is null, then clears the pending task and item and swaps dialog 3 for
 * dialog 2.
 */
package com.EvleVex;

final class Audio409679$17 implements TrackInfoListener
{
	final Audio409679 outer;
	final AudioItem item;

	Audio409679$17(Audio409679 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingInfoItem = null;
		this.outer.showDialog(2);
	}
}
