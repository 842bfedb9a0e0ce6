/*
 * Receives fetched TrackInfo for one AudioItem and copies it into the activity's track-info fields
 * before opening dialog 2. Title and description always come from the item, and artist, album and
 * year come from trackInfo. A null trackInfo leaves those three empty, as
 * TrackInfoFallbackRunnable does.
 */
package com.EvleVex;

//============================================================================
final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio408196 activity;
    final AudioItem      item;

    //------------------------------------------------------------------------
    TrackInfoLoadedListener(Audio408196 activity,
                            AudioItem      item)
    {
        this.activity = activity;
        this.item     = item;
    }

    //------------------------------------------------------------------------
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);

        // The task reference is dropped as soon as its result arrives, so the activity no longer
        // treats it as running.
        activity.trackInfoTask = null;

        activity.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum  = trackInfo.album;
            activity.trackInfoYear   = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum  = "";
            activity.trackInfoYear   = "";
        }
        // This listener never fills trackInfoShoutcast, so it is blanked in both cases.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        // Set before the dialog, so it sees the info as shown.
        activity.showingTrackInfo = true;

        // gettingTrackInfo is cleared only here, just before dialog 2 opens, whereas the fallback
        // clears it together with trackInfoTask.
        activity.gettingTrackInfo = null;
        activity.showDialog(2);
    }

}
//============================================================================
