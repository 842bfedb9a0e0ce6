package com.EvleVex;

// New Track info adapter
final class Audioplayer_1610795478_43706ee32b$17 implements TrackInfoListener {
	
	// Containing class
	final Audioplayer_1610795478_43706ee32b outer;
	
	// Item for which to retrieve info	
	final AudioItem item;
	
	Audioplayer_1610795478_43706ee32b$17(final Audioplayer_1610795478_43706ee32b outer,
	final AudioItem item)
	{
		this.outer = outer;
		
		// Item for which to retrieve info
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		
		this.outer.onTrackInfoRequestFinished();
		
		// Title and description always come from the item, even when ti is given.
		this.outer.trackTitle = this.item.title;
		
		// With no info, artist, album and genre become empty strings, never null. The comment is
		// always blank.
		if (ti != null) {
			this.outer.trackArtist = ti.artist;
			this.outer.trackAlbum = ti.album;
			this.outer.trackGenre = ti.genre;
		}
		else
		{
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		
		this.outer.trackComment = "";
		
		this.outer.trackDescription = this.item.description;
		
		this.outer.applyTrackInfo();
		
		this.outer.trackInfoDialogShown = true;
		
		this.outer.updateControls();
		
		// Show the track info dialog
		this.outer.showDialog(2);
	} // onTrackInfo() function
} // Audioplayer_1610795478_43706ee32b$17 class
