package com.EvleVex;

final class Audio521403$17 implements TrackInfoListener {
	final /* synthetic */ Audio521403 audio;
	final /* synthetic */ AudioItem item;

	Audio521403$17(final Audio521403 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * When ti is null, artist, album and year become empty strings, so nothing from a previously
	 * shown track remains.
	 */
	@Override public void onTrackInfo(TrackInfo ti) {
		// Dismiss progress indicator
		audio.removeDialog(3);
		audio.infoTask = null;

		// Display track info dialog with what's available in item (if anything)
		audio.trackTitle = item.title;
		if (ti != null) {
			audio.trackArtist = ti.artist;
			audio.trackAlbum = ti.album;
			audio.trackYear = ti.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set and the pending item cleared before the dialog is shown.
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(2);
	}
}
