package com.EvleVex;

final class Audio408183$16 implements RemoteInfoTask.ResultListener {
  final Audio408183 owner;

  final AudioItem item;

  Audio408183$16(Audio408183 paramAudio408183, AudioItem paramAudioItem) {
    owner = paramAudio408183;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2) {
    owner.showTrackInfoDialog(item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are dropped.
    if (paramInt == -3 || paramInt == -1)
      owner.lastBadHtml = paramString;
  }
}
