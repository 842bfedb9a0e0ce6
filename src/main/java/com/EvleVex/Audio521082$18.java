/*
 * Runnable that leaves the activity in the same state as the track-info listener given a null
 * result.
 */
package com.EvleVex;

final class Audio521082$18
  implements Runnable
{
  final Audio521082 activity;
  final AudioItem item;

  Audio521082$18(Audio521082 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fallback that shows only the item's title and description.
   */
  @Override
  public final void run()
  {
    // The task and pending item are cleared so no later result for this item is applied.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
