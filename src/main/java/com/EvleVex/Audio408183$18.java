/*
 * Shows dialog 2 in place of dialog 3 using only the item's title and description, with artist,
 * album, year and shoutcast left empty. It also clears the task and the pending item.
 */
package com.EvleVex;

final class Audio408183$18 implements Runnable {
  final Audio408183 owner;

  final AudioItem item;

  Audio408183$18(Audio408183 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
