/*
 * Fills the activity's track-info fields from a fetched TrackInfo, then removes dialog 3 and shows
 * dialog 2. A null result keeps the item's title and description but blanks artist, album and
 * year; the shoutcast text is always blank and the scroll is reset to the top. Clearing infoTask
 * and pendingInfoItem marks the fetch as finished.
 */
package com.EvleVex;

final class Audio620139$17 implements TrackInfoListener
{
    final Audio620139 activity;
    final AudioItem item;
    
    
    Audio620139$17(Audio620139 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(2);
    }
}
