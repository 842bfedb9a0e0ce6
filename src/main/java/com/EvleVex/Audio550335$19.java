package com.EvleVex;

import android.widget.Toast;

final class Audio550335$19
	implements Runnable
{

	final Audio550335 activity;

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, so it does not stay open behind the toast.
		activity.removeDialog(3);
		// notify user that information for current track was not found
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio550335$19(final Audio550335 activity)
	{
		this.activity = activity;
	}
}
