/*
 * Falls back to a bare track-info dialog for one item on the Audio620138 screen, writing straight
 * into that screen's fields before it shows the dialog.
 */
package com.EvleVex;

final class ErrorInfoRunnable implements Runnable {
	
	final Audio620138 outer;
	final AudioItem item;

	ErrorInfoRunnable(Audio620138 audio620138, AudioItem audioItem) 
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
		// Both are cleared so that once the dialog is up the screen holds no running metadata task
		// and no waiting item.
		outer.metadataTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
