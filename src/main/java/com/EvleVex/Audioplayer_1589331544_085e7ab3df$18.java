/*
 * Runs when no track info can be shown for the item: it removes dialog 3, ends the request, and
 * shows dialog 2 with only the item's title and description, other fields empty.
 */
package com.EvleVex;

final class Audioplayer_1589331544_085e7ab3df$18 implements Runnable {

    final Audioplayer_1589331544_085e7ab3df activity;

    final AudioItem item;

    Audioplayer_1589331544_085e7ab3df$18(final Audioplayer_1589331544_085e7ab3df activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.onTrackInfoRequestFinished();
        // Controls are updated before the info fields change and before infoDialogShown is set
        // true.
        this.activity.updateControls();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.infoDialogShown = true;
        this.activity.showDialog(2);
    }

}
