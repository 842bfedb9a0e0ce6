/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio408157$19 implements Runnable {
    final Audio408157 outer;

    Audio408157$19(Audio408157 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
