/*
 * A Runnable that shows track-info dialog 2 with only the item's title and description, blanking
 * artist, album, year and shoutcast text. Before that it removes dialog 3 and clears the pending
 * task and item, and unlike Audio620139$17 it needs no fetched info.
 */
package com.EvleVex;

final class Audio620139$18 implements Runnable
{
    final Audio620139 activity;
    final AudioItem item;
    
    
    Audio620139$18(Audio620139 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
