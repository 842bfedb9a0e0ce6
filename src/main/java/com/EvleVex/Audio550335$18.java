package com.EvleVex;

final class Audio550335$18
	implements Runnable
{

	final Audio550335 activity;

	@Override
	public final void run()
	{
		// Fills the same fields as the listener with no track info: only title and description
		// come from the item, and the rest are blank.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		// title is specified for this track
		activity.trackInfoTitle = item.title;
		// clear all other information
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// show the dialog with the track information
		activity.showDialog(2);
	}

	final AudioItem
		item;

	Audio550335$18(final Audio550335 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
