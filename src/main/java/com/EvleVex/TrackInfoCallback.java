/*
 * Completes an info lookup for one item in the Audio620138 activity: onTrackInfo copies the item's
 * title and description and the received tags into the activity's trackInfo fields, clears the
 * finished task and the pending item, then swaps dialog 3 for dialog 2.
 */
package com.EvleVex;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio620138 outer;
	final AudioItem item;

	TrackInfoCallback(Audio620138 audio620138, AudioItem audioItem) 
	{
		outer = audio620138;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year left blank.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared here, whatever the result holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
