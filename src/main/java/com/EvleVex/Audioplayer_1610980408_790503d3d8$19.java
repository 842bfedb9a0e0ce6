/*
 * Runnable that tells the user a track-info request failed, showing a long toast over the activity
 * built from the unable_to_get_track_info string.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audioplayer_1610980408_790503d3d8$19
implements Runnable
{
  final Audioplayer_1610980408_790503d3d8 outer;

  Audioplayer_1610980408_790503d3d8$19(Audioplayer_1610980408_790503d3d8 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Closes dialog 3 first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
