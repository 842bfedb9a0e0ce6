/*
 * Falls back to a bare track-info dialog for one item on the Audio550315 screen, setting that
 * screen's fields directly and then showing the dialog.
 */
package com.EvleVex;

final class FailedItemRunnable implements Runnable {
    final Audio550315 audio;
    final AudioItem item;

    FailedItemRunnable(Audio550315 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    /**
     * This fills only the title and description from the item and blanks the other track fields.
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void run() {
	audio.removeDialog(3);
	// Clearing the task and the pending item leaves the screen with no track-info request
	// outstanding.
	audio.trackInfoTask = null;
	audio.pendingTrackInfoItem = null;
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.trackInfoScrollY = 0;
	// The showing flag is set before showDialog(2), so it is already true when the dialog is
	// built.
	audio.showingTrackInfo = true;
	audio.showDialog(2);
    }
}
