/*
 * Fills the activity's track-info fields once track details arrive, then refreshes the views and
 * shows the track-info dialog. The title and description always come from the item given at
 * construction, and the rest come from the loaded details.
 */
package com.EvleVex;

final class TrackInfoDialogListener implements TrackInfoListener {
	
	/**
	 * Constructs a TrackInfoDialogListener.
	 */
	TrackInfoDialogListener(Audio521087 remoteMediaActivity, AudioItem item) {
		this.remoteMediaActivity = remoteMediaActivity;
		this.item = item;
	}

	final Audio521087 remoteMediaActivity;
	
	final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		// dismiss the progress dialog
		remoteMediaActivity.removeDialog(3);
		// clear the track info
		remoteMediaActivity.resetTrackInfoState();
		remoteMediaActivity.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing only the item's title and description with
		// artist, album and year blank.
		if(trackInfo != null) {
			remoteMediaActivity.trackInfoArtist = trackInfo.artist;
			remoteMediaActivity.trackInfoAlbum = trackInfo.album;
			remoteMediaActivity.trackInfoYear = trackInfo.year;
		} else {
			// clear all but the title
			remoteMediaActivity.trackInfoArtist = "";
			remoteMediaActivity.trackInfoAlbum = "";
			remoteMediaActivity.trackInfoYear = "";
		}
		remoteMediaActivity.trackInfoShoutcast = "";
		remoteMediaActivity.trackInfoDescription = item.description;
		// set the text views
		remoteMediaActivity.updateTrackInfoViews();
		remoteMediaActivity.showingTrackInfo = true;
		remoteMediaActivity.prepareTrackInfoDialog();
		remoteMediaActivity.showDialog(2);
	}

}
