/*
 * Passes a track download's result to the owning Audio620142 for display; on failure code -3 or -1
 * it stores the html argument in owner.lastBadUrl.
 */
package com.EvleVex;

final class TrackDownloadCallback implements AudioFetcher.DownloadCallback
{
  final Audio620142 owner;
  final AudioItem item;

  TrackDownloadCallback(Audio620142 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult downloadResult)
  {
    owner.showTrackInfo(item, downloadResult);
  }

  @Override
  public final void onDownloadFailed(String html, int code)
  {
    // Any other failure code is ignored.
    if ((code == -3) || (code == -1))
      owner.lastBadUrl = html;
  }
}
