package com.EvleVex;

final class Audio409679$16 implements RemoteInfoTask.ResultListener
{
	final Audio409679 outer;
	final AudioItem item;

	Audio409679$16(Audio409679 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url in lastBadUrl; other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastBadUrl = url;
		}
	}
}
