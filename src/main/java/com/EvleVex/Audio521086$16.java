package com.EvleVex;

/**
 * Receives the remote lookup result for one item and hands it to the activity.
 */
final class Audio521086$16 implements RemoteInfoTask.ResultListener {

	final Audio521086 audio;
	final AudioItem item;
	
	Audio521086$16(Audio521086 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadUrl = url;
		}
	}
}
