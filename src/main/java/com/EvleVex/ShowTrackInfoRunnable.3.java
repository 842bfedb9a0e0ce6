/*
 * Fills the owner's track-info fields from the item's title and description only and blanks
 * artist, album, year and shoutcast. It then removes dialog 3 and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.EvleVex;

final class ShowTrackInfoRunnable implements Runnable {
		final Audio589019 owner;
		final AudioItem item;
		ShowTrackInfoRunnable(Audio589019 o,AudioItem i) {
			owner = o;
			item = i;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.resetTrackInfoDialog();
			owner.prepareTrackInfoDialog();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoDialog();
			owner.showingTrackInfo = true;
			owner.showDialog(2);			
		}
}
