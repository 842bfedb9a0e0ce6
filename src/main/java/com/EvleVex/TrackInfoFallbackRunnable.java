/*
 * Opens the track info dialog using only what the AudioItem itself holds. It closes dialog 3,
 * clears trackInfoTask and gettingTrackInfo, takes the title and description from the item, blanks
 * artist, album, year and shoutcast, and then opens dialog 2.
 */
package com.EvleVex;

//============================================================================
final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio408196 activity;
    final AudioItem      item;

    //------------------------------------------------------------------------
    TrackInfoFallbackRunnable(Audio408196 activity,
                              AudioItem      item)
    {
        this.activity = activity;
        this.item     = item;
    }

    //------------------------------------------------------------------------
    @Override
    public final void run()
    {
        activity.removeDialog(3);

        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum  = "";
        activity.trackInfoYear   = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // The scroll position is reset to the top, so the dialog does not keep the offset from a
        // previous track.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }

}
//============================================================================
