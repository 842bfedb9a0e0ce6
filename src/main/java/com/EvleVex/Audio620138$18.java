package com.EvleVex;

final class Audio620138$18 implements Runnable {
	
	final Audio620138 outer;
	final AudioItem item;

	Audio620138$18(Audio620138 audio620138, AudioItem audioItem) 
	{
		outer = audio620138;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only title and description; artist, album, year and shoutcast fields
		// are blanked.
		outer.removeDialog(3);
		outer.closeProgressDialog();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.getUriForCurrentAudioItem();
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
