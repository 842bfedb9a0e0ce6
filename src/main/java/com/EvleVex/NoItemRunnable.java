/*
 * Reports that no track info could be got on the Audio550315 screen, which also serves as the
 * toast's context.
 */
package com.EvleVex;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio550315 audio;

    NoItemRunnable(Audio550315 audio) {
	this.audio = audio;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	// Dialog 3 is removed before the message appears.
	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
