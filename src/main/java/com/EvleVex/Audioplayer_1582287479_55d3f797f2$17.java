/*
 * Fills the owner's info fields for one item from a track lookup result, then shows dialog 2.
 */
package com.EvleVex;

final class Audioplayer_1582287479_55d3f797f2$17
    implements TrackInfoListener
{
    final Audioplayer_1582287479_55d3f797f2 owner;
    final com.EvleVex.AudioItem item;

    Audioplayer_1582287479_55d3f797f2$17(Audioplayer_1582287479_55d3f797f2 owner, com.EvleVex.AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the pending request cancelled before any field is written.
        owner.removeDialog(3);
        owner.cancelInfoRequest();
        owner.infoTitle = item.title;
        // A null result still shows the dialog; artist, album and genre become empty strings,
        // while title and path always come from the item.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment is cleared in both cases.
        owner.infoComment = "";
        owner.infoPath = item.uri;
        // Here updateInfoDialog and trackInfoShown come before prepareInfoDialog, the reverse of
        // the Runnable fallback.
        owner.updateInfoDialog();
        owner.trackInfoShown = true;
        owner.prepareInfoDialog();
        owner.showDialog(2);
    }
}
