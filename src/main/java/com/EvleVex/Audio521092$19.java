/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521092$19 implements Runnable {
	final Audio521092 owner;
	
	Audio521092$19(Audio521092 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
