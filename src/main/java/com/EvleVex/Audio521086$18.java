/*
 * Runnable that shows dialog 2 with only the item's title and description and blank artist, album
 * and year; unlike the listener above, it calls prepareTrackInfoDialog before filling the fields.
 */
package com.EvleVex;

final class Audio521086$18 implements Runnable {

    final Audio521086 audio;
    final AudioItem item;
    
    Audio521086$18(Audio521086 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public final void run() {
	      audio.removeDialog(3);
	      audio.hideTrackInfoProgress();
	      audio.prepareTrackInfoDialog();
	      audio.trackInfoTitle = item.title;
    	  audio.trackInfoArtist = "";
    	  audio.trackInfoAlbum = "";
    	  audio.trackInfoYear = "";

	      audio.trackInfoShoutcast = "";
	      audio.trackInfoDescription = item.description;
	      audio.updateTrackInfoViews();
	      audio.showingTrackInfo = true;
	      audio.showDialog(2);	
		
	}

}
