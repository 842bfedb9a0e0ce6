/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.EvleVex;

import android.widget.Toast;

final class  Audio535698$19 implements Runnable {
    final Audio535698 audio;
    
    Audio535698$19(Audio535698 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
