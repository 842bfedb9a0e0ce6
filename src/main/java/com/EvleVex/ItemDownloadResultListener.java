/*
 * Passes the outcome of a RemoteInfoTask lookup for one AudioItem back to the Audio408196
 * activity. A TrackInfo2 result goes to showTrackInfo together with the item. An error stores the
 * received HTML in the activity's lastBadUrl, but only for exit codes -3 and -1.
 */
package com.EvleVex;

//============================================================================
final class ItemDownloadResultListener implements RemoteInfoTask.ResultListener
{
    final Audio408196 activity;
    final AudioItem      item;

    //------------------------------------------------------------------------
    ItemDownloadResultListener(Audio408196 activity,
                               AudioItem      item)
    {
        this.activity     = activity;
        this.item         = item;
    }

    //------------------------------------------------------------------------
    @Override
    public final void onResult(TrackInfo2 result)
    {
        activity.showTrackInfo(item, result);
    }

    //------------------------------------------------------------------------
    @Override
    public final void onError(String html, int exitCode)
    {
        // Only these two exit codes keep the received HTML.
        if (exitCode == -3  ||
            exitCode == -1)
        {
            activity.lastBadUrl = html;
        }
    }
}
//============================================================================
