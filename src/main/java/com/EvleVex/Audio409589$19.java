/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio409589$19 implements Runnable {
	final /* synthetic */ Audio409589 activity;
	
	Audio409589$19(Audio409589 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() { 
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
