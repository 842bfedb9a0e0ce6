package com.EvleVex;

final class Audio408167$17 implements TrackInfoListener {

	final Audio408167 this$0;
	final AudioItem item;
	
	Audio408167$17(Audio408167 a0, AudioItem a1)
	{
		super();
        this.this$0 = a0;
        this.item = a1;
	}

	/**
	 * Closes dialog 3 and fills the track info fields before showing dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        final Audio408167 this$0 = this.this$0;
        final AudioItem item = this.item;
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = item.title;
		// With no details, artist, album and year are blanked, so only the title and description
		// show.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
	    this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2) so the dialog sees the flag.
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
