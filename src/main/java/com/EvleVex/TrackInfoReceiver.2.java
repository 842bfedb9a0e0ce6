/*
 * Fills the owner's track fields from a track info result for one item, then shows dialog 2; the
 * title and path come from the item, not the result.
 */
package com.EvleVex;

final class TrackInfoReceiver implements TrackInfoListener
{
	final Audioplayer_1589322712_e7de14c2f2 owner;
	final AudioItem item;
	
	TrackInfoReceiver(Audioplayer_1589322712_e7de14c2f2 owner,
			AudioItem item)
	{
	    this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.destroyGetTrackInfoTask();
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left empty.
        if (trackInfo != null)
        {
        	owner.trackArtist = trackInfo.artist;
        	owner.trackAlbum = trackInfo.album;
        	owner.trackGenre = trackInfo.genre;
        }
        else
        {
        	owner.trackArtist = "";
        	owner.trackAlbum = "";
        	owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateTrackInfo();
        owner.trackInfoShown = true;
        owner.saveInstanceState();
        owner.showDialog(2);
	}
}
