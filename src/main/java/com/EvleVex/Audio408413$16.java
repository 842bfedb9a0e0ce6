package com.EvleVex;

final class Audio408413$16
    implements RemoteInfoTask.ResultListener {
    final Audio408413 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
    	this$0.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 record the URL in lastBadUrl; any other failure leaves it
        // unchanged.
        if (status == -3 || status == -1)
        	this$0.lastBadUrl = url;
    }

    
    Audio408413$16(Audio408413 audiobook, AudioItem audioitem) {
        this.this$0 = audiobook;
        val$item = audioitem;
    }
}
