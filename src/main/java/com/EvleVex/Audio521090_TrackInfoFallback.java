package com.EvleVex;

/**
 * Shows the same dialog without remote data. Only title and description are filled, and the other
 * fields are blank.
 */
final class Audio521090_TrackInfoFallback
implements Runnable
{
	final AudioItem item;
	final Audio521090 owner;
	
	Audio521090_TrackInfoFallback(Audio521090 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		
		Audio521090.hideTrackInfoProgress(this.owner);
		// Here the dialog is prepared before the fields are filled.
		Audio521090.prepareTrackInfoDialog(this.owner);
		
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio521090.refreshTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
