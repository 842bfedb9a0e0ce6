package com.EvleVex;

import android.widget.Toast;

final class ClearInfoRunnable implements Runnable {
	
	final Audio620138 outer;

	ClearInfoRunnable(Audio620138 audio620138) 
	{
		outer = audio620138;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; no track info dialog is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
