package com.EvleVex;

/**
 * Shows track info once the lookup answers. It removes dialog 3, then fills the fields and opens
 * dialog 2.
 */
final class Audio409589$17 implements TrackInfoListener {
	final /* synthetic */ Audio409589 this$0;
	
	final /* synthetic */ AudioItem item;
	
	Audio409589$17(Audio409589 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are never
		// shown. Title and description always come from the item.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.gettingTrackInfoItem = null;
		this$0.showDialog(2);
	}
}
