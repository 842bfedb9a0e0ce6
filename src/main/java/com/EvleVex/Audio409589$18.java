package com.EvleVex;

/**
 * Shows the item's own title and description with the lookup fields left blank. It removes dialog
 * 3 and opens dialog 2.
 */
final class Audio409589$18 implements Runnable {
	final /* synthetic */ Audio409589 this$0;
	
	final /* synthetic */ AudioItem item;
	
	Audio409589$18(Audio409589 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfoItem = null;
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
