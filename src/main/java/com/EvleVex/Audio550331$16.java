/*
 * Passes a RemoteInfoTask lookup result for one AudioItem back to the Audio550331 activity: a
 * result goes to showTrackInfo, while an error only records the url in lastBadUrl for two specific
 * codes.
 */
package com.EvleVex;

final class Audio550331$16
  implements RemoteInfoTask.ResultListener
{
  final Audio550331 activity;
  final AudioItem item;

  Audio550331$16(final Audio550331 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackInfo2 result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(final String url, final int errorCode)
  {
    // Only codes -3 and -1 keep the url; other error codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
    {
      this.activity.lastBadUrl = url;
    }
  }
}
