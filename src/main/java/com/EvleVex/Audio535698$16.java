package com.EvleVex;

/**
 * Download callback tied to one track item. Results go to the activity's track info display.
 */
final class Audio535698$16 implements RemoteInfoTask.ResultListener {
    final Audio535698 audio;
    final AudioItem item;

    Audio535698$16(Audio535698 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only response codes -3 and -1 keep the url in lastBadUrl. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadUrl = url;
        }
    }
}
