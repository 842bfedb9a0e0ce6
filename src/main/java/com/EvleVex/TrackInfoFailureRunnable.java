package com.EvleVex;

import android.widget.Toast;

/**
 * Runnable to display a Toast if Track Info cannot load.
 */
final class TrackInfoFailureRunnable implements Runnable {
    private final Audio409585 owner;

    TrackInfoFailureRunnable(final Audio409585 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
		// Hide the Please Wait dialog if it has not been hidden yet
		owner.removeDialog(3);
		// The owner activity serves as the Context for the Toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
