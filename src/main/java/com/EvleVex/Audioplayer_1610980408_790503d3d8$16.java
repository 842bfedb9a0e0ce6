/*
 * Listener bound to one activity and AudioItem. It passes a successful TrackInfo2 lookup to the
 * activity's showTrackInfo; on an error it may record the failing url in the activity's
 * errorMessage, depending on errorCode.
 */
package com.EvleVex;

final class Audioplayer_1610980408_790503d3d8$16
implements RemoteInfoTask.ResultListener
{
  final Audioplayer_1610980408_790503d3d8 outer;
  final AudioItem item;

  Audioplayer_1610980408_790503d3d8$16(Audioplayer_1610980408_790503d3d8 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackInfo2 info)
  {
    outer.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only the codes -3 and -1 keep their url
    switch (errorCode)
    {
    // Any other code returns without touching errorMessage, while -3 and -1 fall out of the switch
    // to the assignment below.
    default:
      return;
    case -3:
    case -1:
    }
    outer.errorMessage = url;
  }
}
