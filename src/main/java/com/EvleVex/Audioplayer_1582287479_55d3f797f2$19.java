/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.EvleVex;

import android.widget.Toast;

final class Audioplayer_1582287479_55d3f797f2$19
    implements Runnable
{
    final Audioplayer_1582287479_55d3f797f2 owner;

    Audioplayer_1582287479_55d3f797f2$19(Audioplayer_1582287479_55d3f797f2 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
