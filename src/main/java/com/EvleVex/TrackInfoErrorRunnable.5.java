/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
		final Audio589019 owner;
		TrackInfoErrorRunnable(Audio589019 o) {
			owner = o;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}					
	}
