package com.EvleVex;

final class Audio521080$16 implements RemoteInfoTask.ResultListener {

	final Audio521080 audio;
	final AudioItem item;

	Audio521080$16(final Audio521080 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the url; any other error is ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadUrl = url;
		}
	}
}
