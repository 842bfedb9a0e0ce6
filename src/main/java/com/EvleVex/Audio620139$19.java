package com.EvleVex;

import android.widget.Toast;

final class Audio620139$19 implements Runnable
{
	final Audio620139 this$0;

	Audio620139$19(Audio620139 audio620139)
	{
		this$0 = audio620139;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
