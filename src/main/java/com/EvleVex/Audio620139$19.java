/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio620139$19 implements Runnable
{
	final Audio620139 activity;

	Audio620139$19(Audio620139 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
