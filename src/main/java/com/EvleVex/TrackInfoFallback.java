package com.EvleVex;

/**
 * Gives the same fields as TrackInfoLoadedListener with null info, except the view is prepared
 * before the fields are filled.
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
        Audio550309.resetTrackInfoState(this.owner);
        Audio550309.prepareTrackInfoView(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio550309.updateTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
