/*
 * When track info arrives, this closes dialog 3, clears the pending task and item, copies the
 * item's title and description plus the result's artist, album and year into the host's fields,
 * resets the scroll to the top and opens dialog 2.
 */
package com.EvleVex;

// The listener gets the track info for an item and shows it in a dialog.
final class Audio521084$17
		implements TrackInfoListener
{
	final Audio521084 audio;
	final AudioItem item;

	Audio521084$17(Audio521084 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result stores empty strings rather than null, so only the item's own text is
			// filled.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(2);
	}
}
