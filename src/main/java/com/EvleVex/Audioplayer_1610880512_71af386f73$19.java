/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audioplayer_1610880512_71af386f73$19 implements Runnable {
	final Audioplayer_1610880512_71af386f73 owner;
	Audioplayer_1610880512_71af386f73$19(Audioplayer_1610880512_71af386f73 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
