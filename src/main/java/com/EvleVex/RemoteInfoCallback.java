package com.EvleVex;

final class RemoteInfoCallback implements RemoteInfoTask.ResultListener {
    final Audio550315 audio;
    final AudioItem i;

    RemoteInfoCallback(Audio550315 audio, AudioItem audioitem) {
	this.audio = audio;
	this.i = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
	audio.showTrackInfo(i, trackinfo2);
    }

    /**
     * Only codes -3 and -1 keep the message in lastBadHtml; other error codes are ignored.
     */
    @Override
    public final void onError(String s, int i) {
	if (i == -3 || i == -1)
	    audio.lastBadHtml = s;
    }
}
