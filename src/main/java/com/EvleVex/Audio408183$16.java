package com.EvleVex;

final class Audio408183$16 implements RemoteInfoTask.ResultListener {
  final Audio408183 owner;

  final AudioItem item;

  Audio408183$16(Audio408183 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 info) {
    owner.showTrackInfoDialog(item, info);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Only error codes -3 and -1 keep the url in lastBadUrl; other codes are dropped.
    if (errorCode == -3 || errorCode == -1)
      owner.lastBadUrl = url;
  }
}
