/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521090_TrackInfoError
implements Runnable
{
	final Audio521090 owner;
	
	Audio521090_TrackInfoError(Audio521090 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
