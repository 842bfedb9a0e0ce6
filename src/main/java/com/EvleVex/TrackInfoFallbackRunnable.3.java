package com.EvleVex;

/**
 * Fallback that removes dialog 3 and the loading dialog, fills track info from only the item's
 * title and description with the other fields blank, and shows dialog 2.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	
	final Audio521078 audio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable ( Audio521078 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run () {
		audio.removeDialog( 3 );
		audio.destroyLoadingDialog();
		audio.updatePlayerInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
