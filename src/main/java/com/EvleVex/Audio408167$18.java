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
		Audio408167.access$5300(this$0);
		Audio408167.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
	    this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio408167.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
