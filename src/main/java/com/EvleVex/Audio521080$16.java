package com.EvleVex;

final class Audio521080$16 implements RemoteInfoTask.ResultListener {

	final Audio521080 audio;
	final AudioItem item;

	Audio521080$16(final Audio521080 outer, AudioItem item) {
		this.audio = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String msg, int code) {
		// Only codes -3 and -1 keep the message; any other error is ignored.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = msg;
		}
	}
}
