package com.EvleVex;

final class Audio408157$16 implements RemoteInfoTask.ResultListener {
    final Audio408157 outer;
    final AudioItem item;

    Audio408157$16(Audio408157 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 dr) {
        this.outer.showTrackInfo(this.item, dr);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only errors -3 and -1 store the url in lastBadUrl; all other codes are
        // dropped.
        if(errorCode != -3 && errorCode != -1) {
            return;
        }

        this.outer.lastBadUrl = url;
    }
}
