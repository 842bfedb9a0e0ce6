/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio408167$19 implements Runnable {

	final Audio408167 activity;
	
	Audio408167$19(Audio408167 activity) {
		super();
        this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
