/*
 * Result listener for a RemoteInfoTask: a result is passed with the stored item to the owner's
 * showTrackInfo, and an error with code -3 or -1 records its URL in the owner's lastBadUrl; other
 * error codes are ignored.
 */
package com.EvleVex;

final class Audio589023$16 implements RemoteInfoTask.ResultListener {
    final Audio589023 owner;
    final AudioItem item;

    Audio589023$16(final Audio589023 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadUrl = url;
        }
    }
}
