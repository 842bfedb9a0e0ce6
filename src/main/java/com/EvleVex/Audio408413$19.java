/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio408413$19 implements Runnable {
	final Audio408413 activity;

	Audio408413$19(Audio408413 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
