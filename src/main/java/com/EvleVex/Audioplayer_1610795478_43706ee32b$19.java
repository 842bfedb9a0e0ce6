/*
 * Runnable that removes dialog 3 and tells the user, with a long toast, that track info could not
 * be fetched; the containing class serves as both dialog owner and toast context.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audioplayer_1610795478_43706ee32b$19 implements Runnable {
	
	// Containing class
	final Audioplayer_1610795478_43706ee32b outer;
	
	Audioplayer_1610795478_43706ee32b$19(final Audioplayer_1610795478_43706ee32b outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		
		// Notify the user
		Toast.makeText(this.outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	} // run() function
} // Audioplayer_1610795478_43706ee32b$19 class
