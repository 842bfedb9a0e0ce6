/*
 * Callback for track info lookups that closes dialog 3 and the progress indicator, fills the
 * track-info fields from the item and the result, refreshes the views and shows dialog 2.
 */
package com.EvleVex;

final class Audio521086$17 implements TrackInfoListener {

    final Audio521086 audio;
    final AudioItem item;
    
    Audio521086$17(Audio521086 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
	      audio.removeDialog(3);
	      audio.hideTrackInfoProgress();
	      audio.trackInfoTitle = item.title;
	      // A null result blanks artist, album and year rather than keeping values from an earlier
	      // track.
	      if (trackInfo != null) {
	    	  audio.trackInfoArtist = trackInfo.artist;
	    	  audio.trackInfoAlbum = trackInfo.album;
	    	  audio.trackInfoYear = trackInfo.year;
	      }
	      else {
	    	  audio.trackInfoArtist = "";
	    	  audio.trackInfoAlbum = "";
	    	  audio.trackInfoYear = "";
	      }
	      audio.trackInfoShoutcast = "";
	      audio.trackInfoDescription = item.description;
	      audio.updateTrackInfoViews();
	      audio.showingTrackInfo = true;
	      audio.prepareTrackInfoDialog();
	      audio.showDialog(2);	
	}

}
