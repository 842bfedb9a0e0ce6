/*
 * Passes a remote track-info result for the captured item to the owner's showTrackInfo; on error
 * code -3 or -1 it records the URL in the owner's lastBadUrl and ignores other codes.
 */
package com.EvleVex;

final class Audio589061$16 implements RemoteInfoTask.ResultListener
{
    final Audio589061 owner;
    final AudioItem item;

    Audio589061$16(Audio589061 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2)
    {
        owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadUrl = url;
		}
    }
}
