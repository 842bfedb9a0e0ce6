/*
 * A Runnable that closes dialog 3, clears the pending track-info task and item, and opens dialog 2
 * with only the item's title and description, leaving the artist, album, year and Shoutcast fields
 * blank and the scroll position at the top.
 */
package com.EvleVex;

final class Audio521111$18 implements Runnable {
    final Audio521111 audio;

	final AudioItem item;
	
    Audio521111$18( Audio521111 activity, AudioItem item ) {
    	audio = activity;
    	
    	this.item = item;
    }


	@Override
	public final void run() {
		// Remove the "getting track info" dialog
		audio.removeDialog( 3 );
		
		audio.trackInfoTask = null;
					
		audio.pendingTrackItem = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
					
		audio.trackInfoScrollY = 0;
								
		audio.showingTrackInfo = true;
		// Show the track info dialog
		audio.showDialog( 2 );
	}

}
