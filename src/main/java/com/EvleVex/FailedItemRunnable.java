package com.EvleVex;

final class FailedItemRunnable implements Runnable {
    final Audio550315 audio;
    final AudioItem i;

    FailedItemRunnable(Audio550315 audio, AudioItem audioitem) {
	this.audio = audio;
	this.i = audioitem;
    }

    /**
     * This fills only the title and description from the item and blanks the other track fields.
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void run() {
	audio.removeDialog(3);
	audio.trackInfoTask = null;
	audio.pendingTrackInfoItem = null;
	audio.trackInfoTitle = i.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = i.description;
	audio.trackInfoScrollY = 0;
	audio.showingTrackInfo = true;
	audio.showDialog(2);
    }
}
