/*
 * Callback that receives fetched track info for one item, copies it into the owner's track-info
 * fields, and then replaces dialog 3 with dialog 2.
 */
package com.EvleVex;

final class TrackInfoLoadedListener
  implements TrackInfoListener
{
    final Audio550309 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio550309 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        Audio550309.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, so the dialog still opens
        // with the item's title and description.
        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Every field is assigned before updateTrackInfoFields and prepareTrackInfoView run on the
        // owner.
        Audio550309.updateTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        Audio550309.prepareTrackInfoView(this.owner);
        this.owner.showDialog(2);
    }
}
