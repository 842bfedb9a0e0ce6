/*
 * Shows the track info dialog (id 2) using only the item's own title and description, with artist,
 * album, year and shoutcast left empty. Before that it closes dialog 3 and drops the track info
 * task and the pending item.
 */
package com.EvleVex;

final class Audio521090_TrackInfoFallback
implements Runnable
{
	final AudioItem item;
	final Audio521090 owner;
	
	Audio521090_TrackInfoFallback(Audio521090 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		
		this.owner.trackInfoTask = null;
		// Here the pending item is cleared before the fields are filled.
		this.owner.pendingItem = null;
		
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
