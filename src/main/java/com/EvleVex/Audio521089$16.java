package com.EvleVex;

final class Audio521089$16 implements RemoteInfoTask.ResultListener {
 
	final Audio521089 activity;
	final AudioItem item;

    Audio521089$16(Audio521089 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo2 trackInfo) {
        this.activity.displayBasicTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onResponse(final String s, final int n) {
        // Only responses with code -3 or -1 are kept in lastHtml; every other code leaves it
        // unchanged.
        if (n == -3 || n == -1) {
            this.activity.lastHtml = s;
        }
    }
}
