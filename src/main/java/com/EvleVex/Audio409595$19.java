package com.EvleVex;

import android.widget.Toast;

/** Displays the "unable to get track info" Toast. */
final class Audio409595$19 implements Runnable {
	final Audio409595 audio;

	Audio409595$19(Audio409595 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so the toast does not appear under it.
		audio.removeDialog(3);
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
