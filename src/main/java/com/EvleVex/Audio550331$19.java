/*
 * Removes dialog 3 from the Audio550331 activity and shows the unable_to_get_track_info string in
 * a long toast.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audio550331$19
  implements Runnable
{
  final Audio550331 activity;

  Audio550331$19(final Audio550331 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
