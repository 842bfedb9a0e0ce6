package com.EvleVex;

final class Audio550335$18
	implements Runnable
{

	final Audio550335 this$0;

	@Override
	public final void run()
	{
		// Fills the same fields as the listener with no track info: only title and description
		// come from the item, and the rest are blank.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		// title is specified for this track
		this$0.trackInfoTitle = item.title;
		// clear all other information
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		// show the dialog with the track information
		this$0.showDialog(2);
	}

	final AudioItem
		item;

	Audio550335$18(final Audio550335 audio550335, final AudioItem audioitem)
	{
		this$0 = audio550335;
		item = audioitem;
	}
}
