/*
 * Removes dialog 3, clears the pending lookup, and shows dialog 2 with only the item's title and
 * description. The artist, album, year and shoutcast fields are left as empty strings.
 */
package com.EvleVex;

final class Audio409592$18 implements Runnable
{
	final Audio409592 outer;
	final AudioItem item;

	Audio409592$18(Audio409592 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
