package com.EvleVex;

final class Audioplayer_1610880512_71af386f73$16 implements RemoteInfoTask.ResultListener {
	final Audioplayer_1610880512_71af386f73 owner;
	final AudioItem item;
	Audioplayer_1610880512_71af386f73$16(Audioplayer_1610880512_71af386f73 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String url, int errorCode) {
		// Only codes -3 and -1 copy the url into remoteInfoText; other codes leave it
		// unchanged.
		if ((errorCode == -3 || errorCode == -1)) {
			owner.remoteInfoText = url;
		}
	}
}
