package com.EvleVex;

/**
 * Fallback that shows only the item's title and description and blanks every other field.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	ShowTrackInfoRunnable(Audio521087 remoteMediaActivity, AudioItem trackInfo) {
		this.remoteMediaActivity = remoteMediaActivity;
		this.trackInfo = trackInfo;
	}

	final Audio521087 remoteMediaActivity;
	final AudioItem trackInfo;

	@Override
	public final void run() {
		// dismiss the progress dialog
		remoteMediaActivity.removeDialog(3);
		// clear the track info
		remoteMediaActivity.resetTrackInfoState();
		// prepare the Dialog
		remoteMediaActivity.prepareTrackInfoDialog();
		// can only show basic info						
		remoteMediaActivity.trackInfoTitle = trackInfo.title;
		remoteMediaActivity.trackInfoArtist = "";
		remoteMediaActivity.trackInfoAlbum = "";
		remoteMediaActivity.trackInfoYear = "";
		remoteMediaActivity.trackInfoShoutcast = "";
		remoteMediaActivity.trackInfoDescription = trackInfo.description;
		// set the text views
		remoteMediaActivity.updateTrackInfoViews();
		// Unlike TrackInfoDialogListener, the dialog is prepared before the fields are set, then
		// shown after the views update.
		remoteMediaActivity.showingTrackInfo = true;
		remoteMediaActivity.showDialog(2);
	}

}
