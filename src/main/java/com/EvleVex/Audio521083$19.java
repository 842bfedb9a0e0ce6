/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521083$19 implements Runnable {

	Audio521083$19(Audio521083 audio) { this.audio = audio; }
	
	final Audio521083 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();		
	}

}
