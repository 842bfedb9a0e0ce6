/*
 * Hands a successful TrackInfo2 result for the item to showTrackInfo. On error, it stores the
 * string argument as lastBadUrl only for codes -3 and -1, and ignores other codes.
 */
package com.EvleVex;

final class TrackInfoResultListener implements TrackInfoRequest.ResultListener {
    final Audio521085 audio;
    private final AudioItem item;

    TrackInfoResultListener(Audio521085 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadUrl = html;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }
}
