package com.EvleVex;

import android.widget.Toast;

/**
 * Replaces the progress dialog with an error toast.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1589326262_ed5c080986 owner;

	TrackInfoErrorTask(Audioplayer_1589326262_ed5c080986 owner) {
		this.owner = owner;
	}

	public final void run() {
		// Dialog shown while the track info is being retrieved
		this.owner.removeDialog(3);

		// Toast needs a thread with a Looper, so this task must run on the UI thread.
		android.widget.Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
