package com.EvleVex;

final class Audio550335$17
	implements TrackInfoListener
{

	final Audio550335 activity;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// title is specified for this track
		activity.trackInfoTitle = item.title;
		// if TrackInfo is available
		if ( trackInfo!=null )
		{
			// get artist, album and year
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Null track info blanks artist, album and year, so values from an earlier track are
			// not shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// clear all other information
		activity.trackInfoShoutcast = "";
		// The description always comes from the item, never from trackInfo.
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// showingTrackInfo is set before showDialog(2).
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		// show the dialog with the track information
		activity.showDialog(2);
	}

	final AudioItem
		item;

	Audio550335$17(final Audio550335 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
