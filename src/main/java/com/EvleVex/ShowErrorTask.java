/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be got, so
 * it must run on the UI thread.
 */
package com.EvleVex;

import android.widget.Toast;

final class ShowErrorTask implements Runnable {
// ---- audio callbacks ----
	final Audio408079 owner;

	ShowErrorTask(Audio408079 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
