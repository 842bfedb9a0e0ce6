/*
 * Receives track metadata for the captured item and fills the owner's track-info fields. Title and
 * description always come from the item, while artist, album and year come from the result, or
 * become empty when it is null. It then clears the pending task and item, resets scrolling,
 * removes dialog 3 and shows dialog 2.
 */
package com.EvleVex;

final class Audio589061$17 implements TrackInfoListener
{
    final Audio589061 owner;
    final AudioItem item;

    Audio589061$17(Audio589061 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
