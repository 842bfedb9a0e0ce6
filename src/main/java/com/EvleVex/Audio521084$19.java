/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521084$19
		implements Runnable
{
	final Audio521084 audio;

	Audio521084$19(Audio521084 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, com.EvleVex.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
