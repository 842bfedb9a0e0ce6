/*
 * Receives the looked-up track info for one AudioItem. It removes dialog 3 and clears the pending
 * lookup, then fills the outer object's track info fields from the item and the result. When the
 * result is null it uses empty strings, and it shows dialog 2 last.
 */
package com.EvleVex;

final class Audio409592$17 implements TrackInfoListener
{
	final Audio409592 outer;
	final AudioItem item;

	Audio409592$17(Audio409592 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
