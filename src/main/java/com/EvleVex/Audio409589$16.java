package com.EvleVex;

final class Audio409589$16 implements RemoteInfoTask.ResultListener {
	final /* synthetic */ Audio409589 activity;
	
	final /* synthetic */ AudioItem item;
	
	Audio409589$16(Audio409589 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info2) {
		activity.showTrackInfo(item, info2);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two error codes keep the url. Every other error is dropped without
		// any action.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadUrl = url;
		}
	}
}
