/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched, leaving activity fields unchanged.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521111$19 implements Runnable {
    final Audio521111 audio;

    Audio521111$19( Audio521111 activity ) {
    	audio = activity;
    }


	@Override
	public final void run() {
		// Remove the "getting track info" dialog
		audio.removeDialog( 3 );
		
		Toast.makeText( 
			audio, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG ).show(); 					           
		
	}

}
