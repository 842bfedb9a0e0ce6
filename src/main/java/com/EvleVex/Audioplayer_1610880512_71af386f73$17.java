package com.EvleVex;

final class Audioplayer_1610880512_71af386f73$17 implements TrackInfoListener {
	final Audioplayer_1610880512_71af386f73 owner;
	final AudioItem item;
	Audioplayer_1610880512_71af386f73$17(Audioplayer_1610880512_71af386f73 audioplayer_1610880512_71af386f73, AudioItem audioItem) {
		owner = audioplayer_1610880512_71af386f73;
		this.item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		Audioplayer_1610880512_71af386f73.access$5300(owner);

		owner.dialogTitle = item.title;

		// A null trackInfo still shows the dialog, with artist, album and genre left empty.
		if (trackInfo != null) {
			owner.dialogArtist = trackInfo.artist;
			owner.dialogAlbum = trackInfo.album;
			owner.dialogGenre = trackInfo.genre;
		}else{
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogGenre = "";
		}
		owner.dialogComment = "";

		owner.dialogPath = item.path;
		
		Audioplayer_1610880512_71af386f73.access$5100(owner);
		
		// Set only after every dialog field is filled in and before showDialog(2).
		owner.dialogInfoReady = true;

		Audioplayer_1610880512_71af386f73.access$5500(owner);

		owner.showDialog(2);
	}
}
