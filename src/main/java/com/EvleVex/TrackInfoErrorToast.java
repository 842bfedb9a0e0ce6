package com.EvleVex;

import android.app.Activity;
import android.widget.Toast;

/**
 * Unlike the other track info handlers, it skips dismissTrackInfoProgress and opens no dialog.
 */
final class TrackInfoErrorToast implements Runnable {
	final Activity p;
	TrackInfoErrorToast(final Activity a) { p = a; }
	
	// ---------------------------------------------------------------------------------------------
	@Override
	public final void run() {
		// dismiss progress right here
		p.removeDialog(3);
		// toast error message
		Toast.makeText(p, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
