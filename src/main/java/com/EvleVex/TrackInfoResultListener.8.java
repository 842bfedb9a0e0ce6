/*
 * Receives track info for an item and shows it in the owner's dialog 2 after closing dialog 3 and
 * the loading dialog. Title and description come from the item, artist, album and year from
 * trackInfo.
 */
package com.EvleVex;

final class TrackInfoResultListener implements TrackInfoListener
{
  final Audio620142 owner;
  final AudioItem item;

  TrackInfoResultListener(Audio620142 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.dismissLoadingDialog();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null trackInfo leaves these three fields as empty strings rather than old values.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is blanked whether or not info arrived.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfo();
    owner.showDialog(2);
  }
}
