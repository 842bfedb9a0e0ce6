/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521080$19 implements Runnable {

	final Audio521080 audio;

	Audio521080$19(final Audio521080 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
