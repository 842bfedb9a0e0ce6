/*
 * Receives the outcome of a RemoteInfoTask for one AudioItem. A result is passed to the activity's
 * showTrackInfo together with that item, and an error may record the failing url on the activity.
 */
package com.EvleVex;

final class Audio521088$16 implements RemoteInfoTask.ResultListener {

    Audio521088$16(Audio521088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the url, and all other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            this.activity.lastBadUrl = url;
    }

    private final Audio521088 activity;

    private final AudioItem item;
}
