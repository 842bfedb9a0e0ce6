/*
 * Dismisses managed dialog 3 on the given activity and shows a long toast reporting that track
 * info could not be obtained.
 */
package com.EvleVex;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Activity audio;
	
	TrackInfoErrorRunnable ( Activity audio ) {
		this.audio = audio;
	}
	
	@Override
	public final void run () {
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
