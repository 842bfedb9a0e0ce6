/*
 * Closes dialog 3 and the loading dialog, then shows track-info dialog 2 built only from the
 * item's title and description, with artist, album, year and shoutcast blank.
 */
package com.EvleVex;

final class TrackInfoFallbackRunnable implements Runnable
{
  final Audio620142 owner;
  final AudioItem item;

  TrackInfoFallbackRunnable(Audio620142 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.dismissLoadingDialog();
    // prepareTrackInfo runs before the fields are set here, whereas TrackInfoResultListener calls
    // it after setting them.
    owner.prepareTrackInfo();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
