package com.EvleVex;

/**
 * Fills the activity's track info fields for one item, then shows dialog 2.
 */
final class Audio550331$17
  implements TrackInfoListener
{
  final Audio550331 this$0;
  final AudioItem item;

  Audio550331$17(final Audio550331 activity, final AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.infoLoadTask = null;
    this.this$0.trackInfoTitle = this.item.title;
    // A null result shows the item's title and description with empty artist, album and year.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    // The flag is set before the dialog opens, and only after every field above has been filled.
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingInfoItem = null;
    this.this$0.showDialog(2);
  }
}
