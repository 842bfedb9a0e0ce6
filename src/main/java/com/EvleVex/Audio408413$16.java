package com.EvleVex;

final class Audio408413$16
    implements RemoteInfoTask.ResultListener {
    final Audio408413 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
    	activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in lastBadUrl; any other failure leaves it
        // unchanged.
        if (errorCode == -3 || errorCode == -1)
        	activity.lastBadUrl = url;
    }

    
    Audio408413$16(Audio408413 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
