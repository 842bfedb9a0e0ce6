/*
 * When run, dismisses the activity's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.EvleVex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	TrackInfoErrorRunnable(Audio521087 remoteMediaActivity) {
		this.remoteMediaActivity = remoteMediaActivity;
	}

	final Audio521087 remoteMediaActivity;

	@Override
	public final void run() {
		// dismiss the progress dialog
		remoteMediaActivity.removeDialog(3);
		// show a brief notification
		Toast.makeText(remoteMediaActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
