/*
 * Tells the user through a long toast that track info could not be fetched, keeping only the outer
 * context.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio409679$19 implements Runnable
{
	final Audio409679 outer;

	Audio409679$19(Audio409679 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before reporting failure.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
