/*
 * Runnable for Audio521089 that removes its dialog 3 and then shows a long toast saying track info
 * could not be obtained.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521089$19 implements Runnable {
    final Audio521089 activity;

    Audio521089$19(Audio521089 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
