/*
 * Runnable that shows track info for the item without a lookup result: it clears the pending task
 * and item, sets title and description from the item, empties the other info fields and opens
 * dialog 2 after removing dialog 3.
 */
package com.EvleVex;

final class Audio589023$18 implements Runnable {
    final Audio589023 owner;
    final AudioItem item;

    Audio589023$18(final Audio589023 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
