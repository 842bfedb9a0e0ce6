/*
 * Runs on a failed track info request: removes dialog 3 and shows a long toast saying the info
 * could not be fetched.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audioplayer_1589331544_085e7ab3df$19 implements Runnable {

    final Audioplayer_1589331544_085e7ab3df activity;

    Audioplayer_1589331544_085e7ab3df$19(final Audioplayer_1589331544_085e7ab3df activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
