/*
 * Failure path for the Audio409597 activity: run drops dialog 3 and shows the
 * unable_to_get_track_info text, touching none of the activity's trackInfo fields.
 */
package com.EvleVex;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of track info.
 */
final class TrackInfoNotFoundRunnable implements Runnable {

	/**
	 * <code>this</code> pointer of the enclosing instance.
	 */
	final Audio409597 activity;

	TrackInfoNotFoundRunnable(Audio409597 outer) {
		activity = outer;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
    public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
