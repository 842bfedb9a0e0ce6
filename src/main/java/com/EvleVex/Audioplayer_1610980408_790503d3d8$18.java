/*
 * Runnable for one AudioItem that ends a track-info request without data. It sets the fields as
 * the TrackInfoListener in $17 does for a null result: the item's title and uri, and empty strings
 * elsewhere. Unlike that listener, it refreshes the controls before the fields are set.
 */
package com.EvleVex;

final class Audioplayer_1610980408_790503d3d8$18
implements Runnable
{
  final Audioplayer_1610980408_790503d3d8 outer;
  final AudioItem item;

  Audioplayer_1610980408_790503d3d8$18(Audioplayer_1610980408_790503d3d8 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.onTrackInfoRequestFinished();
    outer.updateControls();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoLocation = item.uri;

    outer.applyTrackInfo();
    outer.infoDialogShown = true;
    outer.showDialog(2);
  }
}
