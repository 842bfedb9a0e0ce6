/*
 * Hands a RemoteInfoTask's outcome for one track to an Audio550315 screen: a result goes to
 * showTrackInfo for that track, and lasting-fault codes record the stream URL in lastBadUrl.
 */
package com.EvleVex;

final class RemoteInfoCallback implements RemoteInfoTask.ResultListener {
    final Audio550315 audio;
    final AudioItem item;

    RemoteInfoCallback(Audio550315 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
	audio.showTrackInfo(item, trackinfo2);
    }

    /**
     * Only codes -3 and -1 keep the url in lastBadUrl; other error codes are ignored.
     */
    @Override
    public final void onError(String url, int errorCode) {
	if (errorCode == -3 || errorCode == -1)
	    audio.lastBadUrl = url;
    }
}
