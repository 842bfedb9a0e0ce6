package com.EvleVex;

final class Audio409589$16 implements RemoteInfoTask.ResultListener {
	final /* synthetic */ Audio409589 this$0;
	
	final /* synthetic */ AudioItem item;
	
	Audio409589$16(Audio409589 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info2) {
		this$0.showTrackInfo(item, info2);
	}

	@Override
	public final void onError(String html, int errcode) {
		// Only these two error codes keep the returned HTML. Every other error is dropped without
		// any action.
		if (errcode == -3 || errcode == -1) {
			this$0.lastBad7Html = html;
		}
	}
}
