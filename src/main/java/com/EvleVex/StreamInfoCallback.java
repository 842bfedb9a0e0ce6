/*
 * Listener for one RemoteInfoTask run on behalf of one item: a result goes straight to the
 * activity's showTrackInfo together with that item, and an error may record the failing URL in
 * lastBadUrl.
 */
package com.EvleVex;

final class StreamInfoCallback implements RemoteInfoTask.ResultListener {
 
	final Audio521089 activity;
	final AudioItem item;

    StreamInfoCallback(Audio521089 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only responses with code -3 or -1 are kept in lastBadUrl; every other code leaves it
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadUrl = url;
        }
    }
}
