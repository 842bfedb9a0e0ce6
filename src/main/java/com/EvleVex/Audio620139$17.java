package com.EvleVex;

final class Audio620139$17 implements TrackInfoListener
{
    final Audio620139 this$0;
    final AudioItem val$tiCurrent;
    
    
    Audio620139$17(Audio620139 audio620139, AudioItem audioitem)
    {
        this$0 = audio620139;
        val$tiCurrent = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$tiCurrent.title;
        // When no track info arrives, artist, album and year become empty strings rather than
        // keeping the previous item's values.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the lookup.
        this$0.trackInfoDescription = val$tiCurrent.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingInfoItem = null;
        this$0.showDialog(2);
    }
}
