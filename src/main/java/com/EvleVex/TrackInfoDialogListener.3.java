/*
 * Handles a track-info lookup by filling the owner's dialog fields. Artist, album and year come
 * from trackInfo, or become empty strings when it is null. Title and description always come from
 * the item.
 */
package com.EvleVex;

/**
 * TrackInfoDialogListener responds when track info is available OR when no
 * track info is available.
 */

final class TrackInfoDialogListener implements TrackInfoListener {
		final Audio589019 owner;
		final AudioItem item;
		TrackInfoDialogListener(Audio589019 o,AudioItem i) {
			owner = o;
			item = i;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.resetTrackInfoDialog();
			owner.trackInfoTitle = item.title;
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
			owner.updateTrackInfoDialog();
			owner.showingTrackInfo = true;
			// prepareTrackInfoDialog runs here after the fields are updated, whereas
			// ShowTrackInfoRunnable calls it before setting them.
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}			
	}
