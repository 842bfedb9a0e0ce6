/*
 * Receives the result of a remote track-info lookup for one audio item. On success it passes the
 * result to the outer player's showTrackInfo; on failure it keeps the url as errorMessage for two
 * error codes.
 */
package com.EvleVex;

final class Audioplayer_1589320559_3a321ac8c9$16 implements RemoteInfoTask.ResultListener {
	
	final Audioplayer_1589320559_3a321ac8c9 outer;
	final AudioItem item;
	
	Audioplayer_1589320559_3a321ac8c9$16(Audioplayer_1589320559_3a321ac8c9 outer,final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		//Only error codes -3 and -1 keep their url.
		if(errorCode == -3 || errorCode == -1) {
			this.outer.errorMessage = url;
		}
	}
}
