package com.EvleVex;

final class Audioplayer_1610880512_71af386f73$16 implements RemoteInfoTask.ResultListener {
	final Audioplayer_1610880512_71af386f73 owner;
	final AudioItem item;
	Audioplayer_1610880512_71af386f73$16(Audioplayer_1610880512_71af386f73 audioplayer_1610880512_71af386f73, AudioItem audioItem) {
		owner = audioplayer_1610880512_71af386f73;
		this.item = audioItem;
	}

	@Override
	public void onResult(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String playlistUrl, int taskId) {
		// Only codes -3 and -1 copy the reported string into remoteInfoText; other codes leave it
		// unchanged.
		if ((taskId == -3 || taskId == -1)) {
			owner.remoteInfoText = playlistUrl;
		}
	}
}
