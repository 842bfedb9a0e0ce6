/*
 * Fills the owner's track-info fields from the item and the looked-up info, then replaces dialog 3
 * with dialog 2. A null info leaves artist, album and year empty.
 */
package com.EvleVex;

final class Audio408183$17 implements TrackInfoListener {
  final Audio408183 owner;

  final AudioItem item;

  Audio408183$17(Audio408183 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The dialog opens scrolled to the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(2);
  }
}
