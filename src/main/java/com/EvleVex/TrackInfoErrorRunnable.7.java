/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be got.
 */
package com.EvleVex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1589322712_e7de14c2f2 owner;
	
	TrackInfoErrorRunnable(Audioplayer_1589322712_e7de14c2f2 owner)
	{
	    this.owner = owner;
	}

	/** Reports that track info could not be got. */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
