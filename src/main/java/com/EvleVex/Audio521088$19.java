/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521088$19 implements Runnable {

    Audio521088$19(Audio521088 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio521088 activity;
}
