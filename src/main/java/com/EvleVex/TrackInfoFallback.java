/*
 * Runnable that swaps the owner's dialog 3 for dialog 2 after filling every track-info field from
 * the item alone.
 */
package com.EvleVex;

/**
 * Gives the same fields as TrackInfoLoadedListener with null info: the item's title and
 * description only.
 */
final class TrackInfoFallback
  implements Runnable
{
    final Audio550309 owner;
    final AudioItem item;

    TrackInfoFallback(Audio550309 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Clears the pending lookup's task and item references before the fields are refilled.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings here rather than left null.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
