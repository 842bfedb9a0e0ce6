/*
 * Closes dialog 3 on the activity and then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.EvleVex;

import android.widget.Toast;

//============================================================================
final class ShowUnableToGetInfoRunnable implements Runnable
{
    final Audio408196 activity;

    //------------------------------------------------------------------------
    ShowUnableToGetInfoRunnable(Audio408196 activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------
    @Override
    public final void run()
    {
        // removeDialog also discards the dialog the activity kept, so a later showDialog(3) builds
        // it anew.
        activity.removeDialog(3);

        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

}
//============================================================================
