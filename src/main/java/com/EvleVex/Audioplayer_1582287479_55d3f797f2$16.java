/*
 * Receives the outcome of a remote info request for one captured item and hands it back to the
 * owner activity.
 */
package com.EvleVex;

final class Audioplayer_1582287479_55d3f797f2$16 implements RemoteInfoTask.ResultListener
{
    final Audioplayer_1582287479_55d3f797f2 owner;
    final com.EvleVex.AudioItem item;

    Audioplayer_1582287479_55d3f797f2$16(Audioplayer_1582287479_55d3f797f2 owner, com.EvleVex.AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        // The item captured at construction is passed along with the info, so the owner knows
        // which entry the result belongs to.
        owner.onRemoteInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the url on owner. Every other code is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            // Other codes leave any earlier message on the owner unchanged.
            owner.remoteInfoMessage = url;
            return;
        } else
        {
            return;
        }
    }
}
