package com.EvleVex;

/**
 * Shows dialog 2 like $17 with null info: only the item's title and description are kept. Unlike
 * $17, updateControls() runs before the fields are set.
 */
final class Audioplayer_1610795478_43706ee32b$18 implements Runnable {
	
	// Containing class
	final Audioplayer_1610795478_43706ee32b outer;
	
	// Item for which to retrieve info	
	final AudioItem item;
	
	Audioplayer_1610795478_43706ee32b$18(final Audioplayer_1610795478_43706ee32b outer,
	final AudioItem item)
	{
		this.outer = outer;
		
		// Item for which to retrieve info
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		
		this.outer.onTrackInfoRequestFinished();
		
		this.outer.updateControls();
		
		this.outer.trackTitle = this.item.title;
		
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		
		this.outer.trackDescription = this.item.description;
		
		this.outer.applyTrackInfo();
		
		this.outer.trackInfoDialogShown = true;
		
		// Show the track info dialog
		this.outer.showDialog(2);
	} // run() function
} // Audioplayer_1610795478_43706ee32b$18 class
