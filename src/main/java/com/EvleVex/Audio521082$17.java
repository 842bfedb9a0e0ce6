/*
 * Fills the activity's track-info fields from a TrackInfo result, with empty strings when the
 * result is null, then clears the pending request and swaps dialog 3 for dialog 2.
 */
package com.EvleVex;

final class Audio521082$17
  implements TrackInfoListener
{
  final Audio521082 activity;
  final AudioItem item;

  Audio521082$17(Audio521082 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the task reference cleared before the info dialog is shown.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    // The title always comes from the item, not from the result.
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, and the new info starts scrolled to the top.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingTrackInfoItem = null;
    this.activity.showDialog(2);
  }
}
