package com.EvleVex;

import android.widget.Toast;

final class Audio521088$19 implements Runnable {

    Audio521088$19(Audio521088 paramAudio521088) {
        this.activity = paramAudio521088;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio521088 activity;
}
