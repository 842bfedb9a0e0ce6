package com.EvleVex;

import android.widget.Toast;

final class Audio409592$19 implements Runnable
{
	final Audio409592 outer;

	Audio409592$19(Audio409592 outer1)
	{
		outer = outer1;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
