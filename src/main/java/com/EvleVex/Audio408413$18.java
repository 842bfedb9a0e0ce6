package com.EvleVex;

final class Audio408413$18 implements Runnable {
    final Audio408413 this$0;
    final AudioItem val$item;

    Audio408413$18(Audio408413 audiobook, AudioItem audioitem) {
        this.this$0 = audiobook;
        val$item = audioitem;
    }

    @Override
    public final void run() {
    	// Shows the same dialog as a lookup result, but only the item's title and description are
    	// filled; every other field is empty.
    	this$0.removeDialog(3);
    	this$0.pendingInfoTask = null;
    	this$0.pendingItem = null;
    	this$0.trackInfoTitle = val$item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
