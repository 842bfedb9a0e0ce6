/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.EvleVex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio521085 audio;

    TrackInfoErrorRunnable(Audio521085 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
