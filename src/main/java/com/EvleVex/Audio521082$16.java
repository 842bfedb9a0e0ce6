/*
 * Listener for a remote track-info request: a result shows that info for the item in the activity,
 * and an error may record the failing url.
 */
package com.EvleVex;

final class Audio521082$16
  implements RemoteInfoTask.ResultListener
{
  final Audio521082 activity;
  final AudioItem item;

  Audio521082$16(Audio521082 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    // The captured item is passed back so the activity pairs the info with the item it was
    // requested for.
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only failure codes -3 and -1 keep the url; other failures are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadUrl = url;
  }
}
