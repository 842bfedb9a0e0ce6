/*
 * Handles track info for one AudioItem. It closes dialog 3 and tells the activity the request has
 * finished. It then fills the activity's info fields from trackInfo, or with empty strings when
 * trackInfo is null, always clearing the comment and taking the title and location from the item.
 * Finally it applies the fields, marks the info dialog as shown, refreshes the controls and opens
 * dialog 2.
 */
package com.EvleVex;

final class Audioplayer_1610980408_790503d3d8$17
implements TrackInfoListener
{
  final Audioplayer_1610980408_790503d3d8 outer;
  final AudioItem item;

  Audioplayer_1610980408_790503d3d8$17(Audioplayer_1610980408_790503d3d8 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.onTrackInfoRequestFinished();
    outer.infoTitle = item.title;

    if (trackInfo != null)
    {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoGenre = trackInfo.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }

    outer.infoComment = "";
    outer.infoLocation = item.uri;

    outer.applyTrackInfo();
    outer.infoDialogShown = true;
    outer.updateControls();
    outer.showDialog(2);
  }
}
