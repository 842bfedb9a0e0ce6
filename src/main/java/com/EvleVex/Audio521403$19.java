package com.EvleVex;

import android.widget.Toast;

final class Audio521403$19 implements Runnable {
	final /* synthetic */ Audio521403 audio;

	Audio521403$19(final Audio521403 audio) {
		this.audio = audio;
	}

	/**
	 * Shows a long toast in place of the track info dialog.
	 */
	@Override public void run() {
		// Dismiss progress indicator
		audio.removeDialog(3);

		// Tell user we can't get the info for some reason
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
