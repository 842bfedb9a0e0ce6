package com.EvleVex;

final class Audio521111$16 implements RemoteInfoTask.ResultListener {
    final Audio521111 audio;

	final AudioItem item;
	
    Audio521111$16( Audio521111 activity, AudioItem item ) {
    	audio = activity;
    	
    	this.item = item;
    }


    @Override
	public final void onResult( TrackInfo2 trackInfo ) {
    	audio.showTrackInfo( item, trackInfo );
	}

    
	@Override
	public final void onError( String url, int errorCode ) {
		// Only codes -3 and -1 store the url. Other codes leave lastBadUrl unchanged.
		switch ( errorCode ) {
			case -3 :
			case -1 :
				// Save bad url so user can view it
				audio.lastBadUrl = url;
				break;				
		}		
	}

}
