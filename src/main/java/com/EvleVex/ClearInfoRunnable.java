/*
 * Ends a track-info request that produced nothing: it closes dialog 3 on the Audio620138 screen,
 * which also serves as the toast's context.
 */
package com.EvleVex;

import android.widget.Toast;

final class ClearInfoRunnable implements Runnable {
	
	final Audio620138 outer;

	ClearInfoRunnable(Audio620138 outer) 
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// No track info dialog is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
