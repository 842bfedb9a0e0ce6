package com.EvleVex;

final class Audio408167$18 implements Runnable {

	final Audio408167 this$0;
	final AudioItem item;
	
	Audio408167$18(Audio408167 a0, AudioItem a1)
	{
		super();
        this.this$0 = a0;
        this.item = a1;
	}

	/**
	 * Same as the details-loaded path, but without track details. Artist, album and year are
	 * always blank.
	 */
	@Override
	public final void run()
	{
        final Audio408167 this$0 = this.this$0;
        final AudioItem item = this.item;
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
	    this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
