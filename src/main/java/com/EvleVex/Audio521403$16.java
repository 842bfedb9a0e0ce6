package com.EvleVex;

/**
 * Keeps the url only for error codes -3 and -1. Other codes are ignored.
 */
final class Audio521403$16 implements RemoteInfoTask.ResultListener {
	final /* synthetic */ Audio521403 audio;
	final /* synthetic */ AudioItem item;

	Audio521403$16(final Audio521403 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override public void onResult(TrackInfo2 ti) {
		audio.showTrackInfo(item, ti);
	}

	@Override public void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadUrl = url;
		}
	}
}
