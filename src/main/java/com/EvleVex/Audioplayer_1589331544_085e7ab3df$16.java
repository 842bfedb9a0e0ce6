package com.EvleVex;

/**
 * Bound to one item, so a late result is handed back with the item it was requested for.
 */
final class Audioplayer_1589331544_085e7ab3df$16 implements RemoteInfoTask.ResultListener {

    final Audioplayer_1589331544_085e7ab3df activity;

    final AudioItem item;

    Audioplayer_1589331544_085e7ab3df$16(final Audioplayer_1589331544_085e7ab3df activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 store the url. Any other error code is dropped without a
        // trace.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.remoteInfoError = url;
        }
    }

}
