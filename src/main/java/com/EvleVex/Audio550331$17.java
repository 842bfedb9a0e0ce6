/*
 * Handles a TrackInfo result for one AudioItem on the Audio550331 activity. It removes dialog 3,
 * clears the load task and pending item, fills the activity's track-info fields, and only then
 * calls showDialog(2).
 */
package com.EvleVex;

final class Audio550331$17
  implements TrackInfoListener
{
  final Audio550331 activity;
  final AudioItem item;

  Audio550331$17(final Audio550331 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.infoLoadTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year instead of keeping values from an earlier item;
    // the shoutcast field is blanked in every case.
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
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingInfoItem = null;
    this.activity.showDialog(2);
  }
}
