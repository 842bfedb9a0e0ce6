package com.EvleVex;

/**
 * Shows the same dialog as the track info listener, without lookup data: only the title and
 * description are set.
 */
final class Audio521084$18
		implements Runnable
{
	final Audio521084 audio;
	final AudioItem item;

	Audio521084$18(Audio521084 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Show the track info dialog with only the item's own title and description.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
