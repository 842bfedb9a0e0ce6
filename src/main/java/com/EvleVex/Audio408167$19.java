package com.EvleVex;

import android.widget.Toast;

final class Audio408167$19 implements Runnable {

	final Audio408167 this$0;
	
	Audio408167$19(Audio408167 a0) {
		super();
        this.this$0 = a0;
	}

	/**
	 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
	 */
	@Override
	public final void run()
	{
        final Audio408167 this$0 = this.this$0;
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
