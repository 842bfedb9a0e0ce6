/*
 * Receives fetched track info, closes dialog 3 and shows dialog 2 with the item's title and
 * description plus the result's artist, album and year. A null result leaves those three fields
 * empty. The task and the pending item are cleared and the scroll position is reset to the top.
 */
package com.EvleVex;

final class Audio521090_TrackInfoReady
implements TrackInfoListener
{
	final AudioItem item;
	final Audio521090 owner;
	
	Audio521090_TrackInfoReady(Audio521090 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		this.owner.removeDialog(3);
		
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (track != null)
		{
			this.owner.trackInfoArtist = track.artist;
			this.owner.trackInfoAlbum = track.album;
			this.owner.trackInfoYear = track.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
	}
}
