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
		// Closes dialog 3 before reporting failure; duration 1 is Toast.LENGTH_LONG.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
