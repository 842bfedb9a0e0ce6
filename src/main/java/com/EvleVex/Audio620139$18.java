package com.EvleVex;

final class Audio620139$18 implements Runnable
{
    final Audio620139 this$0;
    final AudioItem val$tiCurrent;
    
    
    Audio620139$18(Audio620139 audio620139, AudioItem audioitem)
    {
        this$0 = audio620139;
        val$tiCurrent = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as a lookup with no result: empty artist, album and year, with
        // title and description taken from the item.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$tiCurrent.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$tiCurrent.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
