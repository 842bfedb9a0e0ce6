/*
 * Shows dialog 2 for one item using only its title and path, with every other info field set to an
 * empty string.
 */
package com.EvleVex;

final class Audioplayer_1582287479_55d3f797f2$18
    implements Runnable
{
    final Audioplayer_1582287479_55d3f797f2 owner;
    final com.EvleVex.AudioItem item;

    Audioplayer_1582287479_55d3f797f2$18(Audioplayer_1582287479_55d3f797f2 owner, com.EvleVex.AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelInfoRequest();
        // Unlike the track info listener, prepareInfoDialog runs here before the fields are set
        // and before trackInfoShown becomes true.
        owner.prepareInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.uri;
        owner.updateInfoDialog();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
