/*
 * Fills the owner's track-info fields from a TrackInfo callback and opens dialog 2 after removing
 * dialog 3 and clearing the pending task and item.
 */
package com.EvleVex;

final class Audio589023$17 implements TrackInfoListener {
    final Audio589023 owner;
    final AudioItem item;

    Audio589023$17(final Audio589023 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.pendingInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with empty artist, album and year instead of values
        // from the lookup.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both branches, and the description always comes from
        // the item, not from the lookup.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Resetting the scroll offset makes the dialog start at the top rather than where the
        // previous track's info was left.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
