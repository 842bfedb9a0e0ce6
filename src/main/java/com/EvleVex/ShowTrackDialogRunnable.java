/*
 * Shows the track dialog for one item using only its title and uri, with artist, album, genre and
 * comment left blank.
 */
package com.EvleVex;

final class ShowTrackDialogRunnable implements Runnable
{
	final Audioplayer_1589322712_e7de14c2f2 owner;
	final AudioItem item;
	
	ShowTrackDialogRunnable(Audioplayer_1589322712_e7de14c2f2 owner,
			AudioItem item)
	{
	    this.owner = owner;
	    this.item = item;
	}

	/** Puts up track info dialog. */
	@Override
	public final void run()
	{
		// Removes dialog 3 and destroys the info task before dialog 2 is shown.
		owner.removeDialog(3);
		owner.destroyGetTrackInfoTask();
		owner.saveInstanceState();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.uri;
        owner.updateTrackInfo();
        owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
