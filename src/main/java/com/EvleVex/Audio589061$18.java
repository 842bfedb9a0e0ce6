/*
 * Fills the owner's track-info fields from the captured item alone and leaves artist, album, year
 * and the shoutcast field empty. It then clears the pending task and item, resets scrolling,
 * removes dialog 3 and shows dialog 2.
 */
package com.EvleVex;

final class Audio589061$18 implements Runnable
{
    final Audio589061 owner;
    final AudioItem item;

    Audio589061$18(Audio589061 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
