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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

}
