/*
 * Closes the loading dialog and shows a long toast saying the track info could not be fetched; no
 * info dialog is opened.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audioplayer_1589320559_3a321ac8c9$19 implements Runnable {
	
	final Audioplayer_1589320559_3a321ac8c9 outer;
	
	
	Audioplayer_1589320559_3a321ac8c9$19(Audioplayer_1589320559_3a321ac8c9 outer) {
		this.outer = outer;
	}


	@Override
	public final void run() {
		this.outer.removeDialog(3); //loading dialog
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
