package com.EvleVex;

import android.widget.Toast;

final class Audio408413$19 implements Runnable {
	final Audio408413 this$0;

	Audio408413$19(Audio408413 audiobook) {
		this.this$0 = audiobook;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
