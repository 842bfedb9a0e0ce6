/*
 * Callback for arriving track info. It removes dialog 3, clears the pending task, and fills the
 * track-info fields: title and description from the item, and artist, album and year from info, or
 * "" when info is null. It then shows dialog 2.
 */
package com.EvleVex;

final class TrackInfoDialogListener implements TrackInfoListener {
	
	final Audio521078 audio;
	final AudioItem item;
	
	TrackInfoDialogListener ( Audio521078 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo ( TrackInfo info ) {
		audio.removeDialog( 3 );
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if ( info != null ) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog( 2 );
	}
}
