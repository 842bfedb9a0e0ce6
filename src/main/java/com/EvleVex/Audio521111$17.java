package com.EvleVex;

/**
 * Fills the activity's track-info fields from the lookup result and then shows the track-info
 * dialog.
 */
final class Audio521111$17 implements TrackInfoListener {
    final Audio521111 audio;

	final AudioItem item;
	
    Audio521111$17( Audio521111 activity, AudioItem item ) {
    	audio = activity;
    	
    	this.item = item;
    }


	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		
		// Remove the "getting track info" dialog
    	audio.removeDialog( 3 );
		
    	audio.trackInfoTask = null;
		
		// Title and description always come from the item, never from the lookup result.
		audio.trackInfoTitle = item.title;

		// Copy new info into class-level string variables so they can be displayed to the user		
		if ( trackInfo != null ) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			// If no info then blank strings used
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}                            	
		// Always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		// Show the track info dialog
		audio.showDialog( 2 );
	}

}
