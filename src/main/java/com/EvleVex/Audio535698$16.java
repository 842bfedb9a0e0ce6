package com.EvleVex;

/**
 * Download callback tied to one track item. Results go to the activity's track info display.
 */
final class Audio535698$16 implements RemoteInfoTask.ResultListener {
    final Audio535698 audio;
    final AudioItem item;

    Audio535698$16(Audio535698 audio, AudioItem audioItem) {
        super();
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only response codes -3 and -1 keep the response text in lastBadHtml. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
