/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.EvleVex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audio620142 owner;

  TrackInfoErrorRunnable(Audio620142 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
