/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521086$19 implements Runnable {

    final Audio521086 audio;
    
    Audio521086$19(Audio521086 audio) {
    	this.audio = audio;
    }
    
	@Override
	public final void run() {
	      audio.removeDialog(3);
	      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
		}
}
