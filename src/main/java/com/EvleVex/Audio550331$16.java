package com.EvleVex;

/**
 * Listener that passes a fetched track info result for one item back to the activity.
 */
final class Audio550331$16
  implements RemoteInfoTask.ResultListener
{
  final Audio550331 this$0;
  final AudioItem item;

  Audio550331$16(final Audio550331 activity, final AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackInfo2 result)
  {
    this.this$0.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(final String message, final int code)
  {
    // Only codes -3 and -1 keep the message; other error codes are ignored.
    if ((code == -3) || (code == -1))
    {
      this.this$0.lastBadHtml = message;
    }
  }
}
