package com.EvleVex;

import android.widget.Toast;

/**
 * On lookup failure it removes dialog 3 and shows a long toast. No info dialog is opened.
 */
final class Audio409589$19 implements Runnable {
	final /* synthetic */ Audio409589 this$0;
	
	Audio409589$19(Audio409589 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() { 
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
