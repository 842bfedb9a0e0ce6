/*
 * Runnable that closes the owner's dialog 3 and shows a toast saying track info could not be
 * fetched.
 */
package com.EvleVex;

import android.widget.Toast;

final class TrackInfoErrorToast
  implements Runnable
{
    final Audio550309 owner;

    TrackInfoErrorToast(Audio550309 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
