package com.EvleVex;

/**
 * Forwards track info to the activity. For result codes -3 and -1 it keeps the url in
 * lastBadUrl.
 */
final class Audio521083$16 implements RemoteInfoTask.ResultListener {

	final AudioItem item;
	final Audio521083 audio;

	Audio521083$16(Audio521083 audio, AudioItem item) { this.audio = audio; this.item = item; }
	
	@Override
	public final void onResult(TrackInfo2 ti) {
		audio.showTrackInfo(this.item, ti);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:	audio.lastBadUrl = url;	break;
		
		default:
		}
	}

}
