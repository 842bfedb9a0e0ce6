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
    	Audio408413.resetTrackInfo(this$0);
    	Audio408413.clearTrackInfoFields(this$0);
    	this$0.trackInfoTitle = val$item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
        Audio408413.refreshTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
