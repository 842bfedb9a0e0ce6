/*
 * Runnable that, on run, removes dialog 3 from the given activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.EvleVex;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Activity activity;
	TrackInfoErrorToast(final Activity activity) { this.activity = activity; }
	
	// ---------------------------------------------------------------------------------------------
	@Override
	public final void run() {
		// dismiss progress right here
		activity.removeDialog(3);
		// toast error message
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
