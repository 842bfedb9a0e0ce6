package com.EvleVex;

/**
 * Shows the item's own title and description with every fetched field empty.
 */
final class Audio550331$18
  implements Runnable
{
  final Audio550331 this$0;
  final AudioItem item;

  Audio550331$18(final Audio550331 activity, final AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoLoadTask = null;
    this.this$0.pendingInfoItem = null;
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set after all fields are filled and before dialog 2 opens.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
