package com.EvleVex;

final class Audio408413$17 implements TrackInfoListener {
    final Audio408413 this$0;
    final AudioItem val$item;

    Audio408413$17(Audio408413 audiobook, AudioItem audioitem) {
        this.this$0 = audiobook;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	this$0.removeDialog(3);
    	this$0.pendingInfoTask = null;
    	this$0.trackInfoTitle = val$item.title;
        // Title and description always come from the item. Artist, album and year come from
        // trackinfo, and become empty strings when it is null.
        if (trackinfo != null) {
        	this$0.trackInfoArtist = trackinfo.artist;
        	this$0.trackInfoAlbum = trackinfo.album;
        	this$0.trackInfoYear = trackinfo.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for items.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
