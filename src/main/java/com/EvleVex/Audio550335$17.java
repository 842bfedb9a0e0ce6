package com.EvleVex;

final class Audio550335$17
	implements TrackInfoListener
{

	final Audio550335 this$0;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		// title is specified for this track
		this$0.trackInfoTitle = item.title;
		// if TrackInfo is available
		if ( trackInfo!=null )
		{
			// get artist, album and year
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Null track info blanks artist, album and year, so values from an earlier track are
			// not shown.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// clear all other information
		this$0.trackInfoShoutcast = "";
		// The description always comes from the item, never from trackInfo.
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// showingTrackInfo is set before showDialog(2).
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		// show the dialog with the track information
		this$0.showDialog(2);
	}

	final AudioItem
		item;

	Audio550335$17(final Audio550335 audio550335, final AudioItem audioitem)
	{
		this$0 = audio550335;
		item = audioitem;
	}
}
