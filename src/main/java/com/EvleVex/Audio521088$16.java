package com.EvleVex;

/**
 * Forwards remote lookup results for one item to the activity.
 */
final class Audio521088$16 implements RemoteInfoTask.ResultListener {

    Audio521088$16(Audio521088 paramAudio521088, AudioItem paramAudioItem) {
        this.activity = paramAudio521088;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String htmlResult, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML, and all other codes are ignored.
        if (statusCode == -3 || statusCode == -1)
            this.activity.lastBadHtml = htmlResult;
    }

    private final Audio521088 activity;

    private final AudioItem item;
}
