/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio409592$19 implements Runnable
{
	final Audio409592 outer;

	Audio409592$19(Audio409592 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
