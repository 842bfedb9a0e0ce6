/*
 * Shows dialog 2 for one AudioItem using only its title and description. It first removes dialog 3
 * and clears the load task and pending item, and it sets artist, album, year and shoutcast to
 * empty strings.
 */
package com.EvleVex;

final class Audio550331$18
  implements Runnable
{
  final Audio550331 activity;
  final AudioItem item;

  Audio550331$18(final Audio550331 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This leaves the activity fields as Audio550331$17 does for a null result.
    this.activity.removeDialog(3);
    this.activity.infoLoadTask = null;
    this.activity.pendingInfoItem = null;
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
