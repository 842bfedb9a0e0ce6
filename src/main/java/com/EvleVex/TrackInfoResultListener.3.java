/*
 * Passes a found result with its item to handleTrackInfoFound. On error, only types -3 and -1 keep
 * the response text in lastBadUrl.
 */
package com.EvleVex;

final class TrackInfoResultListener implements RemoteMediaDownload.ResultListener {
	
	final Audio521078 audio;
	final AudioItem item;
	
	TrackInfoResultListener ( Audio521078 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult ( RemoteTrackInfo result ) {
		audio.handleTrackInfoFound( item, result );
	}
	
	@Override
	public final void onError ( String html, int errorType ) {
		// keep the response for these error types
		switch ( errorType ) {
			// -3 falls through into the -1 block. Other error types leave lastBadUrl unchanged.
			case -3:
			case -1: {
				audio.lastBadUrl = html;
			}
		}
	}
}
