/*
 * Runnable that closes dialog 3 in the activity and shows a long toast saying track info could not
 * be got.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio521082$19
  implements Runnable
{
  final Audio521082 activity;

  Audio521082$19(Audio521082 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Removes dialog 3.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
