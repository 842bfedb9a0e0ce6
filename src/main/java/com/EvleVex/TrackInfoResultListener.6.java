/*
 * Relays a remote lookup's outcome for one item: a result goes to Audio550309.showTrackInfo, and
 * certain errors record the returned HTML on the owner.
 */
package com.EvleVex;

final class TrackInfoResultListener implements RemoteInfoTask.ResultListener
{
    final Audio550309 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio550309 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        // The info is passed on unchanged, with no null check here.
        Audio550309.showTrackInfo(this.owner, this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Other errors leave lastBadUrl
        // unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastBadUrl = html;
        }
    }
}
